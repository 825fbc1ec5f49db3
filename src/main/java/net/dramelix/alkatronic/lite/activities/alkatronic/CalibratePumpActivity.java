/*
 * Guides a three-step dosing pump calibration for the pump letter passed in the "pump" extra. On
 * each start it shows an instruction alert. Confirming it calls calibrateMotor with true and 0,
 * and on success prompts the user to enter the measured volume once the pump stops. The user sets
 * the volume with the minus and plus buttons or by typing it into a dialog opened from the row.
 * Save calls calibrateMotor again with false and the value, and success shows a reminder to
 * recalibrate every 8 weeks. mPumpValue holds the volume in hundredths of a millilitre, bounded by
 * mStepperMinimumValue and mStepperMaximumValue.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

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

public class CalibratePumpActivity extends Activity {

    private Context mContext;
    private String mPump = "";

    private TextView mValueTextView;

    /**
     * Volume in hundredths of a ml, so 3550 is shown as "35.5 ml"; 0 means nothing has been
     * entered yet.
     */
    private int mPumpValue = 0;
    private int mStepperMinimumValue = 0;
    /**
     * These defaults remain only for a letter other than A, C or D, which then accepts 0 to 99999
     * (0.0 to 999.99 ml).
     */
    private int mStepperMaximumValue = 99999;

    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_pump);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Variable
        mContext = this;
        mPump = getIntent().getExtras().getString("pump", "");

        // Pump A accepts 35.0 to 80.0 ml (3500 to 8000), and pumps C and D accept 5.0 to 20.0 ml
        // (500 to 2000).
        switch (mPump) {
            case "A":
                mStepperMinimumValue = 3500;
                mStepperMaximumValue = 8000;
                break;

            case "C":
            case "D":
                mStepperMinimumValue = 500;
                mStepperMaximumValue = 2000;
                break;
        }

        // View
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView sectionTitleTextView = (TextView) findViewById(R.id.sectionTitleTextView);
        View row = findViewById(R.id.row);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button minusButton = (Button) findViewById(R.id.minusButton);
        Button addButton = (Button) findViewById(R.id.addButton);

        // Text
        mTitle = StringHelper.getString(mContext,
                R.string.ACTION__CALIBRATE_X, new int[]{R.string.PUMP}) + " " + mPump;

        titleTextView.setText(mTitle);
        sectionTitleTextView.setText(mTitle.toUpperCase());

        if (mValueTextView != null) {
            mValueTextView.setText(String.format("%.1f", mPumpValue / 100.0) + " ml");
        }

        // Button
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputAlert();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calibratePumpPreStep3(mPumpValue);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One step is 10 hundredths, or 0.1 ml. Going below the minimum is silently
                // ignored: for pump A, 3500 - 10 = 3490 is rejected and 35.0 ml stays.
                updateValue(mPumpValue - 10, false);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From 0 the first press jumps straight to the pump's minimum (500 for C), because
                // 0.1 ml would be out of range; a press past the maximum is ignored.
                int newValue = (mPumpValue == 0) ? mStepperMinimumValue : (mPumpValue + 10);

                updateValue(newValue, false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // updateValue applies 0 only when 0 is within range, which holds only for the default
        // range; for A, C and D the current value is kept. The flow then restarts from step 1 on
        // every start.
        updateValue(0, false);
        calibratePumpStep1();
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
     * Method to update pump value
     *
     * @param newValue New value
     */
    private void updateValue(int newValue, boolean willShowError) {

        // Out-of-range values leave mPumpValue unchanged. willShowError chooses between an error
        // alert (true, from typed input) and silence (false, from the stepper buttons and
        // onStart).
        if (newValue >= mStepperMinimumValue && newValue <= mStepperMaximumValue) {
            mPumpValue = newValue;

            if (mValueTextView != null) {
                mValueTextView.setText(String.format("%.1f", mPumpValue / 100.0) + " ml");
            }
        } else {
            if (willShowError) {
                AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
            }

        }

    }

    /**
     * Method to start pump calibration (step 1 - show pop-up only)
     */
    private void calibratePumpStep1() {

        String message = StringHelper.getString(mContext,
                R.string.ALERT__TAKE_THE_OUTLET_TUBE_OF_PUMP_X_AND_PUT_IN_A_MEASURING_CYLINDER_TEST_TUBE, new String[]{mPump});
        String positiveButtonTitle = StringHelper.getSimpleString(mContext, R.string.CALIBRATE);

        AlertHelper.showDoubleButtonAlert(mContext, mTitle, message, positiveButtonTitle, null, new AlertHelper.DoubleButtonAlertListener() {
            @Override
            public void positiveHandler() {

                // Only the positive button moves on; the negative handler does nothing, so no pump
                // request is sent.
                calibratePumpPreStep2();
            }

            @Override
            public void negativeHandler() {
            }
        });
    }

    /**
     * Method to start pump calibration (step 2 - send request)
     */
    private void calibratePumpPreStep2() {

        // The call with true and 0 is the first of a pair, and Save later sends false with the
        // measured value. On failure only a server error alert is shown, and step 2 is not
        // reached.
        APIManager.calibrateMotor(MainActivity.sSelectedDeviceId, mPump, true, 0, new APIManager.CalibrateMotorCallback() {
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

    /**
     * Method to start pump calibration (step 2 - show pop-up only)
     */
    private void calibratePumpStep2() {

        String message = StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUE_AFTER_PUMP_IS_STOPPED);
        // Informational only; the user then enters the value and presses Save, which drives step
        // 3.
        AlertHelper.showSingleButtonAlert(mContext, mTitle, message, null, null);
    }

    /**
     * Method to start pump calibration (step 3 - send request)
     */
    private void calibratePumpPreStep3(int value) {

        // Save can be pressed while the value is still 0 (nothing entered yet). In that case no
        // request is sent and the user is asked to enter a value.
        boolean willRunHTTPRequest = (value >= mStepperMinimumValue && value <= mStepperMaximumValue);

        if (willRunHTTPRequest) {

            APIManager.calibrateMotor(MainActivity.sSelectedDeviceId, mPump, false, value, new APIManager.CalibrateMotorCallback() {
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

    /**
     * Method to start pump calibration (step 3 - show pop-up only)
     */
    private void calibratePumpStep3() {

        String title = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        // The pump letter and "8" fill the two placeholders, giving the weeks between
        // calibrations.
        String message = StringHelper.getString(mContext, R.string.ALERT__CALIBRATE_PUMP_X_EVERY_X_WEEKS, new String[]{mPump, "8"});

        AlertHelper.showSingleButtonAlert(mContext, title, message, null, null);
    }

    /**
     * Method to show pop-up for entering value
     */
    private void showInputAlert() {

        String title = null;
        // The bounds are shown in whole ml by integer division: 3500 / 100 = 35 is shown as
        // "35.0". The bounds here are all multiples of 100, so nothing is lost.
        String message = String.format("%s (%s, %d.0 - %d.0):",
                StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUE),
                StringHelper.getSimpleString(mContext, R.string.ALERT__1_DECIMAL_PLACE),
                mStepperMinimumValue / 100,
                mStepperMaximumValue / 100);
        String buttonLabel = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        boolean isNumberOnly = true;
        String hint = null;
        String initialValue = null;

        AlertHelper.showSingleFieldAlert(mContext, title, message, buttonLabel, inputType, isNumberOnly, hint, initialValue, new AlertHelper.SingleFieldAlertListener() {

            @Override
            public void handler(String newValue) {
                try {

                    // The typed text is scaled with 100 to be comparable with the hundredths
                    // bounds, and a NumberFormatException from this step is handled by the catch
                    // below.
                    int value = Helper.getMultipliedInteger(newValue, 100);

                    // More than one decimal place is rejected even when the value is in range,
                    // matching the one-decimal display.
                    if (Helper.getDecimalPlaces(newValue) > 1) {
                        AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                        return;
                    }

                    // Validation
                    if (value < mStepperMinimumValue || value > mStepperMaximumValue) {
                        AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                    } else {
                        // Update Value
                        updateValue(value, true);
                    }

                } catch (NumberFormatException e) {
                    AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
                }
            }
        });
    }
}
