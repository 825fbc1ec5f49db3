/*
 * Android screen that shows and edits the settings of the device chosen in
 * MainActivity.sSelectedDeviceId. onCreate binds the views and wires their handlers; onStart
 * fetches the device once through APIManager, builds a Settings snapshot from it, then fetches the
 * extended device record and calls loadSettings to fill the views. Values edited on the stepper
 * rows, and the baseline factor, stay in the shared mSettings object until the save button sends
 * them in one request, while switches and option dialogs send their own request as they change and
 * report the result in an alert. APIManager callbacks post to the UI thread with runOnUiThread
 * before touching views, and mDisableSwitchAutoAction is raised while loadSettings sets switches
 * so those changes send nothing.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.Helper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.activities.WebViewActivity;
import net.dramelix.alkatronic.lite.models.AlkatronicDeviceV2;
import net.dramelix.alkatronic.lite.models.Device;

/**
 * Implements OnDateSetListener so the hose-counter date picker opened in openDatePickerAlert
 * reports back to onDateSet on this activity.
 */
public class SettingsActivity extends Activity implements DatePickerDialog.OnDateSetListener {
    /**
     * Set to this activity in onCreate; dialogs, strings and preferences are resolved through it.
     */
    private Context mContext;
    /**
     * Device record from the first successful fetch in onStart; while it is null, reloadView hides
     * the capability-dependent rows and retrieveDevice skips the detail fetch.
     */
    private Device mDevice = null;
    /**
     * Extended record from retrieveDevice; it supplies the hose counter and the baseline factor
     * (kValue), and stays null if that fetch fails, leaving those views untouched.
     */
    private AlkatronicDeviceV2 mAlkatronicDevice = null;
    /**
     * Placeholders replaced by the fetched device's values in onStart; loadSettings writes both
     * into the version rows.
     */
    private String mFirmwareVersion = "--";
    private String mSerialNumber = "--";
    private ProgressDialog mProgressDialog;
    /**
     * Working copy of the editable settings shared by all handlers; it is created only in the
     * onStart fetch, so every handler that reads it needs that fetch to have succeeded first.
     */
    private Settings mSettings;
    /**
     * Raised by loadSettings while it sets switches programmatically; each switch listener checks
     * it, so loading values neither sends requests nor opens dialogs.
     */
    private boolean mDisableSwitchAutoAction = false;
    /**
     * Held in the unit currently shown, gallons or litres; mSettings.aquariumVolume stays in
     * litres and is recomputed from this field when saving.
     */
    private int mAquariumVolumeForDisplay;  // for conversion between gallon and litre
    /**
     * Lower bound for the lower reference value in hundredths of dKH; onStart swaps in
     * SUPER_LOWER_REFERENCE_VALUE_RANGE_FROM when the device allows super low settings, and both
     * the input dialog and updateLowerReferenceValue read it.
     */
    private int mLowerReferenceValueRangeFrom = Constants.LOWER_REFERENCE_VALUE_RANGE_FROM;

    /**
     * Editable snapshot of the device settings. Reference values and kValue are in hundredths (820
     * is 8.2 dKH, 94 is a factor of 0.94), intervals are in hours and aquariumVolume is in litres.
     */
    public class Settings {
        int aquariumVolume = 0;
        int measureInterval = 0;
        int lowerReferenceValue = 0;
        int upperReferenceValue = 0;
        int kValue = 0;
        boolean actionModeIsOn = false;
        boolean washOutModeIsOn = false;
        boolean uploadModeIsOn = false;
        boolean autoUpdateModeIsOn = false;
        String plug1MACAddress = "";
        boolean plug1IsOn = false;
        String plug2MACAddress = "";
        boolean plug2IsOn = false;
        boolean dosetronicModeIsOn = false;
        boolean fastModeIsOn = false;
        boolean useGallon = false;
        int reagentAlert = 0;
        int doseBufferAlert = 0;
        /**
         * -1 matches no case in updateCorrectionMethodText, so the correction label stays blank
         * until a device value or a user choice is stored.
         */
        int correctionMethod = -1;
        /**
         * Default kept until loadSettings copies retestDuration from a device using record format
         * V2.
         */
        int retestInterval = 2;
        /**
         * One flag per schedule cell; the length must match mScheduleViews because
         * updateScheduleStatus indexes both arrays with the same counter.
         */
        boolean[] plug2Schedule = new boolean[48];

        /**
         * Copies volume, measure interval and the two reference values; modes, alerts, kValue and
         * the rest are filled later by loadSettings or keep their defaults.
         */
        public Settings(Device device) {
            this.aquariumVolume = device.aquariumVolume;
            this.measureInterval = device.measureInterval;
            this.lowerReferenceValue = device.lowerReferenceValue;
            this.upperReferenceValue = device.upperReferenceValue;
        }

        public Settings() {
        }
    }

