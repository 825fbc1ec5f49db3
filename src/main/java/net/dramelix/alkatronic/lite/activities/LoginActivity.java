/*
 * Logs a user in through APIManager and fills a list of the account's devices, each Alkatronic or
 * Dosetronic wrapped in a GeneralDevice row. A successful login triggers reloadDevices, and
 * onResume repeats that reload whenever APIManager.sessionToken is non-empty, so the list is
 * refreshed each time the screen returns to the front. APIManager invokes its callbacks on its own
 * background thread, so every callback that touches views, alerts or mDevices hops to the UI
 * thread with runOnUiThread first. Adding a device chains two dialogs, serial number then device
 * kind, and then opens the matching Wi-Fi settings screen; nothing is added to the account from
 * here.
 */
package net.dramelix.alkatronic.lite.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.adapters.DeviceAdapter;
import net.dramelix.alkatronic.lite.activities.alkatronic.WiFiSettingsActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.WiFiSettingsForAndroid14Activity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicWiFiSettingsActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicWiFiSettingsForAndroid14Activity;
import net.dramelix.alkatronic.lite.models.Device;
import net.dramelix.alkatronic.lite.models.DosetronicDevice;
import net.dramelix.alkatronic.lite.models.GeneralDevice;
import net.dramelix.alkatronic.lite.models.LoginResponse;

/**
 * Logs in to the cloud service and lists the account's devices. Picking one stores it as
 * MainActivity's selection and returns RESULT_OK; back returns RESULT_OK with "isQuitApp" true.
 */
public class LoginActivity extends Activity {
    private Context mContext;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private ListView mListView;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Backing list of the ListView, shared with mDeviceAdapter; it is changed only inside
     * UI-thread runnables, each followed by notifyDataSetChanged, so the adapter never sees it
     * half-filled.
     */
    private final ArrayList<GeneralDevice> mDevices = new ArrayList<>();

    //----------------------------------------------------------------------------------------------
    // Activity lifecycles
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Kept as a field so the anonymous listeners and callbacks below can show alerts and start
        // activities with this activity as their Context.
        mContext = this;

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button addDeviceButton = (Button) findViewById(R.id.addDeviceButton);
        mListView = (ListView) findViewById(R.id.listView);

        // The adapter holds mDevices by reference, so refilling it and notifying redraws the list.
        mDeviceAdapter = new DeviceAdapter(mContext, mDevices);
        mListView.setAdapter(mDeviceAdapter);

        //------------------------------------------------------------------------------------------
        // Handle touch event for loginButton
        //------------------------------------------------------------------------------------------
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.login();
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for a device row
        //------------------------------------------------------------------------------------------
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes mDevices directly because the adapter draws that same list,
                // so row n is always mDevices.get(n).
                LoginActivity.this.selectDevice(mDevices.get(position));
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for addDeviceButton
        //------------------------------------------------------------------------------------------
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.showSerialNumberAlert();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is sent until a login response has enabled remote logging, so these calls are
        // silent before the first login.
        APIManager.addDebugLog("Activity", getLocalClassName() + " onResume");

        // With a session the list is (re)loaded, e.g. after a device was added from the Wi-Fi
        // settings screen.
        if (!APIManager.sessionToken.isEmpty()) {
            this.reloadDevices();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onPause");
    }

