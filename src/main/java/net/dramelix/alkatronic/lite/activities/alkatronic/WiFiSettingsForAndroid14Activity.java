/*
 * Collects an access point name and password and writes them to the Bluetooth device whose serial
 * is selected in MainActivity, together with the time zone, the date and time, a time sync and a
 * fixed web domain. The save button works out how many commands each step needs and the total. It
 * then starts advertising and shows a progress dialog. The listener registered in onStart sends
 * the steps whose counts remain each time a connection is reported. Each acknowledgement lowers
 * its step's count and raises the percentage. The apply-settings acknowledgement finishes the flow
 * with the completed alert and a disconnect. The counters are shared between click handlers and
 * these callbacks, and the listener is cleared in onDestroy.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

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
import net.dramelix.alkatronic.lite.ble.Alkatronic;

public class WiFiSettingsForAndroid14Activity extends Activity {
    /**
     * Tag used for this screen's debug log entries.
     */
    private final static String TAG = "WiFiSettingsForAndroid14Activity";

    /**
     * The activity itself, kept for building dialogs, alerts and localized strings from inside the
     * anonymous callbacks.
     */
    private Context mContext;
    private ProgressDialog mProgressDialog;

    EditText mAPNameEditText;
    EditText mAPPasswordEditText;

    TextView mPasswordSettingTextView;
    /**
     * Whether the password field currently shows its text; it starts hidden.
     */
    private boolean mIsShowPassword = false;

    // data transfer
    private int updateTimeZoneCommandCount = 0;
    /**
     * Remaining command counts per step: the save button sets them, acknowledgements in
     * didSendCommand lower them, and didConnectAlkatronic reads them to choose what to send next.
     */
    private int updateDateTimeCommandCount = 0;
    private int syncTimeCommandCount = 0;
    private int updateDomainCommandCount = 0;
    private int updateAPNameCommandCount = 0;
    private int updateAPPasswordCommandCount = 0;
    private int applyAPSettingsCommandCount = 0;

    /**
     * Command id of the last acknowledgement that was not 0xFE, so a 0xFE acknowledgement can be
     * credited to that command.
     */
    private int lastSyncCommandId = 0;
    /**
     * Total commands expected for the current save and how many have been acknowledged; their
     * ratio is the percentage in the progress dialog.
     */
    private int syncCommandCount = 0;
    private int syncedCommandCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String apNameString = mAPNameEditText.getText().toString();
                String apPasswrodString = mAPPasswordEditText.getText().toString();

                // The three time steps take one command each, and the apply step takes one.
                // Getting the domain, name and password across can take several commands each, as
                // reported by getCommandCount.
                updateTimeZoneCommandCount = 1;
                updateDateTimeCommandCount = 1;
                syncTimeCommandCount = 1;
                updateDomainCommandCount = Alkatronic.getCommandCount(Constants.WEB_DOMAIN_FOR_PI);
                updateAPNameCommandCount = Alkatronic.getCommandCount(apNameString);
                updateAPPasswordCommandCount = Alkatronic.getCommandCount(apPasswrodString);
                applyAPSettingsCommandCount = 1;

                // Both totals start again at each save, so the percentage counts this save only.
                syncCommandCount = 0;
                syncedCommandCount = 0;
                // Example: if the domain needs 2 commands and the name and password need 1 each,
                // the total is 1+1+1+2+1+1+1 = 8.
                syncCommandCount += updateTimeZoneCommandCount;
                syncCommandCount += updateDateTimeCommandCount;
                syncCommandCount += syncTimeCommandCount;
                syncCommandCount += updateDomainCommandCount;
                syncCommandCount += updateAPNameCommandCount;
                syncCommandCount +=updateAPPasswordCommandCount;
                syncCommandCount +=applyAPSettingsCommandCount;

                Alkatronic alkatronic = Alkatronic.getInstance();
                alkatronic.isCustomizeSendCommand = true;
                // Advertising uses the selected serial number, and the outcome arrives through the
                // listener that onStart registers on the same shared instance.
                alkatronic.startAdvertising(MainActivity.sSelectedSerialNumber);
                // The dialog stays up, updated with percentages, until showCompletedAlert hides
                // it.
                showProgressDialog(StringHelper.getSimpleString(mContext, R.string.ALERT__LOOKING_FOR) + " " + MainActivity.sSelectedSerialNumber + "...");
            }
        });

        // These fields are assigned after the save listener is attached, which is fine because
        // they are only read when the button is clicked.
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
        // Applies the initial hidden state to both the label and the input type.
        updatePasswordSetting(mIsShowPassword);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Alkatronic.getInstance().setListener(new Alkatronic.AlkatronicListener() {
            @Override
            public void didConnectAlkatronic() {
                APIManager.addDebugLog(TAG, "didConnectAlkatronic");

                // The three one-command time steps may go out together while fewer than 3 have
                // been sent. Each string step and the apply step is sent only if nothing else was
                // sent in this callback. Trace: with every count set, time zone makes the count 1,
                // date/time makes it 2, sync makes it 3, and the domain test (count == 0) then
                // fails.
                int sentCommandCount = 0;
                if (updateTimeZoneCommandCount > 0) {
                    sentCommandCount += updateTimeZoneCommandCount;
                    Alkatronic.getInstance().setTimeZone();
                }
                if (sentCommandCount < 3 && updateDateTimeCommandCount > 0) {
                    sentCommandCount += updateDateTimeCommandCount;
                    Alkatronic.getInstance().setDateTime();
                }
                if (sentCommandCount < 3 && syncTimeCommandCount > 0) {
                    sentCommandCount += syncTimeCommandCount;
                    Alkatronic.getInstance().syncTime();
                }
                if (sentCommandCount == 0 && updateDomainCommandCount > 0) {
                    // The count is recomputed just before sending, replacing any value left by
                    // earlier acknowledgements.
                    updateDomainCommandCount = Alkatronic.getCommandCount(Constants.WEB_DOMAIN_FOR_PI);
                    sentCommandCount += updateDomainCommandCount;
                    Alkatronic.getInstance().setDomain(Constants.WEB_DOMAIN_FOR_PI);
                }
                if (sentCommandCount == 0 && updateAPNameCommandCount > 0) {
                    // The field is read again at connection time, so what is sent is the current
                    // text, not necessarily the text counted when save was pressed.
                    String apNameString = mAPNameEditText.getText().toString();
                    updateAPNameCommandCount = Alkatronic.getCommandCount(apNameString);
                    sentCommandCount += updateAPNameCommandCount;
                    Alkatronic.getInstance().setAPName(apNameString);
                }
                if (sentCommandCount == 0 && updateAPPasswordCommandCount > 0) {
                    String apPasswrodString = mAPPasswordEditText.getText().toString();
                    updateAPPasswordCommandCount = Alkatronic.getCommandCount(apPasswrodString);
                    sentCommandCount += updateAPPasswordCommandCount;
                    Alkatronic.getInstance().setAPPassword(apPasswrodString);
                }
                // The apply step goes out only when every earlier step's count is zero or below.
                if (sentCommandCount == 0 && applyAPSettingsCommandCount > 0) {
                    Alkatronic.getInstance().applyAPSettings();
                }
            }

            @Override
            public void didSendAllCommand() {
            }

            @Override
            public void didDisconnectAlkatronic() {
                APIManager.addDebugLog(TAG, "didDisconnectAlkatronic");
                // Reset so that a 0xFE acknowledgement after reconnecting falls back to 0 instead
                // of the previous connection's command.
                lastSyncCommandId = 0;
            }

            @Override
            public void didSendCommand(int commandId) {
                APIManager.addDebugLog(TAG, "didSendCommand: " + commandId);

                // The apply case never sets this flag, so its acknowledgement does not update the
                // percentage; the completed alert takes over instead.
                boolean isCommandExecuted = false;
                // 0xFE refers to the previously sent command
                if (commandId == 0xFE) {
                    commandId = lastSyncCommandId;
                } else {
                    lastSyncCommandId = commandId;
                }

                // Each recognised id lowers its own step count by one and adds one to the synced
                // total.
                switch (commandId) {
                    case Alkatronic.CMD_SET_TIME_ZONE:
                        updateTimeZoneCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_SET_DATE_TIME:
                        updateDateTimeCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_SYNC_TIME:
                        syncTimeCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_SET_DOMAIN:
                        updateDomainCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_SET_AP_NAME:
                        updateAPNameCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_SET_AP_PASSWORD:
                        updateAPPasswordCommandCount--;
                        syncedCommandCount++;
                        isCommandExecuted = true;
                        break;
                    case Alkatronic.CMD_APPLY_AP_SETTINGS:
                        applyAPSettingsCommandCount--;
                        syncedCommandCount++;

                        // The device is added to the account only with a non-empty session
                        // token; either way the completed alert closes the dialog, and the
                        // connection is torn down below.
                        if (!APIManager.sessionToken.isEmpty()) {
                            // Add Alkatronic to user account
                            APIManager.addDevice(MainActivity.sSelectedSerialNumber);
                        }

                        // Show completed alert
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCompletedAlert();
                            }
                        });

                        // The disconnect and instance teardown come after the alert has been
                        // queued on the UI thread.
                        Alkatronic.getInstance().disconnect();
                        Alkatronic.destroyInstance();
                        break;
                }

                if (isCommandExecuted) {
                    // Example: 3 of 8 acknowledged gives floor(37.5) = 37%.
                    int percent = (int)Math.floor((double)syncedCommandCount / (double)syncCommandCount * 100.0);
                    final String messageString = StringHelper.getSimpleString(mContext, R.string.ALERT__SAVING_SETTINGS) + "... (" + percent + "%)";
                    // Acknowledgements arrive on the Bluetooth thread, and the dialog may be gone.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.setMessage(messageString);
                            }
                        }
                    });
                }
            }
        });

        // Only the negative results -4 to -1 show an alert. Any other result shows nothing, and
        // the screen waits for the user to save.
        int prepareResult = Alkatronic.getInstance().prepare(mContext);
        switch (prepareResult) {
            case -4:
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__TURN_ON_BLUETOOTH));
                break;
            case -3: {
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-3)");
            }
            break;
            case -2: {
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-2)");
            }
            break;
            case -1: {
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__NOT_SUPPORT_BLUETOOTH_ADVERTISING_MODE));
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so Bluetooth callbacks no longer reach this destroyed activity.
        Alkatronic.getInstance().setListener(null);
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
     * The label names the opposite action, so it reads Hide while the text is visible. The input
     * type switches between visible and masked password text.
     */
    private void updatePasswordSetting(boolean isShowPassword) {
        mIsShowPassword = isShowPassword;
        if (isShowPassword) {
            mPasswordSettingTextView.setText(R.string.HIDE_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPasswordSettingTextView.setText(R.string.SHOW_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    private void showCompletedAlert() {
        hideProgressDialog();

        String titleString = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        String messageString = StringHelper.getSimpleString(mContext, R.string.THE_CHANGES_HAVE_BEEN_SAVED);

        String apNameString = mAPNameEditText.getText().toString();
        String apPasswordString = mAPPasswordEditText.getText().toString();
        // The reboot hint is added only when both the name and the password are non-empty.
        if (!apNameString.isEmpty() && !apPasswordString.isEmpty()) {
            messageString = StringHelper.getString(mContext, R.string.X_REBOOT_X_TO_TAKE_EFFECT, new String[] {messageString, "Alkatronic"});
        }
        // Closing the alert finishes this activity.
        AlertHelper.showSingleButtonAlert(mContext, titleString, messageString, null, new AlertHelper.SingleButtonAlertListener() {
            @Override
            public void handler() {
                finish();
            }
        });
    }

    private void showErrorAlert(String errorString) {
        AlertHelper.showErrorAlert(mContext, errorString);
    }

    /**
     * Posted to the UI thread because callers include Bluetooth callbacks. An existing dialog is
     * cancelled and then shown again with the new message. A new one is made non-cancelable so the
     * user cannot dismiss it mid-transfer.
     */
    private void showProgressDialog(final String messageString) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setCancelable(false);
                } else {
                    mProgressDialog.cancel();
                }

                mProgressDialog.setMessage(messageString);
                mProgressDialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    // Setting the field to null makes later percentage updates skip the dialog and
                    // makes the next showProgressDialog create a fresh one.
                    mProgressDialog = null;
                }
            }
        });
    }
}
