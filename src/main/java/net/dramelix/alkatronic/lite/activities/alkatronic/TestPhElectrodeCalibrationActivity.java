/*
 * Screen with a single toggle that sends the pH probe calibration test state for the device in
 * MainActivity.sSelectedDeviceId. Each change of the toggle calls testPHProbeCalibration with the
 * new checked state, and the API callback shows either a completed alert or a server error alert
 * on the UI thread.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.MainActivity;

public class TestPhElectrodeCalibrationActivity extends Activity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_ph_electrode_calibration);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        ((ToggleButton)findViewById(R.id.phElectrodeToggleButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                testPHProbeCalibration(isChecked);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onPause");
    }

    private void testPHProbeCalibration(boolean isTest) {
        // Both outcomes post their alert through runOnUiThread, because alerts are views and this
        // code does not fix which thread runs the callback.
        APIManager.testPHProbeCalibration(MainActivity.sSelectedDeviceId, isTest, new APIManager.TestPHProbeCalibrationCallback() {
            @Override
            public void success() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reports success with the same completed and changes-saved texts that the
                        // other settings screens use.
                        AlertHelper.showSingleButtonAlert(mContext, R.string.COMPLETED, R.string.THE_CHANGES_HAVE_BEEN_SAVED, -1, null);
                    }
                });
            }
            @Override
            public void fail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertHelper.showServerErrorAlert(mContext);
                    }
                });
            }
        });
    }
}