    /**
     * Binds every view and attaches its handler but loads no data; values arrive in onStart. The
     * screen is locked to portrait.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        // save button
        Button saveButton = (Button) findViewById(R.id.saveButton);
        // Validates both plug addresses before anything is sent. A non-empty address is replaced
        // by the form Helper.getValidMACAddress returns; any that fail are joined into one
        // message, for example "AA, BB" when both fail, and the save stops there. Empty addresses
        // count as not set and skip the check.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String invalidMacAddresses = null;
                if (!mSettings.plug1MACAddress.isEmpty()) {
                    String addr = Helper.getValidMACAddress(mSettings.plug1MACAddress);
                    if (addr == null)
                        invalidMacAddresses = mSettings.plug1MACAddress;
                    else
                        mSettings.plug1MACAddress = addr;
                }
                // Plug 2 appends to the list of rejected addresses that plug 1 may have started.
                if (!mSettings.plug2MACAddress.isEmpty()) {
                    String addr = Helper.getValidMACAddress(mSettings.plug2MACAddress);
                    if (addr != null) {
                        mSettings.plug2MACAddress = addr;
                    } else {
                        if (invalidMacAddresses == null) {
                            invalidMacAddresses = mSettings.plug2MACAddress;
                        } else {
                            invalidMacAddresses += ", " + mSettings.plug2MACAddress;
                        }
                    }
                }
                // The save continues only with no rejected address: the volume is converted back
                // to litres and the general settings request goes out.
                if (invalidMacAddresses != null) {
                    showInvalidMACAddressAlert(invalidMacAddresses);
                } else {
                    // the aquarium volume is saved in liters
                    if( mSettings.useGallon )
                        mSettings.aquariumVolume = Helper.getLiterFromGallon(mAquariumVolumeForDisplay);
                    else
                        mSettings.aquariumVolume = mAquariumVolumeForDisplay;
                    // Only volume, both intervals, reference values and kValue go through this call.
                    // Modes, alerts, correction method and plug addresses are each sent as soon as
                    // they change.
                    APIManager.updateGeneralSettings(MainActivity.sSelectedDeviceId, mSettings.aquariumVolume,
                            mSettings.measureInterval, mSettings.retestInterval, mSettings.lowerReferenceValue, mSettings.upperReferenceValue, mSettings.kValue, new APIManager.UpdateGeneralSettingsCallback() {
                        // The request succeeded, so the new reference values are copied into
                        // MainActivity's static fields, letting other screens use them without
                        // another fetch.
                        public void success() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // update local settings for other pages
                                    MainActivity.sSelectedDeviceLowerReferenceValue = mSettings.lowerReferenceValue;
                                    MainActivity.sSelectedDeviceUpperReferenceValue = mSettings.upperReferenceValue;
                                    showCompletedAlert(null);
                                }
                            });
                        }

                        // On failure mSettings keeps the edited values, so saving can be tried
                        // again.
                        public void fail() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showSaveErrorAlert();
                                }
                            });
                        }
                    });
                }
            }
        });

        // aquarium volume
        View aquariumVolumeRow = findViewById(R.id.aquariumVolumeRow);
        mAquariumVolumeTextView = (TextView) findViewById(R.id.aquariumVolumeTextView);
        ImageButton aquariumVolumeMinusButton = (ImageButton) findViewById(R.id.aquariumVolumeMinusButton);
        ImageButton aquariumVolumeAddButton = (ImageButton) findViewById(R.id.aquariumVolumeAddButton);
        // A minimum and maximum of 0 turn off the range check in openInputAlert, so only
        // updateAquariumVolumeValue's own bound of 0 to 10,000,000 applies.
        aquariumVolumeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("aquariumVolume", false, 0, 0, null);
            }
        });
        // Steps the displayed amount by one unit of the shown unit; going below 0 is refused
        // silently because showAlert is false.
        aquariumVolumeMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateAquariumVolumeValue(mAquariumVolumeForDisplay - 1, false);
            }
        });
        aquariumVolumeAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateAquariumVolumeValue(mAquariumVolumeForDisplay + 1, false);
            }
        });

        // measure interval
        View measureIntervalRow = findViewById(R.id.measureIntervalRow);
        mMeasureIntervalTextView = (TextView) findViewById(R.id.measureIntervalTextView);
        ImageButton measureIntervalMinusButton = (ImageButton) findViewById(R.id.measureIntervalMinusButton);
        ImageButton measureIntervalAddButton = (ImageButton) findViewById(R.id.measureIntervalAddButton);
        TextView measureIntervalDescriptionTextView = (TextView) findViewById(R.id.measureIntervalDescriptionTextView);
        // The dialog rejects values outside MIN_MEASURE_INTERVAL..MAX_MEASURE_INTERVAL before
        // updateMeasureIntervalValue sees them.
        measureIntervalRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("measureInterval", false, Constants.MIN_MEASURE_INTERVAL, Constants.MAX_MEASURE_INTERVAL, null);
            }
        });
        // Plus and minus steps of one hour stop silently at the interval bounds, since
        // updateMeasureIntervalValue ignores out-of-range values without an alert.
        measureIntervalMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateMeasureIntervalValue(mSettings.measureInterval - 1, false);
            }
        });
        measureIntervalAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateMeasureIntervalValue(mSettings.measureInterval + 1, false);
            }
        });

        // retest interval
        mRetestIntervalHeaderView = (RelativeLayout) findViewById(R.id.retestIntervalHeaderView);
        mRetestIntervalRow = (RelativeLayout) findViewById(R.id.retestIntervalRow);
        mRetestIntervalFooterView = (RelativeLayout) findViewById(R.id.retestIntervalFooterView);
        mRetestIntervalTextView = (TextView) findViewById(R.id.retestIntervalTextView);
        ImageButton retestIntervalMinusButton = (ImageButton) findViewById(R.id.retestIntervalMinusButton);
        ImageButton retestIntervalAddButton = (ImageButton) findViewById(R.id.retestIntervalAddButton);
        TextView retestIntervalDescriptionTextView = (TextView) findViewById(R.id.retestIntervalDescriptionTextView);
        // Same pattern as the measure interval, bounded by MIN_RETEST_INTERVAL and
        // MAX_RETEST_INTERVAL; once a device is loaded, reloadView shows these rows for record
        // format V2 and hides them otherwise.
        mRetestIntervalRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("retestInterval", false, Constants.MIN_RETEST_INTERVAL, Constants.MAX_RETEST_INTERVAL, null);
            }
        });
        retestIntervalMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateRetestIntervalValue(mSettings.retestInterval - 1, false);
            }
        });
        retestIntervalAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateRetestIntervalValue(mSettings.retestInterval + 1, false);
            }
        });

        // lower reference value
        View lowerReferenceValueRow = findViewById(R.id.lowerReferenceValueRow);
        mLowerReferenceValueTextView = (TextView) findViewById(R.id.lowerReferenceValueTextView);
        ImageButton lowerReferenceValueMinusButton = (ImageButton) findViewById(R.id.lowerReferenceValueMinusButton);
        ImageButton lowerReferenceValueAddButton = (ImageButton) findViewById(R.id.lowerReferenceValueAddButton);

        // upper reference value
        View upperReferenceValueRow = findViewById(R.id.upperReferenceValueRow);
        mUpperReferenceValueTextView = (TextView) findViewById(R.id.upperReferenceValueTextView);
        ImageButton upperReferenceValueMinusButton = (ImageButton) findViewById(R.id.upperReferenceValueMinusButton);
        ImageButton upperReferenceValueAddButton = (ImageButton) findViewById(R.id.upperReferenceValueAddButton);

        // switches
        mActionModeSwitch = (Switch) findViewById(R.id.actionModeSwitch);
        mFastModeRow = (RelativeLayout) findViewById(R.id.fastModeRow);
        mFastModeSwitch = (Switch) findViewById(R.id.fastModeSwitch);
        mWashOutModeSwitch = (Switch) findViewById(R.id.washOutModeSwitch);
        mBaselineCalibrationRow = (RelativeLayout) findViewById(R.id.baselineCalibrationRow);
        mDisableBaselineCalibrationRow = (RelativeLayout) findViewById(R.id.disableBaselineCalibrationRow);
        mBaselineCalibrationDescriptionRow = (RelativeLayout) findViewById(R.id.baselineCalibrationDescriptionRow);
        mBaselineCalibrationTextView = (TextView) findViewById(R.id.baselineCalibrationTextView);
        mBaselineCalibrationSwitch = (Switch) findViewById(R.id.baselineCalibrationSwitch);
        mDisableBaselineCalibrationSwitch = (Switch) findViewById(R.id.disableBaselineCalibrationSwitch);

        // add events for reference values and switches
        lowerReferenceValueRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // One decimal place is required and the bounds are in hundredths, so a typed 8.2
                // is checked as 820 against mLowerReferenceValueRangeFrom and
                // LOWER_REFERENCE_VALUE_RANGE_TO.
                openInputAlert("lowerReferenceValue", true, mLowerReferenceValueRangeFrom, Constants.LOWER_REFERENCE_VALUE_RANGE_TO, null);
            }
        });
        // A step of 10 hundredths changes the value by 0.1 dKH; updateLowerReferenceValue also
        // requires the result to stay below the upper reference value.
        lowerReferenceValueMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateLowerReferenceValue(mSettings.lowerReferenceValue - 10, false);
            }
        });
        lowerReferenceValueAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateLowerReferenceValue(mSettings.lowerReferenceValue + 10, false);
            }
        });
        upperReferenceValueRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("upperReferenceValue", true, Constants.UPPER_REFERENCE_VALUE_RANGE_FROM, Constants.UPPER_REFERENCE_VALUE_RANGE_TO, null);
            }
        });
        upperReferenceValueMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The upper value steps by 0.1 dKH and must stay above the lower value, so with
                // lower 8.0 and upper 8.1 this minus button does nothing.
                updateUpperReferenceValue(mSettings.upperReferenceValue - 10, false);
            }
        });
        upperReferenceValueAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateUpperReferenceValue(mSettings.upperReferenceValue + 10, false);
            }
        });
        // Sends the new action mode at once. The flag also gates the plug switches, which
        // reloadPlugSettings enables only while action mode is on.
        mActionModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.actionModeIsOn = isChecked;
                    updateActionMode();
                }
            }
        });
        mFastModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.fastModeIsOn = isChecked;
                    updateFastMode();
                }
            }
        });
        mWashOutModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.washOutModeIsOn = isChecked;
                    updateWashOutMode();
                }
            }
        });
        // Tapping the factor row opens the two-reading dialog directly, whatever the switch states
        // are.
        mBaselineCalibrationRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openKValueInputAlert();
            }
        });
        // Turning calibration on first unchecks the disable switch, whose listener stores kValue 0
        // (shown as N/A), then asks for the two readings. Turning it off stores 100, a factor of
        // 1.00, and updateKValue checks the disable switch.
        mBaselineCalibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    if (isChecked) {
                        // open input reference values
                        mDisableBaselineCalibrationSwitch.setChecked(false);
                        openKValueInputAlert();
                    } else {
                        updateKValue(100);
                    }
                }
            }
        });
        // Checked stores the neutral factor 100 (1.00); unchecked stores 0, which updateKValue
        // shows as N/A. Storing 100 also unchecks the calibration switch, whose listener calls
        // updateKValue(100) again; that call finds both switches already set, and because
        // setChecked notifies only on a real change, the chain ends there.
        mDisableBaselineCalibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    if (isChecked) {
                        updateKValue(100);
                    } else {
                        updateKValue(0);
                    }
                }
            }
        });

        // refill bottle
        mRefillBottleHeaderView = findViewById(R.id.refillBottleHeaderView);
        mRefillReagentBottleRow = findViewById(R.id.refillReagentBottleRow);
        mRefillBufferBottleRow = findViewById(R.id.refillBufferBottleRow);

        // Hidden until reloadView shows them for a device that allows refill settings.
        mRefillBottleHeaderView.setVisibility(View.GONE);
        mRefillReagentBottleRow.setVisibility(View.GONE);
        mRefillBufferBottleRow.setVisibility(View.GONE);

        // The name passed here, acid or buffer, reaches APIManager.refillSolution together with
        // the typed volume.
        mRefillReagentBottleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openRefillBottleAlert("acid");
            }
        });
        mRefillBufferBottleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openRefillBottleAlert("buffer");
            }
        });

        // hose replacement counter
        mHoseReplacementCounterHeaderView = findViewById(R.id.hoseReplacementCounterHeaderView);
        mHoseReplacementCounterRow = findViewById(R.id.hoseReplacementCounterRow);
        mHoseReplacementCounterResetDateTextView = (TextView) findViewById(R.id.hoseReplacementCounterResetDateTextView);
        mHoseReplacementCounterCurrentValueTextView = (TextView) findViewById(R.id.hoseReplacementCounterCurrentValueTextView);
        mHoseReplacementCounterProgressBar = (ProgressBar) findViewById(R.id.hoseReplacementCounterProgressBar);
        mHoseReplacementCounterMinValueTextView = (TextView) findViewById(R.id.hoseReplacementCounterMinValueTextView);
        mHoseReplacementCounterMaxValueTextView = (TextView) findViewById(R.id.hoseReplacementCounterMaxValueTextView);
        mResetHoseReplacementCounterRow = findViewById(R.id.resetHoseReplacementCounterRow);

        // reset hose replacement counter manually
        mResetHoseReplacementCounterRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chosen date arrives in onDateSet, which resets the counter through the API.
                openDatePickerAlert();
            }
        });

        View refillReagentAlertRow = findViewById(R.id.refillReagentAlertRow);
        mRefillReagentAlertTextView = (TextView) findViewById(R.id.refillReagentAlertTextView);
        mRefillReagentAlertSwitch = (Switch) findViewById(R.id.refillReagentAlertSwitch);
        View refillBufferAlertRow = findViewById(R.id.refillBufferAlertRow);
        mRefillBufferAlertTextView = (TextView) findViewById(R.id.refillBufferAlertTextView);
        mRefillBufferAlertSwitch = (Switch) findViewById(R.id.refillBufferAlertSwitch);
        View dKHAlertRow = findViewById(R.id.dKHAlertRow);
        mDKHAlertTextView = (TextView) findViewById(R.id.dKHAlertTextView);

        // Turning the alert on asks for a volume from 1 to 999999 ml; turning it off sends 0 at
        // once.
        mRefillReagentAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    if (isChecked) {
                        openInputAlert("refillReagentAlert", false, 1, 999999, null);
                    } else {
                        updateRefillReagentAlert(0, true);
                    }
                }
            }
        });
        mRefillBufferAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    if (isChecked) {
                        openInputAlert("refillBufferAlert", false, 1, 999999, null);
                    } else {
                        updateRefillBufferAlert(0, true);
                    }
                }
            }
        });
        // Tapping the row accepts any whole number, including 0 to switch the alert off, since a
        // 0..0 range turns off the range check.
        refillReagentAlertRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("refillReagentAlert", false, 0, 0, StringHelper.getSimpleString(mContext, R.string.ENTER_0_TO_TURN_OFF_ALERT));
            }
        });
        refillBufferAlertRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputAlert("refillBufferAlert", false, 0, 0, StringHelper.getSimpleString(mContext, R.string.ENTER_0_TO_TURN_OFF_ALERT));
            }
        });
        // The chosen option index, 0 to 3, is sent directly as the dKH alert type.
        dKHAlertRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDKHAlertAlert();
            }
        });

        // dosetronic mode
        mDosetronicHeaderView = (RelativeLayout) findViewById(R.id.dosetronicHeaderView);
        mDosetronicModeRow = (RelativeLayout) findViewById(R.id.dosetronicModeRow);
        mDosetronicModeSwitch = (Switch) findViewById(R.id.dosetronicModeSwitch);
        // Sends the dosetronic mode as soon as the switch changes; reloadView shows this row only
        // for devices that allow dosetronic settings.
        mDosetronicModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.dosetronicModeIsOn = isChecked;
                    updateDosetronicMode();
                }
            }
        });

        // correction method
        mCorrectionMethodView = (RelativeLayout) findViewById(R.id.correctionMethodView);
        mCorrectionMethodTextView = (TextView) findViewById(R.id.correctionMethodTextView);
        // Picking a method stores it in mSettings, sends it and updates the label in one step;
        // showCorrectionMethodAlert holds the mapping from option to stored code.
        mCorrectionMethodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open list to ask for value
                showCorrectionMethodAlert();
            }
        });
        mCorrectionMethodExplanationView = (RelativeLayout) findViewById(R.id.correctionMethodExplanationView);
        TextView odaTextView = (TextView)findViewById(R.id.odaTextView);
        odaTextView.setText("ODA: " + StringHelper.getSimpleString(mContext, R.string.OVERALL_DOSING_ADJUSTMENT));
        TextView sdaTextView = (TextView)findViewById(R.id.sdaTextView);
        sdaTextView.setText("SDA: " + StringHelper.getSimpleString(mContext, R.string.SELECTIVE_DOSING_ADJUSTMENT));
        // Opens WebViewActivity with no extras, so the page it shows is chosen there.
        mCorrectionMethodExplanationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                mContext.startActivity(intent);
            }
        });

        // plug mac address
        mPlugMacAddressHeaderView = (RelativeLayout) findViewById(R.id.plugMacAddressHeaderView);

        mPlug1MacAddressRow = (RelativeLayout) findViewById(R.id.plug1MacAddressRow);
        mPlug1MacAddressTextView = (TextView) findViewById(R.id.plug1MacAddressTextView);
        mPlug1MacAddressSwitchRow = (RelativeLayout) findViewById(R.id.plug1MacAddressSwitchRow);
        mPlug1MacAddressSwitch = (Switch) findViewById(R.id.plug1MacAddressSwitch);

        mPlug2MacAddressRow = (RelativeLayout) findViewById(R.id.plug2MacAddressRow);
        mPlug2MacAddressTextView = (TextView) findViewById(R.id.plug2MacAddressTextView);
        mPlug2MacAddressSwitchRow = (RelativeLayout) findViewById(R.id.plug2MacAddressSwitchRow);
        mPlug2MacAddressSwitch = (Switch) findViewById(R.id.plug2MacAddressSwitch);

        // plug schedule
        mScheduleRow = findViewById(R.id.scheduleRow);
        // The schedule row starts hidden; its cells are still bound and get click handlers below.
        mScheduleRow.setVisibility(View.GONE);
        TextView textview = (TextView) findViewById(R.id.plug1TextView);
        textview.setText(StringHelper.getString(mContext, R.string.PLUG_X, new String[]{"1"}));
        textview = (TextView) findViewById(R.id.plug2TextView);
        textview.setText(StringHelper.getString(mContext, R.string.PLUG_X, new String[]{"2"}));
        // Layout cell scheduleViewK goes to index K-1, so scheduleView1 to scheduleView48 line up
        // with the plug2Schedule flags of the same index.
        mScheduleViews = new View[48];
        mScheduleViews[0] = findViewById(R.id.scheduleView1);
        mScheduleViews[1] = findViewById(R.id.scheduleView2);
        mScheduleViews[2] = findViewById(R.id.scheduleView3);
        mScheduleViews[3] = findViewById(R.id.scheduleView4);
        mScheduleViews[4] = findViewById(R.id.scheduleView5);
        mScheduleViews[5] = findViewById(R.id.scheduleView6);
        mScheduleViews[6] = findViewById(R.id.scheduleView7);
        mScheduleViews[7] = findViewById(R.id.scheduleView8);
        mScheduleViews[8] = findViewById(R.id.scheduleView9);
        mScheduleViews[9] = findViewById(R.id.scheduleView10);
        mScheduleViews[10] = findViewById(R.id.scheduleView11);
        mScheduleViews[11] = findViewById(R.id.scheduleView12);
        mScheduleViews[12] = findViewById(R.id.scheduleView13);
        mScheduleViews[13] = findViewById(R.id.scheduleView14);
        mScheduleViews[14] = findViewById(R.id.scheduleView15);
        mScheduleViews[15] = findViewById(R.id.scheduleView16);
        mScheduleViews[16] = findViewById(R.id.scheduleView17);
        mScheduleViews[17] = findViewById(R.id.scheduleView18);
        mScheduleViews[18] = findViewById(R.id.scheduleView19);
        mScheduleViews[19] = findViewById(R.id.scheduleView20);
        mScheduleViews[20] = findViewById(R.id.scheduleView21);
        mScheduleViews[21] = findViewById(R.id.scheduleView22);
        mScheduleViews[22] = findViewById(R.id.scheduleView23);
        mScheduleViews[23] = findViewById(R.id.scheduleView24);
        mScheduleViews[24] = findViewById(R.id.scheduleView25);
        mScheduleViews[25] = findViewById(R.id.scheduleView26);
        mScheduleViews[26] = findViewById(R.id.scheduleView27);
        mScheduleViews[27] = findViewById(R.id.scheduleView28);
        mScheduleViews[28] = findViewById(R.id.scheduleView29);
        mScheduleViews[29] = findViewById(R.id.scheduleView30);
        mScheduleViews[30] = findViewById(R.id.scheduleView31);
        mScheduleViews[31] = findViewById(R.id.scheduleView32);
        mScheduleViews[32] = findViewById(R.id.scheduleView33);
        mScheduleViews[33] = findViewById(R.id.scheduleView34);
        mScheduleViews[34] = findViewById(R.id.scheduleView35);
        mScheduleViews[35] = findViewById(R.id.scheduleView36);
        mScheduleViews[36] = findViewById(R.id.scheduleView37);
        mScheduleViews[37] = findViewById(R.id.scheduleView38);
        mScheduleViews[38] = findViewById(R.id.scheduleView39);
        mScheduleViews[39] = findViewById(R.id.scheduleView40);
        mScheduleViews[40] = findViewById(R.id.scheduleView41);
        mScheduleViews[41] = findViewById(R.id.scheduleView42);
        mScheduleViews[42] = findViewById(R.id.scheduleView43);
        mScheduleViews[43] = findViewById(R.id.scheduleView44);
        mScheduleViews[44] = findViewById(R.id.scheduleView45);
        mScheduleViews[45] = findViewById(R.id.scheduleView46);
        mScheduleViews[46] = findViewById(R.id.scheduleView47);
        mScheduleViews[47] = findViewById(R.id.scheduleView48);

        // add click events for plug mac address (row)
        mPlug1MacAddressRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is prefilled with the stored address, which may be empty.
                openInputMACAddressAlert(1, mSettings.plug1MACAddress);
            }
        });
        mPlug2MacAddressRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openInputMACAddressAlert(2, mSettings.plug2MACAddress);
            }
        });

        // add click events for switches
        mPlug1MacAddressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Turning a plug on sends the stored address. Turning it off clears the address,
            // refreshes the plug rows and sends the cleared value, which updateMacAddress sends as
            // Constants.DEFAULT_MAC_ADDRESS.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.plug1IsOn = isChecked;
                    if (!isChecked) {
                        mSettings.plug1MACAddress = "";
                        reloadPlugSettings();
                    }
                    updateMacAddress(1, mSettings.plug1MACAddress);
                }
            }
        });
        mPlug2MacAddressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mDisableSwitchAutoAction) {
                    mSettings.plug2IsOn = isChecked;
                    if (!isChecked) {
                        mSettings.plug2MACAddress = "";
                        reloadPlugSettings();
                    }
                    updateMacAddress(2, mSettings.plug2MACAddress);
                }
            }
        });

        // Each handler captures its own final index and toggles that slot; a toggle changes only
        // mSettings.plug2Schedule and the cell colours.
        for (int i = 0; i < mScheduleViews.length; i++) {
            final int index = i;
            mScheduleViews[index].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // toggle schedule
                    mSettings.plug2Schedule[index] = !mSettings.plug2Schedule[index];
                    updateScheduleStatus();
                }
            });
        }

        // advertisement name
        View advertisementNameHeaderView = findViewById(R.id.advertisementNameHeaderView);
        View advertisementNameRow = findViewById(R.id.advertisementNameRow);

        // unit (gallon, liter)
        ImageButton unitButton = (ImageButton) findViewById(R.id.unitButton);
        mUnitGallonButtonImageView = (ImageView) findViewById(R.id.unitGallonButtonImageView);
        mUnitLiterButtonImageView = (ImageView) findViewById(R.id.unitLiterButtonImageView);

        // Switches between gallons and litres; ignored while loadSettings is running.
        unitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mDisableSwitchAutoAction) {
                    updateUnitToGallon(!mSettings.useGallon);
                }
            }
        });
        // advertisement name
        advertisementNameHeaderView.setVisibility(View.GONE);
        // The advertisement name rows are hidden on every start and get no handlers.
        advertisementNameRow.setVisibility(View.GONE);

        // up/download modes, auto update, reset all data
        View systemHeaderView = findViewById(R.id.systemHeaderView);
        View uploadModeRow = findViewById(R.id.uploadModeRow);
        View autoUpdateModeRow = findViewById(R.id.autoUpdateModeRow);
        View resetAllDataRow = findViewById(R.id.resetAllDataRow);
        // The system rows for upload mode, auto update and reset all data are hidden here and get
        // no handlers.
        systemHeaderView.setVisibility(View.GONE);
        uploadModeRow.setVisibility(View.GONE);
        autoUpdateModeRow.setVisibility(View.GONE);
        resetAllDataRow.setVisibility(View.GONE);

        // serial number, firmware version and app version
        mSerialNumberTextView = (TextView) findViewById(R.id.serialNumberTextView);
        mFirmwareVersionTextView = (TextView) findViewById(R.id.firmwareVersionTextView);
        mAppVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
        // Shows versionName with versionCode in brackets, such as 2.1 (15); if the package lookup
        // fails, the text view keeps its layout text.
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            mAppVersionTextView.setText(version + " (" + verCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
        }

        // add descriptions
        measureIntervalDescriptionTextView.setText(
                String.format("%s %d-%dh.", StringHelper.getSimpleString(mContext, R.string.LIMITED_TO_SET),
                        Constants.MIN_MEASURE_INTERVAL, Constants.MAX_MEASURE_INTERVAL));
        // Both descriptions read as the localized prefix followed by the bounds; bounds 1 and 24,
        // for example, give "... 1-24h.".
        retestIntervalDescriptionTextView.setText(
                String.format("%s %d-%dh.", StringHelper.getSimpleString(mContext, R.string.LIMITED_TO_SET),
                        Constants.MIN_RETEST_INTERVAL, Constants.MAX_RETEST_INTERVAL));
    }

    /**
     * Runs on each return to the screen. reloadView runs first, so rows that depend on a
     * capability are hidden before any device is known; the fetch below happens only while
     * mSettings is still null.
     */
    protected void onStart() {
        super.onStart();

        // load it from API
        reloadView();
        // Loaded once: coming back to this screen keeps the edits that are not saved yet.
        if (mSettings != null) {
            return;
        }
        // Success may run off the UI thread, so only plain fields are set here and all view work
        // is posted through runOnUiThread.
        APIManager.getDevice(MainActivity.sSelectedDeviceId, new APIManager.GetDeviceCallback() {
            public void success(Device device) {
                // save the device for later use
                mDevice = device;
                // Cached so loadSettings can show them; they replace the "--" placeholders.
                mFirmwareVersion = mDevice.firmwareVersion;
                mSerialNumber = mDevice.serialNumber;
                // mSettings is built only here, on a successful fetch. Without it the screen
                // closes (see fail).
                mSettings = new Settings(device);

                // use low reference value setting
                if (mDevice.isAllowSuperLowReferenceSettings)
                    mLowerReferenceValueRangeFrom = Constants.SUPER_LOWER_REFERENCE_VALUE_RANGE_FROM;

                // load gallon/liter setting for this app
                SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                // The unit preference is stored per app install under the key useGallon and
                // defaults to litres.
                mSettings.useGallon = prefs.getBoolean("useGallon", false);
                // retrieveDevice fills the views through loadSettings once the extended record
                // arrives or fails; reloadView then shows or hides rows by the device's capability
                // flags.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // load devices' settings
                        retrieveDevice();

                        // update views
                        reloadView();
                    }
                });
            }

