/*
 * Lets the user run an accuracy test on one of four pumps, A to D, of the device in
 * MainActivity.sSelectedDeviceId. Each row's click passes a fixed index into testPump, which looks
 * up the pump letter in mPumps, shows a confirmation alert built from that letter, and on
 * confirmation calls testMotorAccuracy. The API result is reported on the UI thread as a completed
 * alert or a server error alert.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;

public class TestPumpAccuracyActivity extends Activity {
    /**
     * Index-to-letter table for testPump; row A passes 0, B 1, C 2 and D 3, so the click indexes
     * must stay within 0 to 3 and in this order.
     */
    private String[] mPumps = new String[]{"A", "B", "C", "D"};
    private int[] mIndexes = new int[]{1, 2, 3, 4};
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_pump_accuracy);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        View pumpARow = findViewById(R.id.pumpARow);
        View pumpBRow = findViewById(R.id.pumpBRow);
        View pumpCRow = findViewById(R.id.pumpCRow);
        View pumpDRow = findViewById(R.id.pumpDRow);

        // Each label is one localized word plus the letter; for example, if the PUMP string is
        // "Pump", row A reads "Pump A".
        String pumpString = StringHelper.getSimpleString(mContext, R.string.PUMP);
        ((TextView) findViewById(R.id.pumpATextView)).setText(pumpString + " A");
        ((TextView) findViewById(R.id.pumpBTextView)).setText(pumpString + " B");
        ((TextView) findViewById(R.id.pumpCTextView)).setText(pumpString + " C");
        ((TextView) findViewById(R.id.pumpDTextView)).setText(pumpString + " D");

        pumpARow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPump(0);
            }
        });
        pumpBRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPump(1);
            }
        });
        pumpCRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPump(2);
            }
        });
        pumpDRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPump(3);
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

    private void testPump(int pumpIndex){
        // Maps the row index to the letter sent to the device; for example, row C passes 2 and
        // gives "C", while an index outside 0 to 3 would throw.
        final String pump = mPumps[pumpIndex];
        String title = StringHelper.getSimpleString(mContext, R.string.TEST_PUMP) + " " + pump;
        // The letter fills the placeholder in the localized instruction through
        // StringHelper.getString.
        String message = StringHelper.getString(mContext, R.string.ALERT__TAKE_THE_OUTLET_TUBE_OF_PUMP_X_AND_PUT_IN_A_MEASURING_CYLINDER_TEST_TUBE, new String[]{pump});
        String positiveButtonTitle = StringHelper.getSimpleString(mContext, R.string.ACTION__TEST);
        // Nothing is sent until the positive button is pressed; the negative button only closes
        // the alert.
        AlertHelper.showDoubleButtonAlert(mContext, title, message, positiveButtonTitle, null, new AlertHelper.DoubleButtonAlertListener() {
            @Override
            public void positiveHandler() {
                testMotorAccuracy(pump);
            }

            @Override
            public void negativeHandler() {

            }
        });
    }

    private void testMotorAccuracy(String pump) {
        // The API receives the pump letter itself, not its index.
        APIManager.testMotorAccuracy(MainActivity.sSelectedDeviceId, pump, new APIManager.TestMotorAccuracyCallback() {
            @Override
            public void success() {
                // Both results are posted to the UI thread because each one shows an alert.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
