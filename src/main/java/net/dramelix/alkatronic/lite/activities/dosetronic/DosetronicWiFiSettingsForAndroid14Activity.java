/*
 * Lets the app drive the WiFi setup itself, one command group at a time. Save counts the commands
 * each setting needs and sets isCustomizeSendCommand, then starts advertising to the selected
 * serial number. On every connection, didConnectDosetronic sends whichever groups are still
 * pending. didSendCommand decrements the matching counter for each acknowledgement and shows a
 * percentage in the progress dialog. The apply-settings acknowledgement finishes the flow: it adds
 * the device to the account when a session token exists, shows the completion alert, disconnects
 * and destroys the singleton. The click handler and the listener callbacks share the counter
 * fields.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.ble.Dosetronic;

public class DosetronicWiFiSettingsForAndroid14Activity extends Activity
{
    private static final String TAG = "DosetronicWiFiSettingsForAndroid14Activity";

    private Context mContext;

    EditText mAPNameEditText;
    EditText mAPPasswordEditText;
    TextView mPasswordSettingTextView;
    /**
     * Starts false, so onCreate applies the masked password input type first.
     */
    private boolean mIsShowPassword = false;

    /**
     * Null when no dialog is shown. The listener checks it before changing the message because
     * hideProgressDialog may already have cleared it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Each counter holds the commands of one setting still awaiting acknowledgement. A value above
     * zero marks that setting as pending for didConnectDosetronic, and didSendCommand lowers it by
     * one per acknowledgement.
     */
    private int updateTimeZoneCommandCount = 0;
    private int updateDateTimeCommandCount = 0;
    private int updateDomainCommandCount = 0;
    private int updateAPNameCommandCount = 0;
    private int updateAPPasswordCommandCount = 0;
    private int applyAPSettingsCommandCount = 0;
    /**
     * Holds the id of the last real command acknowledged, so that an id of 254 can be credited to
     * it; didDisconnectDosetronic resets it to 0.
     */
    private int lastSyncCommandId = 0;

    /**
     * syncCommandCount is the total expected for the current save, and syncedCommandCount is how
     * many have been acknowledged; their ratio gives the percentage.
     */
    private int syncCommandCount = 0;
    private int syncedCommandCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosetronic_wifi_settings);

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String apName = mAPNameEditText.getText().toString();
                String apPassword = mAPPasswordEditText.getText().toString();

                // update timezone command
                updateTimeZoneCommandCount = 1;

                // update datetime command
                updateDateTimeCommandCount = 1;

                // update domain command
                // Long strings may need more than one command, so the count comes from
                // Dosetronic.getCommandCount rather than being fixed at 1.
                updateDomainCommandCount = Dosetronic.getCommandCount(Constants.WEB_DOMAIN_FOR_PI);

                // update ap name command
                updateAPNameCommandCount = Dosetronic.getCommandCount(apName);

                // update ap password command
                updateAPPasswordCommandCount = Dosetronic.getCommandCount(apPassword);

                // apply ap setting command
                applyAPSettingsCommandCount = 1;

                // Both totals start again at each press, so the percentage counts this save only.
                syncCommandCount = 0;
                syncedCommandCount = 0;
                // If getCommandCount returned 2 for the domain and 1 each for the name and
                // password, the total would be 1 + 1 + 2 + 1 + 1 + 1 = 7.
                syncCommandCount += updateTimeZoneCommandCount;
                syncCommandCount += updateDateTimeCommandCount;
                syncCommandCount += updateDomainCommandCount;
                syncCommandCount += updateAPNameCommandCount;
                syncCommandCount += updateAPPasswordCommandCount;
                syncCommandCount += applyAPSettingsCommandCount;

                Dosetronic dosetronic = Dosetronic.getInstance();

                // Unlike the other settings screen, no update flags or AP strings are stored on
                // the singleton. The strings are read from the fields when each command is sent.
                dosetronic.isCustomizeSendCommand = true;

                dosetronic.startAdvertising(MainActivity.sSelectedSerialNumber);

                // The dialog first says the app is looking for the device. The first acknowledged
                // setting command replaces this with the saving text and a percentage.
                showProgressDialog(StringHelper.getSimpleString(mContext, R.string.ALERT__LOOKING_FOR) + " " + MainActivity.sSelectedSerialNumber + "...");
            }
        });

        mAPNameEditText = findViewById(R.id.apNameEditText);
        mAPPasswordEditText = findViewById(R.id.apPasswordEditText);

        View passwordSettingRow = findViewById(R.id.passwordSettingRow);
        mPasswordSettingTextView = findViewById(R.id.passwordSettingTextView);
        passwordSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePasswordSetting(!mIsShowPassword);
            }
        });
        updatePasswordSetting(mIsShowPassword);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Dosetronic dosetronic = Dosetronic.getInstance();
        dosetronic.setListener(new Dosetronic.DosetronicListener() {
            @Override
            public void didConnectDosetronic() {
                APIManager.addDebugLog(TAG, "didConnectDosetronic");

                // Counts the commands queued on this connection. Time zone and date/time can both
                // go out because 1 < 3. Each later group is sent only if nothing else was, so at
                // most one string setting goes per connection. Groups whose counters are still
                // above zero are sent again on the next connection.
                int executedCommandCount = 0;

                if(updateTimeZoneCommandCount > 0)
                {
                    executedCommandCount += updateTimeZoneCommandCount;

                    Dosetronic.getInstance().setTimeZone();
                }

                if(executedCommandCount < 3 && updateDateTimeCommandCount > 0)
                {
                    executedCommandCount += updateDateTimeCommandCount;

                    Dosetronic.getInstance().setDateTime();
                }

                // The remaining commands are only sent when nothing else was sent on this connection
                if(executedCommandCount == 0 && updateDomainCommandCount > 0)
                {
                    // The count is worked out again from the string actually sent. For the AP name
                    // and password, that is the field text at this moment.
                    updateDomainCommandCount = Dosetronic.getCommandCount(Constants.WEB_DOMAIN_FOR_PI);

                    executedCommandCount += updateDomainCommandCount;

                    Dosetronic.getInstance().setDomain(Constants.WEB_DOMAIN_FOR_PI);
                }

                if(executedCommandCount == 0 && updateAPNameCommandCount > 0)
                {
                    String apName = mAPNameEditText.getText().toString();
                    updateAPNameCommandCount = Dosetronic.getCommandCount(apName);

                    executedCommandCount += updateAPNameCommandCount;

                    Dosetronic.getInstance().setAPName(apName);
                }

                if(executedCommandCount == 0 && updateAPPasswordCommandCount > 0)
                {
                    String apPassword = mAPPasswordEditText.getText().toString();
                    updateAPPasswordCommandCount = Dosetronic.getCommandCount(apPassword);

                    executedCommandCount += updateAPPasswordCommandCount;

                    Dosetronic.getInstance().setAPPassword(apPassword);
                }

                // This is reached only when every earlier counter is zero or below. Nothing
                // follows it, so its count is not added.
                if(executedCommandCount == 0 && applyAPSettingsCommandCount > 0)
                {
                    Dosetronic.getInstance().applyAPSettings();
                }
            }

            @Override
            public void didDisconnectDosetronic() {
                APIManager.addDebugLog(TAG, "didDisconnectDosetronic");

                // After a reconnect, a leading 254 then maps to 0 instead of a command from the
                // previous connection.
                lastSyncCommandId = 0;
            }

            @Override
            public void didSendCommand(int commandId) {
                APIManager.addDebugLog(TAG, "didSendCommand: " + commandId);

                // Only the five setting commands set this, so the percentage is not refreshed for
                // apply-settings; showCompletedAlert hides the dialog then anyway.
                boolean isCommandIdExisted = false;

                // 254 refers back to the last sent command
                if(commandId == 254)
                    commandId = lastSyncCommandId;
                else
                    lastSyncCommandId = commandId;

                // Each acknowledgement takes one off its counter. A domain needing 2 commands goes
                // 2 → 1 → 0, and at 0 didConnectDosetronic stops sending it.
                switch(commandId)
                {
                    case Dosetronic.CMD_SET_TIME_ZONE: {

                        updateTimeZoneCommandCount--;

                        ++syncedCommandCount;

                        isCommandIdExisted = true;

                        break;
                    }
                    case Dosetronic.CMD_SET_DATE_TIME: {

                        updateDateTimeCommandCount--;

                        ++syncedCommandCount;

                        isCommandIdExisted = true;

                        break;
                    }
                    case Dosetronic.CMD_SET_DOMAIN: {

                        updateDomainCommandCount--;

                        ++syncedCommandCount;

                        isCommandIdExisted = true;

                        break;
                    }
                    case Dosetronic.CMD_SET_AP_NAME: {

                        updateAPNameCommandCount--;

                        ++syncedCommandCount;

                        isCommandIdExisted = true;

                        break;
                    }
                    case Dosetronic.CMD_SET_AP_PASSWORD: {

                        updateAPPasswordCommandCount--;

                        ++syncedCommandCount;

                        isCommandIdExisted = true;

                        break;
                    }
                    case Dosetronic.CMD_APPLY_AP_SETTINGS: {
                        applyAPSettingsCommandCount--;

                        ++syncedCommandCount;

                        if(!APIManager.sessionToken.isEmpty())
                        {
                            APIManager.addDosetronicDevice(MainActivity.sSelectedSerialNumber);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCompletedAlert();
                            }
                        });

                        // After disconnecting, destroyInstance discards the singleton this
                        // listener was registered on.
                        Dosetronic.getInstance().disconnect();

                        Dosetronic.destroyInstance();

                        break;
                    }
                    default:
                        break;
                }

                if(isCommandIdExisted) {
                    double dSyncedCommandCount = syncedCommandCount;
                    double dTotalCommandCount = syncCommandCount;

                    // Doubles avoid integer division, which would give 0 until the very end. For
                    // example, 3 of 7 gives 42.857, floored to 42.
                    int percentage = (int) Math.floor((dSyncedCommandCount / dTotalCommandCount) * 100);

                    String percentageString = " (" + percentage + "%)";

                    final String progressDialogMsg = StringHelper.getSimpleString(mContext, R.string.ALERT__SAVING_SETTINGS) + "..." + percentageString;
                    // The callback thread is not the UI thread, and the dialog may be cleared.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(mProgressDialog != null)
                                mProgressDialog.setMessage(progressDialogMsg);
                        }
                    });
                }
            }

            // Takes the same completion path as the apply-settings acknowledgement, but without
            // destroyInstance.
            @Override
            public void didSendAllCommand() {
                if(!APIManager.sessionToken.isEmpty())
                {
                    APIManager.addDosetronicDevice(MainActivity.sSelectedSerialNumber);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCompletedAlert();
                    }
                });

                Dosetronic.getInstance().disconnect();
            }
        });

        // Only -1 to -4 produce an alert; any other result, including 0, shows nothing.
        int resultCode = dosetronic.prepare(mContext);
        switch(resultCode)
        {
            case -1:{
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__NOT_SUPPORT_BLUETOOTH_ADVERTISING_MODE));
                break;
            }
            case -2:{
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-2)");
                break;
            }
            case -3:{
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-3)");
                break;
            }
            case -4:{
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__TURN_ON_BLUETOOTH));
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the listener so callbacks after the activity is gone no longer reach its fields
        // and dialog.
        Dosetronic.getInstance().setListener(null);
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
     * The label names the opposite action, and each tap on the row flips the state between masked
     * and visible input types.
     */
    private void updatePasswordSetting(boolean isShow)
    {
        mIsShowPassword = isShow;

        if(isShow) {
            mPasswordSettingTextView.setText(R.string.HIDE_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPasswordSettingTextView.setText(R.string.SHOW_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Fields are read when the alert is built. Only a non-empty name and a non-empty password
     * together add the reboot wording; otherwise the plain saved message is used.
     */
    private void showCompletedAlert()
    {
        hideProgressDialog();

        String completedString = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        String changeHasBeenSavedString = StringHelper.getSimpleString(mContext, R.string.THE_CHANGES_HAVE_BEEN_SAVED);

        String apName = mAPNameEditText.getText().toString();
        String apPassword = mAPPasswordEditText.getText().toString();

        String messageString = changeHasBeenSavedString;

        if(!apName.isEmpty() && !apPassword.isEmpty())
            messageString = StringHelper.getString(mContext, R.string.X_REBOOT_X_TO_TAKE_EFFECT, new String[] { changeHasBeenSavedString, "Dosetronic" });

        AlertHelper.showSingleButtonAlert(mContext, completedString, messageString, null, null);
    }

    private void showErrorAlert(String message)
    {
        AlertHelper.showErrorAlert(mContext, message);
    }

    /**
     * A live dialog is cancelled and reshown with the new message, and it cannot be cancelled by
     * the user.
     */
    private void showProgressDialog(final String message)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if(mProgressDialog == null) {

                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setCancelable(false);
                }
                else
                    mProgressDialog.cancel();

                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Nulling the field after cancel makes the listener's message update skip, and the next
     * showProgressDialog creates a new dialog.
     */
    private void hideProgressDialog()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if(mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            }
        });
    }
}
