/*
 * Collects a Wi-Fi access point name and password and hands them to the Alkatronic Bluetooth
 * singleton, which sends them to the device in MainActivity.sSelectedSerialNumber after
 * startAdvertising. onStart installs the listener and calls prepare, whose negative codes become
 * error alerts; the save button fills the singleton's fields, starts advertising and shows a
 * progress dialog. When the singleton reports that all commands were sent, the listener registers
 * the device if a session exists, replaces the progress dialog with a completed alert and
 * disconnects. onDestroy clears the listener so the singleton stops calling into this screen.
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
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.ble.Alkatronic;

public class WiFiSettingsActivity extends Activity {
    private Context mContext;
    EditText mAPNameEditText;
    EditText mAPPasswordEditText;
    /**
     * Current visibility of the password field; the password row flips it and
     * updatePasswordSetting applies it.
     */
    private boolean mIsShowPassword = false;
    TextView mPasswordSettingTextView;
    /**
     * Null when no dialog is open; showProgressDialog creates it lazily and hideProgressDialog
     * resets it to null.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alkatronic alkatronic = Alkatronic.getInstance();
                // Both update flags and the credentials are set on the singleton before
                // startAdvertising is called, and the name and password are read from the fields
                // at the moment of the tap.
                alkatronic.isUpdateWiFiSettings = true;
                alkatronic.isUpdateSystemSettings = true;
                alkatronic.apName = mAPNameEditText.getText().toString();
                alkatronic.apPassword = mAPPasswordEditText.getText().toString();
                alkatronic.startAdvertising(MainActivity.sSelectedSerialNumber);
                // The dialog cannot be cancelled and is closed only by showCompletedAlert. If
                // sending never finishes, it stays open.
                showProgressDialog(StringHelper.getSimpleString(mContext, R.string.ALERT__SAVING_SETTINGS) + "...");
            }
        });
        // The fields are looked up after the save listener is attached; this works because the
        // listener reads them only when clicked, which happens after onCreate has assigned them.
        mAPNameEditText = (EditText) findViewById(R.id.apNameEditText);
        mAPPasswordEditText = (EditText) findViewById(R.id.apPasswordEditText);
        View passwordSettingRow = findViewById(R.id.passwordSettingRow);
        mPasswordSettingTextView = (TextView) findViewById(R.id.passwordSettingTextView);
        passwordSettingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePasswordSetting(!mIsShowPassword);
            }
        });
        // Applies the starting state, so the field begins masked and the row reads SHOW_PASSWORD.
        updatePasswordSetting(mIsShowPassword);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The listener is installed again each time the screen starts; only didSendAllCommand does
        // any work.
        Alkatronic.getInstance().setListener(new Alkatronic.AlkatronicListener() {
            @Override
            public void didConnectAlkatronic() {

            }

            @Override
            public void didDisconnectAlkatronic() {

            }

            @Override
            public void didSendCommand(int command) {

            }

            @Override
            public void didSendAllCommand() {
                // The device is added to the account only when logged in. Either way, the
                // settings were saved and the Bluetooth connection is closed.
                if(!APIManager.sessionToken.isEmpty()){
                    APIManager.addDevice(MainActivity.sSelectedSerialNumber);
                }
                // The alert is posted to the UI thread, while disconnect runs directly on the
                // callback's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCompletedAlert();
                    }
                });
                Alkatronic.getInstance().disconnect();
            }
        });
        // prepare runs on every start, after the listener is set; any code other than -1 to -4
        // shows no alert.
        int setupCode = Alkatronic.getInstance().prepare(mContext);
        switch (setupCode){
            case -1:
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__NOT_SUPPORT_BLUETOOTH_ADVERTISING_MODE));
                break;
            case -2:
                // -2 and -3 share one message and differ only in the code appended in brackets.
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-2)");
                break;
            case -3:
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__BLUETOOTH_ERROR) + " (-3)");
                break;
            case -4:
                showErrorAlert(StringHelper.getSimpleString(mContext, R.string.ERR__TURN_ON_BLUETOOTH));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the singleton's listener, so a later didSendAllCommand no longer reaches this
        // destroyed activity.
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
     * Stores the flag and switches both the row text and the input type: VISIBLE_PASSWORD shows
     * the characters and PASSWORD masks them.
     */
    private void updatePasswordSetting(boolean isShow){
        mIsShowPassword = isShow;
        if(isShow){
            mPasswordSettingTextView.setText(R.string.HIDE_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPasswordSettingTextView.setText(R.string.SHOW_PASSWORD);
            mAPPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
    private void showCompletedAlert(){
        hideProgressDialog();
        String title = StringHelper.getSimpleString(mContext, R.string.COMPLETED);
        String message = StringHelper.getSimpleString(mContext, R.string.THE_CHANGES_HAVE_BEEN_SAVED);
        // The fields are read again here when the alert is built, not taken from the values that
        // were sent.
        final String apNameText = mAPNameEditText.getText().toString();
        final String apPasswordText = mAPPasswordEditText.getText().toString();
        // The reboot note is added only when both fields are non-empty; for example, a name with
        // an empty password shows just THE_CHANGES_HAVE_BEEN_SAVED.
        if(!apNameText.isEmpty() && !apPasswordText.isEmpty()){
            message = StringHelper.getString(mContext, R.string.X_REBOOT_X_TO_TAKE_EFFECT, new String[]{message, "Alkatronic"});
        }
        AlertHelper.showSingleButtonAlert(mContext, title, message, null, null);
    }
    private void showErrorAlert(String message){
        AlertHelper.showErrorAlert(mContext, message);
    }
    private void showProgressDialog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call builds a non-cancellable dialog; a later call cancels the open
                // one and shows it again with the new message.
                if(mProgressDialog == null){
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setCancelable(false);
                } else {
                    mProgressDialog.cancel();
                }
                mProgressDialog.setMessage(message);
                mProgressDialog.show();
            }
        });
    }
    private void hideProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting the field to null makes the next showProgressDialog build a new dialog;
                // with no dialog open, this does nothing.
                if(mProgressDialog != null){
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            }
        });
    }
}
