/*
 * Collects an access point name and password and hands them to the shared Dosetronic instance,
 * which is told to update WiFi and system settings and then starts advertising to the selected
 * serial number. onStart registers a listener and calls prepare, turning the four known negative
 * result codes into error alerts; onDestroy clears the listener. When the device reports that all
 * commands were sent, the device is added to the account if a session token exists, a completion
 * alert replaces the progress dialog, and the device is disconnected. The progress dialog is shown
 * and hidden through runOnUiThread.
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
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.ble.Dosetronic;

public class DosetronicWiFiSettingsActivity extends Activity
{
    private Context mContext;

    EditText mAPNameEditText;
    EditText mAPPasswordEditText;
    TextView mPasswordSettingTextView;
    /**
     * Starts false, so the password field is masked when onCreate applies it through
     * updatePasswordSetting.
     */
    private boolean mIsShowPassword = false;

    /**
     * Null whenever no dialog is shown; showProgressDialog reuses a live one, and
     * hideProgressDialog sets it back to null.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosetronic_wifi_settings);

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        Button saveButton = findViewById(R.id.saveButton);
        // The listener reads the edit text fields only when pressed; they are looked up further
        // down in onCreate, before any click can arrive.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dosetronic dosetronic = Dosetronic.getInstance();

                // The flags and the two strings are stored on the shared instance before
                // startAdvertising is called, so they are already in place when it runs.
                dosetronic.isUpdateWiFiSettings = true;
                dosetronic.isUpdateSystemSettings = true;

                dosetronic.apName = mAPNameEditText.getText().toString();
                dosetronic.apPassword = mAPPasswordEditText.getText().toString();

                dosetronic.startAdvertising(MainActivity.sSelectedSerialNumber);

                // The dialog cannot be cancelled by the user and stays up until showCompletedAlert
                // hides it from didSendAllCommand.
                showProgressDialog(StringHelper.getSimpleString(mContext, R.string.ALERT__SAVING_SETTINGS) + "...");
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
        // A fresh listener replaces any earlier one on each onStart; of its callbacks, only
        // didSendAllCommand does anything here.
        dosetronic.setListener(new Dosetronic.DosetronicListener() {
            @Override
            public void didConnectDosetronic() {

            }

            @Override
            public void didDisconnectDosetronic() {

            }

            @Override
            public void didSendAllCommand() {
                // Without a session token the device is not added to the account; the completion
                // alert appears either way, and the device is disconnected below.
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

                // disconnect runs right after the alert is posted, so it may happen before the
                // alert is on screen.
                Dosetronic.getInstance().disconnect();
            }

            @Override
            public void didSendCommand(int commandId) {

            }
        });

        // Only -1 to -4 produce an alert; -2 and -3 share one message and differ only in the code
        // appended, for example "(-3)". Any other value, including 0, shows nothing.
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
     * The label names the opposite action: while the password is visible it offers to hide it.
     * Each tap on the row flips the state, for example false to true turns the field readable and
     * the label to hide.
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
     * The fields are read at completion time rather than at save time. The reboot wording is used
     * only when both are non-empty; a name with an empty password gives the plain saved message.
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
     * An existing dialog is cancelled and shown again with the new message instead of creating a
     * second one.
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
     * Setting the field to null makes the next showProgressDialog build a new dialog.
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