            // Without device data the screen has nothing to edit, so the server error alert is
            // shown and the activity finishes.
            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertHelper.showServerErrorAlert(mContext);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Lifecycle events go to APIManager's debug log with the class name.
     */
    protected void onResume() {
        super.onResume();
        APIManager.addDebugLog("Activity", "" + getLocalClassName() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", "" + getLocalClassName() + " onPause");
    }

    /**
     * Builds local midnight of the picked day and passes it as whole seconds since the epoch;
     * monthOfYear is zero-based, as Calendar.MONTH expects, so it goes in unchanged.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // AM_PM set to AM with HOUR 0 gives hour 0 of the day, midnight; seconds and milliseconds
        // are cleared so the value is exactly that instant.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Dividing by 1000 truncates milliseconds to seconds; loadSettings multiplies the stored
        // reset time by 1000 before formatting it.
        resetHoseReplacementCounter(calendar.getTimeInMillis() / 1000);
    }

    /**
     * Fetches the extended device record, then refreshes the views through loadSettings whether
     * that fetch succeeds or fails; without a base device it refreshes straight away.
     */
    private void retrieveDevice() {
        if (mDevice != null) {
            // This overload of getDevice takes a GetAlkatronicDeviceV2Callback and reports the
            // extended record.
            APIManager.getDevice(mDevice.deviceId, new APIManager.GetAlkatronicDeviceV2Callback() {
                public void success(AlkatronicDeviceV2 alkatronicDevice) {
                    // load complete device details
                    mAlkatronicDevice = alkatronicDevice;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // update view
                            loadSettings();
                        }
                    });
                }

                // On failure mAlkatronicDevice keeps any earlier value, null on the first load, so
                // the hose counter views and kValue stay as that value leaves them.
                public void fail() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // update view
                            loadSettings();
                        }
                    });
                }
            });
        } else {
            // load settings from saved device object
            loadSettings();
        }
    }

    /**
     * time is in seconds. On success the extended record is fetched again so the counter and reset
     * date come back from the device; with no device loaded the call is skipped.
     */
    private void resetHoseReplacementCounter(long time) {
        if (mDevice != null) {
            APIManager.resetTestCounter(mDevice.deviceId, time, new APIManager.ResetTestCounterCallback() {
                public void success() {
                    // reload device details
                    runOnUiThread(new Runnable() {
                        public void run() {
                            retrieveDevice();
                        }
                    });
                }

                public void fail() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSaveErrorAlert();
                        }
                    });
                }
            });
        }
    }

    /**
     * Copies device values into mSettings and pushes mSettings into every view. The mode fields
     * are taken from mDevice, the record cached by the first fetch, so calling this again sets
     * those modes back to that record's values.
     */
    private void loadSettings() {
        // Must be raised before any setChecked call below and lowered at the end; otherwise each
        // switch change would send a request or open a dialog.
        mDisableSwitchAutoAction = true;

        // load action mode, correction method
        if (mDevice != null && mDevice.isUseRecordFormatV2) {
            // Only devices using record format V2 report modes, alerts, correction method and
            // retest duration; for others these mSettings fields keep their defaults.
            mSettings.actionModeIsOn = mDevice.isActionModeOn;
            mSettings.washOutModeIsOn = mDevice.isWashoutModeOn;
			mSettings.dosetronicModeIsOn = mDevice.isDosetronicModeOn;
			mSettings.fastModeIsOn = mDevice.isFastModeOn;
			mSettings.reagentAlert = mDevice.reagentAlert;
			mSettings.doseBufferAlert = mDevice.doseBufferAlert;
			mSettings.correctionMethod = mDevice.correctionMethod;
			mSettings.retestInterval = mDevice.retestDuration;

            // The send flag is false in the calls below, so loading the alert values only updates
            // text, switches and mSettings.
            mRefillBufferAlertSwitch.setChecked(mSettings.doseBufferAlert > 0);

            // update text
            updateRefillReagentAlert(mSettings.reagentAlert, false);
            updateRefillBufferAlert(mSettings.doseBufferAlert, false);

            // get correction method name
            updateCorrectionMethodText(mSettings.correctionMethod);
        }

        // load hose replacement counter details
        if (mAlkatronicDevice != null) {
            // kValue is read only from the extended record; if that fetch failed on the first load
            // it stays 0 and shows as N/A.
            mSettings.kValue = mAlkatronicDevice.settings.baselineCalibration;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The stored reset time is in seconds and is formatted as yyyy-MM-dd in the default
            // time zone; a value of 0 or less shows as --.
            String lastResetDateString = mAlkatronicDevice.lastResetTestCounterTime > 0 ? formatter.format(new Date(mAlkatronicDevice.lastResetTestCounterTime * 1000)) : "--";
            mHoseReplacementCounterResetDateTextView.setText(StringHelper.getString(mContext, R.string.SINCE_X, new String[]{lastResetDateString}));
            mHoseReplacementCounterCurrentValueTextView.setText(String.valueOf(mAlkatronicDevice.settings.currentTestCount));
            mHoseReplacementCounterMinValueTextView.setText("0");
            mHoseReplacementCounterMaxValueTextView.setText(String.valueOf(mAlkatronicDevice.settings.testCountLimit));
            // The bar shows currentTestCount against a range of 0 to testCountLimit, drawn in
            // Constants.COLOR_ORANGE.
            mHoseReplacementCounterProgressBar.setMax(mAlkatronicDevice.settings.testCountLimit);
            mHoseReplacementCounterProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(Constants.COLOR_ORANGE)));
            mHoseReplacementCounterProgressBar.setProgress(mAlkatronicDevice.settings.currentTestCount);
        }

        // load values
        updateAquariumVolumeValue(mSettings.aquariumVolume, false);
        // Each setter accepts the stored value only inside its range, and the reference values
        // only while lower stays below upper; a rejected value leaves that text view as it was.
        updateMeasureIntervalValue(mSettings.measureInterval, false);
        updateRetestIntervalValue(mSettings.retestInterval, false);
        updateLowerReferenceValue(mSettings.lowerReferenceValue, false);
        updateUpperReferenceValue(mSettings.upperReferenceValue, false);

        // load switches
        mActionModeSwitch.setChecked(mSettings.actionModeIsOn);
        mFastModeSwitch.setChecked(mSettings.fastModeIsOn);
        mWashOutModeSwitch.setChecked(mSettings.washOutModeIsOn);
        mDosetronicModeSwitch.setChecked(mSettings.dosetronicModeIsOn);
        // With the guard raised, updateKValue sets the calibration switches without firing
        // listeners. A factor of 94 shows 0.94 and the next line checks the calibration switch;
        // 100 or 0 leave it unchecked.
        updateKValue(mSettings.kValue);
        mBaselineCalibrationSwitch.setChecked(mSettings.kValue != 100 && mSettings.kValue != 0);

        // load plug settings
        reloadPlugSettings();

        // reload unit
        mUnitGallonButtonImageView.setAlpha(mSettings.useGallon ? 1.0f : 0.0f);
        // Only one unit icon is visible at a time: the selected one at full alpha, the other at 0.
        mUnitLiterButtonImageView.setAlpha(mSettings.useGallon ? 0.0f : 1.0f);

        mSerialNumberTextView.setText(mSerialNumber);
        mFirmwareVersionTextView.setText(mFirmwareVersion);

        // calculate the amount to display
        if( mSettings.useGallon )
            mAquariumVolumeForDisplay = Helper.getGallonFromLiter(mSettings.aquariumVolume);
        else
            mAquariumVolumeForDisplay = mSettings.aquariumVolume;
        // The volume is shown again after conversion, so in gallon mode the litre amount written
        // by the earlier call is replaced by the converted one.
        updateAquariumVolumeValue(mAquariumVolumeForDisplay, false);

        // The guard drops here; updateScheduleStatus only recolours cells and fires no listeners.
        mDisableSwitchAutoAction = false;
        updateScheduleStatus();
    }

    /**
     * Shows each plug's address, or DEFAULT_MAC_ADDRESS dimmed to 65% opacity when none is stored,
     * and syncs both plug switches with mSettings.
     */
    private void reloadPlugSettings() {
        // plug 1
        if (mSettings.plug1MACAddress.isEmpty()) {
            mPlug1MacAddressTextView.setText(Constants.DEFAULT_MAC_ADDRESS);
            mPlug1MacAddressTextView.setAlpha(0.65f);
        } else {
            mPlug1MacAddressTextView.setText(mSettings.plug1MACAddress);
            mPlug1MacAddressTextView.setAlpha(1);
        }
        // A plug switch is usable only when its address passes Helper.getValidMACAddress and
        // action mode is on.
        mPlug1MacAddressSwitch.setEnabled(Helper.getValidMACAddress(mSettings.plug1MACAddress) != null && mSettings.actionModeIsOn);
        mPlug1MacAddressSwitch.setChecked(mSettings.plug1IsOn);

        // plug 2
        if (mSettings.plug2MACAddress.isEmpty()) {
            mPlug2MacAddressTextView.setText(Constants.DEFAULT_MAC_ADDRESS);
            mPlug2MacAddressTextView.setAlpha(0.65f);
        } else {
            mPlug2MacAddressTextView.setText(mSettings.plug2MACAddress);
            mPlug2MacAddressTextView.setAlpha(1);
        }
        mPlug2MacAddressSwitch.setEnabled(Helper.getValidMACAddress(mSettings.plug2MACAddress) != null && mSettings.actionModeIsOn);
        mPlug2MacAddressSwitch.setChecked(mSettings.plug2IsOn);
    }

    /**
     * Orange marks an active slot, gray an inactive one.
     */
    private void updateScheduleStatus() {
        for (int i = 0; i < mSettings.plug2Schedule.length; i++) {
            mScheduleViews[i].setBackgroundColor(ContextCompat.getColor(mContext, mSettings.plug2Schedule[i] ? R.color.colorOrange : R.color.colorGray));
        }
    }

    /**
     * Sends the current action mode and reports the result in an alert; updateWashOutMode,
     * updateDosetronicMode and updateFastMode below follow the same pattern for their own flag. On
     * failure the switch and mSettings keep the new state.
     */
    private void updateActionMode() {
        APIManager.updateActionMode(MainActivity.sSelectedDeviceId, mSettings.actionModeIsOn, new APIManager.UpdateActionModeCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    private void updateWashOutMode() {
        APIManager.updateWashOutMode(MainActivity.sSelectedDeviceId, mSettings.washOutModeIsOn, new APIManager.UpdateWashOutModeCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    private void updateDosetronicMode() {
        APIManager.updateDosetronicMode(MainActivity.sSelectedDeviceId, mSettings.dosetronicModeIsOn, new APIManager.UpdateDosetronicModeCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * correctionMethod is final so the callback can read it. Code 1 (SDA) gets an extra SDA notice
     * after the saved message; 0 and 2 get the plain confirmation.
     */
    private void updateCorrectionMethod(final int correctionMethod) {
        APIManager.updateCorrectionMethod(MainActivity.sSelectedDeviceId, correctionMethod, new APIManager.UpdateCorrectionMethodCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Built on every success but used only when the stored code is 1.
                        String additionalMessage = StringHelper.getSimpleString(mContext, R.string.ALERT__SETTINGS_HAVE_BEEN_SAVED) + " " + StringHelper.getSimpleString(mContext, R.string.ALERT__SDA_ALERT);
                        showCompletedAlert(correctionMethod == 1 ? additionalMessage : null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    private void updateFastMode() {
        APIManager.updateFastMode(MainActivity.sSelectedDeviceId, mSettings.fastModeIsOn, new APIManager.UpdateFastModeCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * name is acid or buffer, as passed by the refill rows; volume has already been checked to be
     * positive.
     */
    private void refillSolution(String name, int volume) {
        APIManager.refillSolution(MainActivity.sSelectedDeviceId, name, volume, new APIManager.RefillSolutionCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * Used by both refill alerts; a volume of 0 is how an alert is sent as off.
     */
    private void updateRefillAlert(String name, int volume) {
        APIManager.updateRefillAlert(MainActivity.sSelectedDeviceId, name, volume, new APIManager.UpdateRefillAlertCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * type is the option index from showDKHAlertAlert, 0 to 3.
     */
    private void updateDKHAlertSettings(int type) {
        APIManager.updateDKHAlert(MainActivity.sSelectedDeviceId, type, new APIManager.UpdateDKHAlertCallback() {
            public void success() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * Writes one plug's address as a generic device setting under the key plug-1-mac-address or
     * plug-2-mac-address, chosen by index.
     */
    private void updateMacAddress(final int index, final String macAddress) {
		// A cleared address is sent as DEFAULT_MAC_ADDRESS.
		String address = (macAddress == "") ? Constants.DEFAULT_MAC_ADDRESS : macAddress;
        APIManager.applyDeviceSettings(MainActivity.sSelectedDeviceId, "alkatronic", "plug-" + index + "-mac-address", address, new APIManager.ApplyDeviceSettingsCallback() {
            // Success shows no alert, so the MAC dialog and plug switches give no confirmation
            // when the write works.
            public void success() {
            }

            public void fail() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showSaveErrorAlert();
                    }
                });
            }
        });
    }

    /**
     * Updates only the displayed amount and its unit label; mSettings.aquariumVolume is left alone
     * until save converts this value to litres.
     */
    private void updateAquariumVolumeValue(int aquariumVolume, boolean showAlert) {
        if (aquariumVolume >= 0 && aquariumVolume <= 10000000) {
            String unit = StringHelper.getSimpleString(mContext, mSettings.useGallon ? R.string.GALLON : R.string.LITRE);
            mAquariumVolumeForDisplay = aquariumVolume;
            if (mAquariumVolumeTextView != null)
                mAquariumVolumeTextView.setText(mAquariumVolumeForDisplay + " " + unit);
        } else {
            if (showAlert)
                showInvalidValueAlert();
        }
    }

    /**
     * Accepts the value only inside MIN_MEASURE_INTERVAL..MAX_MEASURE_INTERVAL, both inclusive; an
     * out-of-range value leaves mSettings untouched and raises an alert only when showAlert is
     * true.
     */
    private void updateMeasureIntervalValue(int measureInterval, boolean showAlert) {
        if (measureInterval >= Constants.MIN_MEASURE_INTERVAL && measureInterval <= Constants.MAX_MEASURE_INTERVAL) {
            mSettings.measureInterval = measureInterval;
            if (mMeasureIntervalTextView != null)
                mMeasureIntervalTextView.setText(mSettings.measureInterval + " h");
        } else {
            if (showAlert)
                showInvalidValueAlert();
        }
    }

    /**
     * Same rule as the measure interval, with the retest bounds.
     */
    private void updateRetestIntervalValue(int retestInterval, boolean showAlert) {
        if (retestInterval >= Constants.MIN_RETEST_INTERVAL && retestInterval <= Constants.MAX_RETEST_INTERVAL) {
            mSettings.retestInterval = retestInterval;
            if (mRetestIntervalTextView != null)
                mRetestIntervalTextView.setText(mSettings.retestInterval + " h");
        } else {
            if (showAlert)
                showInvalidValueAlert();
        }
    }

    /**
     * The value must lie inside mLowerReferenceValueRangeFrom..LOWER_REFERENCE_VALUE_RANGE_TO and
     * strictly below the upper value. With upper 800, a typed 8.5 reaches here as 850 and is
     * refused without an alert, because the dialog passes showAlert false.
     */
    private void updateLowerReferenceValue(int lowerReferenceValue, boolean showAlert) {
        if (lowerReferenceValue >= mLowerReferenceValueRangeFrom && lowerReferenceValue <= Constants.LOWER_REFERENCE_VALUE_RANGE_TO && lowerReferenceValue < mSettings.upperReferenceValue) {
            mSettings.lowerReferenceValue = lowerReferenceValue;
            // Hundredths are shown with one decimal: 820 becomes 8.2 dKH.
            if (mLowerReferenceValueTextView != null)
                mLowerReferenceValueTextView.setText(String.format("%.1f", mSettings.lowerReferenceValue / 100.0) + " dKH");
        } else {
            if (showAlert)
                showInvalidValueAlert();
        }
    }

    /**
     * Mirror of the lower check: inside the upper range and strictly above the lower value, so
     * these setters never store the two as equal.
     */
    private void updateUpperReferenceValue(int upperReferenceValue, boolean showAlert) {
        if (upperReferenceValue >= Constants.UPPER_REFERENCE_VALUE_RANGE_FROM && upperReferenceValue <= Constants.UPPER_REFERENCE_VALUE_RANGE_TO && upperReferenceValue > mSettings.lowerReferenceValue) {
            mSettings.upperReferenceValue = upperReferenceValue;
            if (mUpperReferenceValueTextView != null)
                mUpperReferenceValueTextView.setText(String.format("%.1f", mSettings.upperReferenceValue / 100.0) + " dKH");
        } else {
            if (showAlert)
                showInvalidValueAlert();
        }
    }

    /**
     * Stores the factor in hundredths and updates the label: 0 shows the N/A string, anything else
     * two decimals, so 94 shows 0.94. The factor reaches the device only through the save button.
     */
    private void updateKValue(int value) {
        mSettings.kValue = value;
        String kValueString = (mSettings.kValue == 0) ? StringHelper.getSimpleString(mContext, R.string.NA) : String.format("%.2f", mSettings.kValue / 100.0);
        // 100 is the neutral factor, so the switches move to the disabled-calibration state;
        // inside loadSettings the guard keeps this from firing listeners.
        if( mSettings.kValue == 100 ) {
            mBaselineCalibrationSwitch.setChecked(false);
            mDisableBaselineCalibrationSwitch.setChecked(true);
        }
        mBaselineCalibrationTextView.setText(kValueString);
    }

    /**
     * Updates text, switch and mSettings together; send is false when loading device values and
     * true when the user changes the alert. 250 shows "250 ml", 0 shows Off.
     */
    private void updateRefillReagentAlert(int value, boolean send) {
        String stringValue = value > 0 ? value + " ml" : StringHelper.getSimpleString(mContext, R.string.OFF);
        mRefillReagentAlertTextView.setText(stringValue);
        // Outside loadSettings this fires the switch listener when the state changes: a change to
        // off makes a second call with 0 and send true, and a change to on opens the volume
        // dialog.
        mRefillReagentAlertSwitch.setChecked(value > 0);
        mSettings.reagentAlert = value;
        if (send) {
            updateRefillAlert("acid", value);
        }
    }

    /**
     * Same as the reagent alert, for the buffer bottle and sent under the name buffer.
     */
    private void updateRefillBufferAlert(int value, boolean send) {
        String stringValue = value > 0 ? value + " ml" : StringHelper.getSimpleString(mContext, R.string.OFF);
        mRefillBufferAlertTextView.setText(stringValue);
        mRefillBufferAlertSwitch.setChecked(value > 0);
        mSettings.doseBufferAlert = value;
        if (send) {
            updateRefillAlert("buffer", value);
        }
    }

    /**
     * Maps 0 to 3 to a label and sends the value; any other value leaves the label empty but is
     * still sent.
     */
    private void updateDKHAlert(int value) {
        int stringId = 0;
        switch (value) {
            case 0:
                stringId = R.string.OFF;
                break;
            case 1:
                stringId = R.string.DKH_HIGH_ONLY;
                break;
            case 2:
                stringId = R.string.DKH_LOW_ONLY;
                break;
            case 3:
                stringId = R.string.DKH_HIGH_AND_LOW;
                break;
        }
        // Resource ids are positive, so 0 means no case matched.
        String stringValue = stringId > 0 ? StringHelper.getSimpleString(mContext, stringId) : "";
        mDKHAlertTextView.setText(stringValue);
        updateDKHAlertSettings(value);
    }

    /**
     * Label only, nothing is sent: 0 Off, 1 SDA, 2 ODA, and any other value, such as the initial
     * -1, an empty label.
     */
    private void updateCorrectionMethodText(int value) {
        String stringValue = "";
        switch (value) {
            case 0:
                stringValue = StringHelper.getSimpleString(mContext, R.string.OFF);
                break;
            case 1:
                stringValue = "SDA";
                break;
            case 2:
                stringValue = "ODA";
                break;
        }
        mCorrectionMethodTextView.setText(stringValue);
    }

    /**
     * Converts the displayed volume between units and stores the choice in app preferences; asking
     * for the unit already shown does nothing.
     */
    private void updateUnitToGallon(boolean gallon) {
        if (gallon != mSettings.useGallon) {
            if( gallon )
                mAquariumVolumeForDisplay = Helper.getGallonFromLiter(mAquariumVolumeForDisplay);
            else
                mAquariumVolumeForDisplay = Helper.getLiterFromGallon(mAquariumVolumeForDisplay);
            mSettings.useGallon = gallon;
            updateAquariumVolumeValue(mAquariumVolumeForDisplay, false);
            mUnitGallonButtonImageView.setAlpha(gallon ? 1.0f : 0.0f);
            mUnitLiterButtonImageView.setAlpha(gallon ? 0.0f : 1.0f);

            // save this preferences, this is for this app only and not for the device
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // apply() writes the preference in the background; onStart reads it back on the next
            // load.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("useGallon", mSettings.useGallon);
            editor.apply();
        }
    }

    /**
     * Sets each capability row's visibility from the device flags. With no device yet, the rows
     * listed in the else branch are hidden; rows not named there keep whatever visibility they
     * had.
     */
    private void reloadView() {
        if (mDevice != null) {
            mFastModeRow.setVisibility(mDevice.isAllowDosetronicSettings ? View.VISIBLE : View.GONE);
            mBaselineCalibrationRow.setVisibility(mDevice.isAllowKBNCSettings ? View.VISIBLE : View.GONE);
            mDisableBaselineCalibrationRow.setVisibility(mDevice.isAllowKBNCSettings ? View.VISIBLE : View.GONE);
            mBaselineCalibrationDescriptionRow.setVisibility(mDevice.isAllowKBNCSettings ? View.VISIBLE : View.GONE);
            mDosetronicHeaderView.setVisibility(mDevice.isAllowDosetronicSettings ? View.VISIBLE : View.GONE);
            mDosetronicModeRow.setVisibility(mDevice.isAllowDosetronicSettings ? View.VISIBLE : View.GONE);
            mCorrectionMethodView.setVisibility(mDevice.isAllowSdaOdaSettings ? View.VISIBLE : View.GONE);
            mCorrectionMethodExplanationView.setVisibility(mDevice.isAllowSdaOdaSettings ? View.VISIBLE : View.GONE);
            mRefillBottleHeaderView.setVisibility(mDevice.isAllowMtestPhtestRefillSettings ? View.VISIBLE : View.GONE);
            mRefillReagentBottleRow.setVisibility(mDevice.isAllowMtestPhtestRefillSettings ? View.VISIBLE : View.GONE);
            mRefillBufferBottleRow.setVisibility(mDevice.isAllowMtestPhtestRefillSettings ? View.VISIBLE : View.GONE);
            mRetestIntervalHeaderView.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mRetestIntervalRow.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mRetestIntervalFooterView.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mRefillReagentAlertSwitch.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mRefillBufferAlertSwitch.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mCorrectionMethodTextView.setVisibility(mDevice.isUseRecordFormatV2 ? View.VISIBLE : View.GONE);
            mPlugMacAddressHeaderView.setVisibility(mDevice.isAllowPlugSettings ? View.VISIBLE : View.GONE);
            mPlug1MacAddressRow.setVisibility(mDevice.isAllowPlugSettings ? View.VISIBLE : View.GONE);
            mPlug1MacAddressSwitchRow.setVisibility(mDevice.isAllowPlugSettings ? View.VISIBLE : View.GONE);
            mPlug2MacAddressRow.setVisibility(mDevice.isAllowPlugSettings ? View.VISIBLE : View.GONE);
            mPlug2MacAddressSwitchRow.setVisibility(mDevice.isAllowPlugSettings ? View.VISIBLE : View.GONE);
        } else {
            mFastModeRow.setVisibility(View.GONE);
            mBaselineCalibrationRow.setVisibility(View.GONE);
            mDisableBaselineCalibrationRow.setVisibility(View.GONE);
            mBaselineCalibrationDescriptionRow.setVisibility(View.GONE);
            mDosetronicHeaderView.setVisibility(View.GONE);
            mDosetronicModeRow.setVisibility(View.GONE);
            mCorrectionMethodView.setVisibility(View.GONE);
            mCorrectionMethodExplanationView.setVisibility(View.GONE);
            mPlugMacAddressHeaderView.setVisibility(View.GONE);
            mPlug1MacAddressRow.setVisibility(View.GONE);
            mPlug1MacAddressSwitchRow.setVisibility(View.GONE);
            mPlug2MacAddressRow.setVisibility(View.GONE);
            mPlug2MacAddressSwitchRow.setVisibility(View.GONE);
        }
    }

    /*
        ( open different alerts )
     */

    private void openInputMACAddressAlert(final int plugIndex, String orginalValue) {
        // Asks for one plug's MAC address. The typed text is upper-cased and must pass
        // Helper.getValidMACAddress; it is stored as typed, and the save button later replaces it
        // with the helper's returned form.
        String title = null;
        String message = StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.MAC_ADDRESS});
        AlertHelper.showSingleFieldAlert(mContext, title, message, null, InputType.TYPE_CLASS_TEXT, false, null, orginalValue, new AlertHelper.SingleFieldAlertListener() {
            public void handler(String value) {
                value = value.toUpperCase();
                if (Helper.getValidMACAddress(value) == null) {
                    showInvalidValueAlert();
                } else {
                    // The address is sent straight away only while that plug's switch is on;
                    // otherwise it is stored and shown, and turning the switch on later sends it.
                    switch (plugIndex) {
                        case 1:
                            mSettings.plug1MACAddress = value.toUpperCase();
                            if( mSettings.plug1IsOn )
                                updateMacAddress(plugIndex, value);
                            break;
                        case 2:
                            mSettings.plug2MACAddress = value.toUpperCase();
                            if( mSettings.plug2IsOn )
                                updateMacAddress(plugIndex, value);
                            break;
                    }
                    reloadPlugSettings();
                }
            }
        });
    }

    /**
     * Numeric dialog for the fields named by name. A min and max of 0 together skip the range
     * check; otherwise the value is compared in hundredths when limitToOneDecimalPlace is set,
     * else as a whole number. The matching setter then gets the value with showAlert false, so its
     * own rejections stay silent.
     */
    private void openInputAlert(final String name, final boolean limitToOneDecimalPlace, final int minValue, final int maxValue, String additionalMessage) {
        String message = StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUES);
        // For bounds 600 and 1200 the prompt ends with "(..., 6.0 - 12.0):", showing the
        // hundredths as dKH.
        if (limitToOneDecimalPlace)
            message = String.format("%s (%s, %.1f - %.1f):", message, StringHelper.getSimpleString(mContext, R.string.ALERT__1_DECIMAL_PLACE), minValue / 100.0, maxValue / 100.0);
        if (additionalMessage != null)
            message += "\n" + additionalMessage;
        // Only the one-decimal fields get a decimal keyboard; the others take whole numbers.
        int inputType = (limitToOneDecimalPlace) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;
        AlertHelper.showSingleFieldAlert(mContext, null, message, inputType, null, new AlertHelper.SingleFieldAlertListener() {
            public void handler(String value) {
                try {
                    // 8.25 has two decimal places and is refused before any range check.
                    if (limitToOneDecimalPlace && Helper.getDecimalPlaces(value) > 1) {
                        showInvalidValueAlert();
                    } else if (minValue != 0 && maxValue != 0 && ((limitToOneDecimalPlace && (Helper.getMultipliedInteger(value, 100) < minValue || Helper.getMultipliedInteger(value, 100) > maxValue)) || (!limitToOneDecimalPlace && (Helper.getMultipliedInteger(value, 1) < minValue || Helper.getMultipliedInteger(value, 1) > maxValue)))) {
                        showInvalidValueAlert();
                    } else {
                        // Both scalings are computed for every field; each branch below uses the
                        // one its setter expects, whole units or hundredths.
                        int intValue = Helper.getMultipliedInteger(value, 1);
                        int intHundredValue = Helper.getMultipliedInteger(value, 100);
                        // Names are matched case-insensitively; an unknown name does nothing.
                        if (name.equalsIgnoreCase("aquariumVolume")) {
                            updateAquariumVolumeValue(intValue, false);
                        } else if (name.equalsIgnoreCase("measureInterval")) {
                            // make sure the value falls into range
                            intValue = Math.max(Math.min(intValue, Constants.MAX_MEASURE_INTERVAL), Constants.MIN_MEASURE_INTERVAL);
                            updateMeasureIntervalValue(intValue, false);
                        } else if (name.equalsIgnoreCase("retestInterval")) {
                            // make sure the value falls into range
                            intValue = Math.max(Math.min(intValue, Constants.MAX_RETEST_INTERVAL), Constants.MIN_RETEST_INTERVAL);
                            updateRetestIntervalValue(intValue, false);
                        } else if (name.equalsIgnoreCase("lowerReferenceValue")) {
                            updateLowerReferenceValue(intHundredValue, false);
                        } else if (name.equalsIgnoreCase("upperReferenceValue")) {
                            updateUpperReferenceValue(intHundredValue, false);
                        } else if (name.equalsIgnoreCase("refillReagentAlert")) {
                            updateRefillReagentAlert(intValue, true);
                        } else if (name.equalsIgnoreCase("refillBufferAlert")) {
                            updateRefillBufferAlert(intValue, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    showInvalidValueAlert();
                }
            }
        });
    }

    /**
     * Asks for a reference dKH reading and the device's own reading, each with up to two decimals,
     * and stores their ratio as the factor in hundredths.
     */
    private void openKValueInputAlert() {
        final String referenceDKHText = StringHelper.getSimpleString(mContext, R.string.REFERENCE_DKH);
        final String alkatronicDKHText = StringHelper.getSimpleString(mContext, R.string.ALKATRONIC_DKH);
        String message = StringHelper.getString(mContext, R.string.X_X_MUST_BE_FROM_X_TO_X, new String[]{referenceDKHText, alkatronicDKHText, "0.8", "1.2"});
        message = String.format("%s (%s):\n%s", StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_VALUES), StringHelper.getSimpleString(mContext, R.string.ALERT__2_DECIMAL_PLACES), message);

        final AlertHelper.Field[] fields = {
                new AlertHelper.Field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, referenceDKHText, null),
                new AlertHelper.Field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, alkatronicDKHText, null),
        };
        AlertHelper.showMultipleFieldsAlert(mContext, null, message, null, fields, new AlertHelper.MultipleFieldsAlertListener() {
            public void handler(String[] values) {
                try {
                    // If the dialog returns a different number of values, nothing happens.
                    if (values.length == fields.length) {
                        String referenceDKHString = values[0];
                        String alkatronicDKHString = values[1];
                        if (Helper.getDecimalPlaces(referenceDKHString) > 2 || Helper.getDecimalPlaces(alkatronicDKHString) > 2) {
                            showInvalidValueAlert();
                        } else {
                            // Both readings are scaled to hundredths and divided as doubles:
                            // reference 8.00 and device 8.50 give 800 / 850 * 100 = 94.1, rounded
                            // to 94 and shown as 0.94.
                            int kValue = (int) Math.round((double) Helper.getMultipliedInteger(referenceDKHString, 100) / (double) Helper.getMultipliedInteger(alkatronicDKHString, 100) * 100);
                            // Factors outside MIN_K_VALUE..MAX_K_VALUE are refused and the stored
                            // factor is kept.
                            if (kValue < Constants.MIN_K_VALUE || kValue > Constants.MAX_K_VALUE) {
                                // if there was no calibration before, turn the disable switch back off
                                if( mSettings.kValue == 0 )
                                    mDisableBaselineCalibrationSwitch.setChecked(false);
                                showInvalidValueAlert();
                            } else {
                                updateKValue(kValue);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    showInvalidValueAlert();
                }
            }
        });
    }

    /**
     * Opens the picker on today's date, with this activity as its listener.
     */
    private void openDatePickerAlert() {
        final java.util.Calendar c = java.util.Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this, this,
                c.get(java.util.Calendar.YEAR),
                c.get(java.util.Calendar.MONTH),
                c.get(java.util.Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * name is acid or buffer and goes to refillSolution unchanged.
     */
    private void openRefillBottleAlert(final String name) {
        String message = StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.REFILL_VOLUME});
        AlertHelper.showSingleFieldAlert(mContext, null, message, InputType.TYPE_CLASS_NUMBER, null, new AlertHelper.SingleFieldAlertListener() {
            public void handler(String value) {
                try {
                    // Empty or non-numeric input is refused as invalid, and zero or negative volumes
                    // are ignored without a message.
                    int volume = Integer.parseInt(value);
                    if (volume > 0)
                        refillSolution(name, volume);
                } catch (NumberFormatException e) {
                    showInvalidValueAlert();
                }
            }
        });
    }

    /**
     * The option order must match the cases in updateDKHAlert, since the chosen index becomes the
     * alert type.
     */
    private void showDKHAlertAlert() {
        String[] options = new String[4];
        options[0] = StringHelper.getSimpleString(mContext, R.string.OFF);
        options[1] = StringHelper.getSimpleString(mContext, R.string.DKH_HIGH_ONLY);
        options[2] = StringHelper.getSimpleString(mContext, R.string.DKH_LOW_ONLY);
        options[3] = StringHelper.getSimpleString(mContext, R.string.DKH_HIGH_AND_LOW);

        String title = StringHelper.getSimpleString(mContext, R.string.DKH_ALERT);
        String message = null;
        AlertHelper.showMultipleOptionsAlert(mContext, title, options, message, new AlertHelper.MultipleOptionsAlertListener() {
            public void handler(int index) {
                updateDKHAlert(index);
            }
        });
    }

    /**
     * The list shows ODA before SDA while the stored codes are 1 for SDA and 2 for ODA, so the
     * handler swaps indices 1 and 2; index 0 stays Off.
     */
    private void showCorrectionMethodAlert() {
        String[] options = new String[3];
        options[0] = StringHelper.getSimpleString(mContext, R.string.OFF);
        options[1] = StringHelper.getSimpleString(mContext, R.string.OVERALL_DOSING_ADJUSTMENT) + " (ODA)";
        options[2] = StringHelper.getSimpleString(mContext, R.string.SELECTIVE_DOSING_ADJUSTMENT) + " (SDA)";

        String title = StringHelper.getSimpleString(mContext, R.string.CORRECTION_METHOD);
        String message = null;
        AlertHelper.showMultipleOptionsAlert(mContext, title, options, message, new AlertHelper.MultipleOptionsAlertListener() {
            public void handler(int index) {
                // map options to correction method: 0 for off, 1 for SDA, 2 for ODA
                switch (index) {
                    case 0:
                        mSettings.correctionMethod = 0;
                        break;
                    case 1:
                        mSettings.correctionMethod = 2;
                        break;
                    case 2:
                        mSettings.correctionMethod = 1;
                        break;
                }
                updateCorrectionMethod(mSettings.correctionMethod);
                updateCorrectionMethodText(mSettings.correctionMethod);
            }
        });
    }

    /**
     * Shows a Completed alert with the caller's message, or the default saved-changes text when it
     * is null.
     */
    private void showCompletedAlert(String additionalMessage) {
        String title = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        String message = additionalMessage != null ? additionalMessage : StringHelper.getSimpleString(mContext, R.string.THE_CHANGES_HAVE_BEEN_SAVED);
        AlertHelper.showSingleButtonAlert(mContext, title, message, null, null);
    }

    /**
     * Shared failure alert for every save and update request on this screen.
     */
    private void showSaveErrorAlert() {
        AlertHelper.showErrorAlert(mContext, R.string.ERR__UNABLE_TO_SAVE_THE_SETTINGS);
    }

    /**
     * Shared by every input path for rejected values.
     */
    private void showInvalidValueAlert() {
        AlertHelper.showErrorAlert(mContext, R.string.ERR__ENTER_A_VALID_VALUE);
    }

    /**
     * Shows the error text with the rejected addresses, already joined by the save handler, on the
     * next line.
     */
    private void showInvalidMACAddressAlert(String macAddresses) {
        String message = StringHelper.getSimpleString(mContext, R.string.ERR__INVALID_MAC_ADDRESS) + "\n" + macAddresses;
        AlertHelper.showErrorAlert(mContext, message);
    }

    // general
    ImageView mUnitGallonButtonImageView;
    /**
     * View references, package-private and assigned in onCreate; handlers and loaders use them
     * after that.
     */
    ImageView mUnitLiterButtonImageView;

    // versions
    TextView mSerialNumberTextView;
    TextView mFirmwareVersionTextView;
    TextView mAppVersionTextView;

    // mode header and rows
    RelativeLayout mDosetronicHeaderView;
    RelativeLayout mDosetronicModeRow;
    Switch mDosetronicModeSwitch;
    /**
     * The interval, volume and reference setters check these for null before writing text.
     */
    TextView mAquariumVolumeTextView;
    TextView mMeasureIntervalTextView;
    RelativeLayout mRetestIntervalHeaderView;
    RelativeLayout mRetestIntervalRow;
    RelativeLayout mRetestIntervalFooterView;
    TextView mRetestIntervalTextView;
    TextView mLowerReferenceValueTextView;
    TextView mUpperReferenceValueTextView;
    Switch mActionModeSwitch;
    RelativeLayout mFastModeRow;
    Switch mFastModeSwitch;
    Switch mWashOutModeSwitch;
    RelativeLayout mBaselineCalibrationRow;
    RelativeLayout mDisableBaselineCalibrationRow;
    RelativeLayout mBaselineCalibrationDescriptionRow;
    TextView mBaselineCalibrationTextView;
    Switch mBaselineCalibrationSwitch;
    Switch mDisableBaselineCalibrationSwitch;

    // refill bottle header and rows
    View mRefillBottleHeaderView;
    View mRefillReagentBottleRow;
    View mRefillBufferBottleRow;

    // hose replacement counter header and rows
    View mHoseReplacementCounterHeaderView;
    View mHoseReplacementCounterRow;
    TextView mHoseReplacementCounterResetDateTextView;
    TextView mHoseReplacementCounterCurrentValueTextView;
    ProgressBar mHoseReplacementCounterProgressBar;
    TextView mHoseReplacementCounterMinValueTextView;
    TextView mHoseReplacementCounterMaxValueTextView;
    View mResetHoseReplacementCounterRow;

    /**
     * Alert row views; reloadView shows the two alert switches for devices using record format V2
     * and hides them otherwise once a device is loaded.
     */
    TextView mRefillReagentAlertTextView;
    Switch mRefillReagentAlertSwitch;
    TextView mRefillBufferAlertTextView;
    Switch mRefillBufferAlertSwitch;
    TextView mDKHAlertTextView;

    TextView mCorrectionMethodTextView;
    RelativeLayout mCorrectionMethodView;
    RelativeLayout mCorrectionMethodExplanationView;

    // plug mac address header and rows
    RelativeLayout mPlugMacAddressHeaderView;
    RelativeLayout mPlug1MacAddressRow;
    TextView mPlug1MacAddressTextView;
    RelativeLayout mPlug1MacAddressSwitchRow;
    Switch mPlug1MacAddressSwitch;
    RelativeLayout mPlug2MacAddressRow;
    TextView mPlug2MacAddressTextView;
    RelativeLayout mPlug2MacAddressSwitchRow;
    Switch mPlug2MacAddressSwitch;

    // plug schedule
    View mScheduleRow;
    /**
     * Schedule cells indexed in step with Settings.plug2Schedule.
     */
    private View[] mScheduleViews;
}
