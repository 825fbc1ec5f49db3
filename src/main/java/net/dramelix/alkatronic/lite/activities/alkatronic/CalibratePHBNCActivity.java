/*
 * Two-point probe calibration for either the pH electrode or the BNC probe, selected by the "type"
 * extra ("ph" or "bnc", case ignored). onCreate sets the section title and both button labels for
 * that type and wires the two buttons. Each click sends one calibration point through APIManager
 * for MainActivity.sSelectedDeviceId. The second button stays disabled and dimmed until the first
 * one is pressed, so the point 7 is sent before the second point (4 for pH, 10 for BNC). Each
 * request reports back through success or fail callbacks, which raise an alert on the UI thread.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;

public class CalibratePHBNCActivity extends Activity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_ph_bnc);

        // Variable
        mContext = this;
        // Read once and captured by both listeners. Any other value keeps the layout's default
        // title and labels, and the clicks then send no request, though the first click still
        // enables the second button.
        final String type = getIntent().getExtras().getString("type");

        // View
        TextView sectionTitleTextView = (TextView) findViewById(R.id.sectionTitleTextView);
        final Button firstButton = (Button) findViewById(R.id.button1);
        final Button secondButton = (Button) findViewById(R.id.button2);

        // Text
        secondButton.setEnabled(false);
        secondButton.setAlpha(0.5f);

        if (type.equalsIgnoreCase("ph")) {
            sectionTitleTextView.setText(StringHelper.getString(mContext,
                    R.string.ACTION__CALIBRATE_X, new int[]{R.string.PH_ELECTRODE}));
            firstButton.setText("pH 7");
            secondButton.setText("pH 4");
        } else if (type.equalsIgnoreCase("bnc")) {
            sectionTitleTextView.setText(StringHelper.getString(mContext,
                    R.string.ACTION__CALIBRATE_X, new int[]{R.string.BNC}));
            // The BNC labels show one decimal place, while the click handlers send the whole
            // numbers 7 and 10.
            firstButton.setText("7.0");
            secondButton.setText("10.0");
        }

        // Button
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equalsIgnoreCase("ph")) {
                    calibratePH(7);
                } else if (type.equalsIgnoreCase("bnc")) {
                    calibrateBNC(7);
                }

                // The second button is enabled as soon as the first request is sent, not when it
                // succeeds, so a failed first point does not block the second.
                secondButton.setEnabled(true);
                secondButton.setAlpha(1.0f);
            }
        });

        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equalsIgnoreCase("ph")) {
                    calibratePH(4);
                } else if (type.equalsIgnoreCase("bnc")) {
                    calibrateBNC(10);
                }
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

    /**
     * Method to calibrate pH meter
     *
     * @param value Value of calibration
     */
    private void calibratePH(int value) {
        // Success shows the completion alert, fail() without a message shows the generic server
        // error, and fail(message) shows the returned message. Each is posted with runOnUiThread
        // because Android dialogs must be shown from the main thread.
        APIManager.calibrationPHProbe(MainActivity.sSelectedDeviceId, value, new APIManager.CalibrationPHProbeCallback() {
            @Override
            public void success() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCompletedAlert();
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

            @Override
            public void fail(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertHelper.showErrorAlert(mContext, message);
                    }
                });
            }
        });
    }

    /**
     * Method to calibrate BNC probe
     *
     * @param value Value of calibration
     */
    private void calibrateBNC(int value) {
        // Handles callbacks the same way as calibratePH, but sends the point through
        // APIManager.calibrationBNCProbe.
        APIManager.calibrationBNCProbe(MainActivity.sSelectedDeviceId, value, new APIManager.CalibrationBNCProbeCallback() {
            @Override
            public void success() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCompletedAlert();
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

            @Override
            public void fail(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertHelper.showErrorAlert(mContext, message);
                    }
                });
            }
        });
    }

    /**
     * Method to show pop-up
     */
    private void showCompletedAlert() {
        AlertHelper.showSingleButtonAlert(mContext,
                R.string.COMPLETED, R.string.THE_CHANGES_HAVE_BEEN_SAVED, -1, null);
    }
}
