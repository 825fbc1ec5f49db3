/*
 * Tests adding an Alkatronic or Dosetronic device from the login screen's add-device action and
 * sending Wi-Fi settings from the screen chosen by the SDK level. Each test gets a fresh cloud and
 * reset app state from setUp, and tearDown stops the cloud. addDevice opens the Wi-Fi screen
 * through openWiFiScreen, saves the settings, then runs the DeviceStandIn until four things hold:
 * the settings are applied, the device has disconnected, its presence in the cloud account matches
 * the login flag, and the completed alert is showing. It then checks the received commands, the
 * connection count, the number of add calls and that exactly one completed alert was shown.
 */
package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.dramelix.alkatronic.lite.AppTestSupport.clickDialogButton;
import static net.dramelix.alkatronic.lite.AppTestSupport.clickDialogItem;
import static net.dramelix.alkatronic.lite.AppTestSupport.cloud;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogField;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogTitle;
import static net.dramelix.alkatronic.lite.AppTestSupport.latestToast;
import static net.dramelix.alkatronic.lite.AppTestSupport.openNext;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.alkatronic.WiFiSettingsActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.WiFiSettingsForAndroid14Activity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicWiFiSettingsActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicWiFiSettingsForAndroid14Activity;
import net.dramelix.alkatronic.lite.ble.Alkatronic;
import net.dramelix.alkatronic.lite.ble.Dosetronic;
import net.dramelix.alkatronic.lite.standin.DeviceStandIn;

