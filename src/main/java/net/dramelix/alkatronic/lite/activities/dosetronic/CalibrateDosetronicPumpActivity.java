/*
 * Guides the user through calibrating one pump of the selected Dosetronic device with two server
 * requests. onStart shows an instruction alert, and confirming it sends the first calibration
 * request (flag true, volume 0). On success, the user is told to enter the measured volume once
 * the pump stops. The volume lives in mPumpValue in hundredths of a millilitre, is set by the +/-
 * buttons or typed in through the row, and is limited to 1000–8000. Save sends the second request
 * (flag false, with that volume) and ends in a completion alert; a failed request shows a server
 * error alert.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Helper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;

public class CalibrateDosetronicPumpActivity extends Activity {

    private Context mContext;

    /**
     * The pump number comes from the intent's "pumpId" extra and is also used in the title and
     * alert texts.
     */
    private int mPumpId = 0;
    /**
     * The entered volume in hundredths of a millilitre; 0 means no valid value has been entered
     * yet, and save refuses it.
     */
    private int mPumpValue = 0;

    /**
     * Inclusive bounds of an accepted volume in hundredths: 1000 to 8000 is 10.0 to 80.0 ml.
     */
    private int mStepperMinimumValue = 1000;
    private int mStepperMaximumValue = 8000;

    /* Views */
    private TextView mValueTextView;

    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_pump);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        // The launching intent must carry extras holding an int "pumpId".
        mPumpId = getIntent().getExtras().getInt("pumpId");

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView sectionTitleTextView = (TextView) findViewById(R.id.sectionTitleTextView);

        View row = findViewById(R.id.row);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);

        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button minusButton = (Button) findViewById(R.id.minusButton);
        Button addButton = (Button) findViewById(R.id.addButton);

        mTitle = StringHelper.getString(mContext, R.string.ACTION__CALIBRATE_X, new int[]{
                R.string.PUMP
        });

        // For pump 3 the title is the localized calibrate-pump text followed by " 3"; the section
        // title is the same text in uppercase.
        mTitle += " " + mPumpId;

        titleTextView.setText(mTitle);
        sectionTitleTextView.setText(mTitle.toUpperCase());

        if (mValueTextView != null) {
            mValueTextView.setText(String.format("%.1f", (double) mPumpValue / 100) + " ml");
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputAlert();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calibratePumpPreStep3(mPumpValue);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps down by 0.1 ml. From 1000 the result 990 is out of range and is ignored
                // without an alert, so the value stays at the minimum.
                int newValue = mPumpValue - 10;
                updateValue(newValue, false);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press from 0 jumps straight to the 10.0 ml minimum instead of 0.1 ml.
                // Later presses add 0.1 ml, and at 8000 the result 8010 is ignored.
                int newValue = (mPumpValue == 0) ? mStepperMinimumValue : mPumpValue + 10;
                updateValue(newValue, false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        updateValue(0, false);

        // onStart runs whenever the activity becomes visible again, so the instruction alert
        // appears on each start.
        calibratePumpStep1();
    }

    @Override
    protected void onResume() {
        super.onResume();
        APIManager.addDebugLog("Activity", getLocalClassName()+" onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", getLocalClassName()+" onPause");
    }

    /**
     * Only in-range values are stored and displayed. An out-of-range value leaves the current one
     * unchanged and raises an error alert only when showError is true, so button steps fail
     * quietly while typed input is reported.
     */
    private void updateValue(int newValue, boolean showError) {
        if (newValue >= mStepperMinimumValue && newValue <= mStepperMaximumValue) {
            mPumpValue = newValue;

            if (mValueTextView != null) {
                // For example, 1250 is displayed as "12.5 ml".
                mValueTextView.setText(String.format("%.1f", (double) mPumpValue / 100) + " ml");
            }
        } else {
            if (showError) {
                AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
            }
        }
    }

    private void calibratePumpStep1() {
        String message = StringHelper.getString(mContext, R.string.ALERT__TAKE_THE_OUTLET_TUBE_OF_PUMP_X_AND_PUT_IN_A_MEASURING_CYLINDER_TEST_TUBE, new String[]{
                String.valueOf(mPumpId)
        });

        String positiveButtonTitle = StringHelper.getSimpleString(mContext, R.string.CALIBRATE);

        // The negative handler does nothing, leaving the screen open with its value controls and
        // no request sent.
        AlertHelper.showDoubleButtonAlert(mContext, mTitle, message, positiveButtonTitle, null, new AlertHelper.DoubleButtonAlertListener(){
            public void positiveHandler() {
                calibratePumpPreStep2();
            }
            public void negativeHandler() {

            }
        });
    }

    private void calibratePumpPreStep2() {
        // Both calibration requests use the same API call; this first one passes true and a zero
        // volume. Each result is posted to the UI thread because it opens an alert.
        APIManager.calibrateDosetronicPump(MainActivity.sSelectedDosetronicDeviceId, mPumpId, true, 0, new APIManager.CalibrateDosetronicPumpCallback() {

            @Override
            public void success() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calibratePumpStep2();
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

    private void calibratePumpStep2() {
        String message = StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUE_AFTER_PUMP_IS_STOPPED);

        // This alert is informational only; the volume is then entered through the row or the
        // buttons and sent by save.
        AlertHelper.showSingleButtonAlert(mContext, mTitle, message, null, null);
    }

    private void calibratePumpPreStep3(int volume) {
        // The range is checked again so an unset value of 0 never reaches the server; instead the
        // user is asked to enter a value.
        if (volume >= mStepperMinimumValue && volume <= mStepperMaximumValue) {
            // The second request passes false together with the measured volume in hundredths.
            APIManager.calibrateDosetronicPump(MainActivity.sSelectedDosetronicDeviceId, mPumpId, false, volume, new APIManager.CalibrateDosetronicPumpCallback() {

                @Override
                public void success() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calibratePumpStep3();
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
        } else {
            AlertHelper.showErrorAlert(mContext, R.string.ALERT__ENTER_VALUE);
        }
    }

    private void calibratePumpStep3() {
        String title = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        // Fills the message placeholders with the pump id and "8".
        String message = StringHelper.getString(mContext, R.string.ALERT__CALIBRATE_PUMP_X_EVERY_X_WEEKS, new String[]{
                String.valueOf(mPumpId),
                "8"
        });

        AlertHelper.showSingleButtonAlert(mContext, title, message, null, null);
    }

    private void showInputAlert() {
        String title = null;
        // With the current bounds the prompt ends in "(…, 10.0 - 80.0):"; integer division drops
        // any fraction of the bounds.
        String message = String.format("%s (%s, %d.0 - %d.0):", StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUE), StringHelper.getSimpleString(mContext, R.string.ALERT__1_DECIMAL_PLACE), mStepperMinimumValue/100, mStepperMaximumValue/100);
        String buttonLabel = null;
        int keyboardInput = InputType.TYPE_CLASS_TEXT;
        String hint = null;
        String initialValue = null;
        AlertHelper.showSingleFieldAlert(mContext, title, message, buttonLabel, keyboardInput, true, hint, initialValue, new AlertHelper.SingleFieldAlertListener() {
            @Override
            public void handler(String input) {
                try {
                    // The input is scaled by 100 into the same hundredths unit as the buttons.
                    // More than one decimal place, an out-of-range result, or a
                    // NumberFormatException raised while parsing each show the same error alert.
                    int input_multiplied = Helper.getMultipliedInteger(input, 100);
                    int decimalPlaces = Helper.getDecimalPlaces(input);

                    if (decimalPlaces > 1) {
                        AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                    } else if (input_multiplied >= mStepperMinimumValue && input_multiplied <= mStepperMaximumValue) {
                        updateValue(input_multiplied, true);
                    } else {
                        AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                    }
                } catch (NumberFormatException e) {
                    AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                }
            }
        });
    }
}