    @Override
    public void onBackPressed() {
        // Leaving the login screen without a choice quits the app.
        Intent intent = new Intent();
        intent.putExtra("isQuitApp", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    /**
     * An empty email or password is refused here without a request.
     */
    private void login() {
        // The email is trimmed, but the password is sent exactly as typed, since spaces may be
        // part of it.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();

        if (email.isEmpty()) {
            AlertHelper.showErrorAlert(mContext, StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.EMAIL}));
            return;
        }

        if (password.isEmpty()) {
            AlertHelper.showErrorAlert(mContext, StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.PASSWORD}));
            return;
        }

        // Login's success sets APIManager.sessionToken before calling back, and request reads the
        // token when it builds the body, so the getDevices request queued from success already
        // carries the new session.
        APIManager.login(email, password, new APIManager.LoginCallback() {
            @Override
            public void success(LoginResponse loginResponse) {
                // Called on APIManager's thread, which is fine here: reloadDevices only queues a
                // request, and its own callbacks post to the UI thread.
                LoginActivity.this.reloadDevices();
            }

            @Override
            public void fail(final String message) {
                // The callback runs on APIManager's background thread, and alerts must be shown
                // from the UI thread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a message from the service it could not be reached.
                        if (message == null) {
                            AlertHelper.showServerErrorAlert(mContext);
                        } else {
                            AlertHelper.showErrorAlert(mContext, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the account's Alkatronics first, then its Dosetronics.
     */
    private void reloadDevices() {
        APIManager.getDevices(new APIManager.GetDevicesCallback() {
            @Override
            public void success(final ArrayList<Device> alkatronicDevices, final ArrayList<DosetronicDevice> dosetronicDevices) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first keeps repeated reloads, such as login followed by
                        // onResume, from duplicating rows. With 2 Alkatronics and 1 Dosetronic,
                        // positions 0 and 1 are Alkatronics and position 2 is the Dosetronic.
                        mDevices.clear();

                        for (int i = 0; i < alkatronicDevices.size(); i++) {
                            mDevices.add(new GeneralDevice(alkatronicDevices.get(i)));
                        }

                        for (int i = 0; i < dosetronicDevices.size(); i++) {
                            mDevices.add(new GeneralDevice(dosetronicDevices.get(i)));
                        }

                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void fail() {
                // Reached on a network error, a refusal or unparsable data; mDevices is left
                // untouched, so the list keeps whatever it last showed.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertHelper.showServerErrorAlert(mContext);
                    }
                });
            }
        });
    }

    /**
     * Stores the picked device as MainActivity's selection and returns to it.
     */
    private void selectDevice(GeneralDevice generalDevice) {
        // A non-null device marks an Alkatronic row; any other row is read as a Dosetronic. Each
        // branch writes only the fields of its own kind and leaves the other kind's selection
        // fields as they were.
        if (generalDevice.device != null) {
            Device device = generalDevice.device;
            MainActivity.sSelectedDeviceId = device.deviceId;
            MainActivity.sSelectedDeviceType = Constants.DEVICE_TYPE_ALKATRONIC;
            MainActivity.sSelectedSerialNumber = device.serialNumber;
            MainActivity.sAlkatronicDevice = device;
            // Only the Alkatronic branch copies the reference values, taken from the Device as
            // listed at load time.
            MainActivity.sSelectedDeviceLowerReferenceValue = device.lowerReferenceValue;
            MainActivity.sSelectedDeviceUpperReferenceValue = device.upperReferenceValue;
        } else {
            DosetronicDevice dosetronicDevice = generalDevice.dosetronicDevice;
            MainActivity.sSelectedDosetronicDeviceId = dosetronicDevice.dosetronicDeviceId;
            MainActivity.sSelectedDeviceType = Constants.DEVICE_TYPE_DOSETRONIC;
            MainActivity.sSelectedSerialNumber = dosetronicDevice.serialNumber;
            MainActivity.sDosetronicDevice = dosetronicDevice;
        }

        // An explicit false tells the caller a device was chosen, unlike the true sent by
        // onBackPressed.
        Intent intent = new Intent();
        intent.putExtra("isQuitApp", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Add device, step 1: the serial number.
     */
    private void showSerialNumberAlert() {
        String title = StringHelper.getSimpleString(mContext, R.string.ADD_DEVICE);
        String message = StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.SERIAL_NUMBER});
        String hint = StringHelper.getSimpleString(mContext, R.string.SERIAL_NUMBER);

        AlertHelper.showSingleFieldAlert(mContext, title, message, InputType.TYPE_CLASS_TEXT, hint, new AlertHelper.SingleFieldAlertListener() {
            @Override
            public void handler(String value) {
                // A value of only spaces trims to empty and shows the error alert instead of
                // moving on to step 2.
                String serialNumber = value.trim();

                if (serialNumber.isEmpty()) {
                    AlertHelper.showErrorAlert(mContext, StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.SERIAL_NUMBER}));
                } else {
                    LoginActivity.this.showDeviceTypeAlert(serialNumber);
                }
            }
        });
    }

    /**
     * Add device, step 2: the device kind, which decides the Wi-Fi settings screen (the Android 14
     * one from API 34 on). That screen reads the serial number from MainActivity.
     */
    private void showDeviceTypeAlert(final String serialNumber) {
        String title = StringHelper.getSimpleString(mContext, R.string.ALERT__WHICH_DEVICE_IS_IT);
        String[] options = new String[]{
                StringHelper.getSimpleString(mContext, R.string.ALKATRONIC),
                StringHelper.getSimpleString(mContext, R.string.DOSETRONIC)
        };

        AlertHelper.showMultipleOptionsAlert(mContext, title, options, null, new AlertHelper.MultipleOptionsAlertListener() {
            @Override
            public void handler(int index) {
                boolean isAndroid14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
                Class<?> activityClass;

                // Index 0 matches the first option, Alkatronic; any other index opens a Dosetronic
                // screen.
                if (index == 0) {
                    activityClass = isAndroid14 ? WiFiSettingsForAndroid14Activity.class : WiFiSettingsActivity.class;
                } else {
                    activityClass = isAndroid14 ? DosetronicWiFiSettingsForAndroid14Activity.class : DosetronicWiFiSettingsActivity.class;
                }

                // Set before the screen is started so the value is already in place when that
                // screen reads it. It overwrites the serial number of the current selection.
                MainActivity.sSelectedSerialNumber = serialNumber;
                Intent intent = new Intent(mContext, activityClass);
                mContext.startActivity(intent);
            }
        });
    }
}