/**
 * Add a device from the login screen; the Wi-Fi settings go over Bluetooth to the device
 * stand-in, then the device is in the account of the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobTest {

    /**
     * These values are also the index of the option clicked in the kind dialog, and they pick the
     * cloud method and device list to check.
     */
    private static final int ALKATRONIC = 0;
    private static final int DOSETRONIC = 1;

    @Before
    public void setUp() {
        AppTestSupport.startCloud();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    /**
     * Each kind and screen runs with and without a login; SDK 33 is below UPSIDE_DOWN_CAKE and
     * gets the older screen, while 35 gets the Android 14 screen.
     */
    @Test
    public void alkatronicOlderScreen() throws Exception {
        addDevice("AK20000001", ALKATRONIC, 33, WiFiSettingsActivity.class, "ReefNet", "coral-reef-password-1", true);
    }

    @Test
    public void alkatronicOlderScreenWithoutLogin() throws Exception {
        addDevice("AK20000001", ALKATRONIC, 33, WiFiSettingsActivity.class, "ReefNet", "coral-reef-password-1", false);
    }

    @Test
    public void alkatronicAndroid14Screen() throws Exception {
        addDevice("AK20000002", ALKATRONIC, 35, WiFiSettingsForAndroid14Activity.class, "ReefNet-5G", "sps-and-lps", true);
    }

    @Test
    public void alkatronicAndroid14ScreenWithoutLogin() throws Exception {
        addDevice("AK20000002", ALKATRONIC, 35, WiFiSettingsForAndroid14Activity.class, "ReefNet-5G", "sps-and-lps", false);
    }

    @Test
    public void dosetronicOlderScreen() throws Exception {
        addDevice("DT20000001", DOSETRONIC, 33, DosetronicWiFiSettingsActivity.class, "ReefNet", "two-part-dosing", true);
    }

    @Test
    public void dosetronicOlderScreenWithoutLogin() throws Exception {
        addDevice("DT20000001", DOSETRONIC, 33, DosetronicWiFiSettingsActivity.class, "ReefNet", "two-part-dosing", false);
    }

    @Test
    public void dosetronicAndroid14Screen() throws Exception {
        addDevice("DT20000002", DOSETRONIC, 35, DosetronicWiFiSettingsForAndroid14Activity.class, "Fish room access point", "kalkwasser", true);
    }

    @Test
    public void dosetronicAndroid14ScreenWithoutLogin() throws Exception {
        addDevice("DT20000002", DOSETRONIC, 35, DosetronicWiFiSettingsForAndroid14Activity.class, "Fish room access point", "kalkwasser", false);
    }

    /**
     * DeviceStandIn.enableBluetooth is not called here, and the Wi-Fi screen is expected to show
     * the turn-on-Bluetooth toast.
     */
    @Test
    public void bluetoothOffAsksToTurnItOn() {
        openWiFiScreen(AppTestSupport.openLogin(AppTestSupport.launchMain()).get(), "AK20000003", ALKATRONIC, 35,
                WiFiSettingsForAndroid14Activity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERR__TURN_ON_BLUETOOTH), latestToast());
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private void addDevice(String serialNumber, int kind, int sdk, Class<? extends Activity> screen,
                           String apName, String apPassword, boolean logIn) throws Exception {
        // For example, 33 gives false and 35 gives true. The flag is passed to the device and
        // decides the expected connection count.
        boolean isAndroid14 = sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        String method = kind == ALKATRONIC ? "addDevice" : "addDosetronicDevice";
        String listKey = kind == ALKATRONIC ? "alkatronic_devices" : "dosetronic_devices";

        LoginActivity login = AppTestSupport.openLogin(AppTestSupport.launchMain()).get();
        // Waiting for the seed device AK10000001 to be listed confirms the login has finished
        // before the add starts.
        if (logIn) {
            AppTestSupport.logIn(login, cloud().account().optString("email"), cloud().account().optString("password"));
            AppTestSupport.awaitDeviceRow(login, "AK10000001");
        }

        // Bluetooth is enabled before the Wi-Fi screen opens, unlike in
        // bluetoothOffAsksToTurnItOn.
        DeviceStandIn.enableBluetooth();
        Activity wifi = openWiFiScreen(login, serialNumber, kind, sdk, screen);
        ((EditText) wifi.findViewById(R.id.apNameEditText)).setText(apName);
        ((EditText) wifi.findViewById(R.id.apPasswordEditText)).setText(apPassword);
        wifi.findViewById(R.id.saveButton).performClick();

        // The title is read from resources so the check follows the app's own string.
        String completed = wifi.getString(R.string.COMPLETED);
        // The device gets the class of the chosen kind and the Android 14 flag; runUntil drives it
        // until the condition holds, with a limit of 60000.
        DeviceStandIn device = new DeviceStandIn(kind == ALKATRONIC ? Alkatronic.class : Dosetronic.class,
                serialNumber, isAndroid14);
        // Without a login the settings still reach the device, which is not added to an account.
        device.runUntil(() -> device.isApplied() && !device.isConnected()
                && isInAccount(listKey, serialNumber) == logIn && completed.equals(dialogTitle()), 60000);

        assertEquals(apName, device.getApName());
        assertEquals(apPassword, device.getApPassword());
        assertEquals("http://203.0.113.10", device.getReceived(DeviceStandIn.CMD_SET_DOMAIN));
        // The date-time command is expected for both kinds.
        assertTrue(device.getReceivedIds().contains(DeviceStandIn.CMD_SET_DATE_TIME));
        // The sync-time command is expected for Alkatronic only and must be absent for Dosetronic.
        assertEquals(kind == ALKATRONIC, device.getReceivedIds().contains(DeviceStandIn.CMD_SYNC_TIME));
        // An Android 14 screen must connect more than once, and an older screen exactly once.
        assertTrue(isAndroid14 ? device.getConnectionCount() > 1 : device.getConnectionCount() == 1);
        // Finished once: one add call, one completed alert
        assertEquals(logIn ? 1 : 0, cloud().calls(method).size());
        // Every shown alert with the completed title is counted, so a second completion fails the
        // test even if the latest dialog looks right.
        int completedAlerts = 0;
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && completed.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                completedAlerts++;
            }
        }
        assertEquals(1, completedAlerts);
    }

    /**
     * The login screen's add-device action: serial number, then the kind, as on a phone with this
     * SDK level (the Android 14 screens from 34 on).
     */
    private Activity openWiFiScreen(LoginActivity login, String serialNumber, int kind, int sdk,
                                    Class<? extends Activity> screen) {
        // The button opens a dialog whose first text field takes the serial number; the positive
        // button confirms it and leads to the kind options dialog.
        login.findViewById(R.id.addDeviceButton).performClick();
        dialogField(0).setText(serialNumber);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // SDK_INT is changed only around the click that picks the kind, so the app chooses its
        // screen by that level. The finally block restores the real value even if the click
        // throws.
        int realSdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            clickDialogItem(kind);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
        }
        // Picking the kind must already have stored the serial number as the selected one.
        assertEquals(serialNumber, MainActivity.sSelectedSerialNumber);
        // openNext fails unless the started activity is the expected screen class.
        return openNext(screen).get();
    }

    private static boolean isInAccount(String listKey, String serialNumber) {
        // Locking the cloud object keeps the reads of its state and account from interleaving with
        // other code that locks the same object.
        synchronized (cloud()) {
            JSONArray devices = cloud().state().optJSONArray(listKey);
            int userId = cloud().account().optInt("user_id");
            // A device counts only if its serial number matches and its user_id equals the
            // account's, so the same serial under another user returns false.
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (serialNumber.equals(device.optString("serial_number")) && device.optInt("user_id") == userId) {
                    return true;
                }
            }
            return false;
        }
    }
}
