/*
 * Drives the login screen against the cloud service, which is started fresh for each test, using
 * the seed account's email and password read in setUp. The main test goes from MainActivity to
 * LoginActivity and logs in. It checks the device list and its order, picks a device, and checks
 * the result handed back and the selection stored in MainActivity's static fields. It then returns
 * to MainActivity and sees the dashboard ask for that device. Other tests cover back on the login
 * screen, a wrong password and blank fields, counting the service's recorded calls to prove what
 * was sent.
 */
package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * Log in, list the account's devices, pick one; back on the login screen quits the app.
 * Plus the login screen's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private CloudStandIn mCloud;
    private String mEmail;
    private String mPassword;

    @Before
    public void setUp() {
        mCloud = AppTestSupport.startCloud();
        // optString gives an empty string when the account lacks the key.
        mEmail = mCloud.account().optString("email");
        mPassword = mCloud.account().optString("password");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void logInListsTheAccountsDevicesAndPicksOne() {
        ActivityController<MainActivity> main = AppTestSupport.launchMain();
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(main);

        AppTestSupport.logIn(login.get(), mEmail, mPassword);
        // Waiting for DT20000007, the last row, means the whole list has arrived before it is
        // counted.
        AppTestSupport.awaitDeviceRow(login.get(), "DT20000007");

        // Alkatronics first, then the Dosetronic, each row showing its serial number.
        ListView listView = (ListView) login.get().findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        String[] serialNumbers = {"AK10000001", "AK10000002", "DT20000007"};
        assertEquals(3, adapter.getCount());

        for (int i = 0; i < serialNumbers.length; i++) {
            // A null convertView makes the adapter build each row fresh.
            TextView serialNumberTextView = (TextView) adapter.getView(i, null, listView).findViewById(R.id.serialNumberTextView);
            assertEquals(serialNumbers[i], serialNumberTextView.getText().toString());
        }

        AppTestSupport.pickDevice(login.get(), "AK10000001");

        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        // The default of true makes a missing extra fail, as a true one would.
        assertFalse(shadowOf(login.get()).getResultIntent().getBooleanExtra("isQuitApp", true));
        // The pick lands in static fields of MainActivity, with values taken from the service's
        // record for AK10000001.
        assertEquals(1, MainActivity.sSelectedDeviceType);
        assertEquals(1, MainActivity.sSelectedDeviceId);
        assertEquals("AK10000001", MainActivity.sSelectedSerialNumber);
        assertEquals("Display tank", MainActivity.sAlkatronicDevice.friendlyName);
        assertEquals(750, MainActivity.sSelectedDeviceLowerReferenceValue);
        assertEquals(850, MainActivity.sSelectedDeviceUpperReferenceValue);

        // The device list was asked for with the session the login gave.
        assertEquals(APIManager.sessionToken, mCloud.calls("getDevices").get(0).optString("session_token"));

        // Back on MainActivity with a device chosen, the activity stays open, starts no other
        // screen and asks the service for device 1.
        AppTestSupport.returnToMain(main, login);
        assertFalse(main.get().isFinishing());
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
        AppTestSupport.await("the dashboard to ask for the device", () -> !mCloud.calls("getDevice").isEmpty());
        assertEquals(1, mCloud.calls("getDevice").get(0).optInt("device_id"));
    }

    @Test
    public void backOnTheLoginScreenQuitsTheApp() {
        ActivityController<MainActivity> main = AppTestSupport.launchMain();
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(main);

        // No login has happened, so the result comes from the back press alone.
        login.get().onBackPressed();

        Intent result = shadowOf(login.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        // The default of false means only an explicit true passes.
        assertTrue(result.getBooleanExtra("isQuitApp", false));

        AppTestSupport.returnToMain(main, login);
        assertTrue(main.get().isFinishing());
        // Quitting leaves no serial number selected.
        assertEquals("", MainActivity.sSelectedSerialNumber);
    }

    @Test
    public void aWrongPasswordShowsTheServicesMessage() {
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(AppTestSupport.launchMain());

        AppTestSupport.logIn(login.get(), mEmail, mPassword + "-wrong");

        AppTestSupport.await("the refusal", () -> "Incorrect email or password.".equals(AppTestSupport.latestToast()));
        // There is exactly one call, so the refusal is not retried.
        assertEquals(1, mCloud.calls("login").size());
        // After a refusal, no session token is kept and the list stays empty.
        assertEquals("", APIManager.sessionToken);
        assertEquals(0, ((ListView) login.get().findViewById(R.id.listView)).getAdapter().getCount());
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(AppTestSupport.launchMain());

        // An email of two spaces counts as empty, so blank input is caught before any request.
        AppTestSupport.logIn(login.get(), "  ", mPassword);
        assertEquals(StringHelper.getString(login.get(), R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.EMAIL}), AppTestSupport.latestToast());

        AppTestSupport.logIn(login.get(), mEmail, "");
        assertEquals(StringHelper.getString(login.get(), R.string.ERR__PLEASE_ENTER_X, new int[]{R.string.PASSWORD}), AppTestSupport.latestToast());

        // Requests go out one after another, so once this login is answered any earlier one
        // would have been too: the service saw this one only.
        AppTestSupport.logIn(login.get(), mEmail, mPassword);
        AppTestSupport.awaitDeviceRow(login.get(), "AK10000001");
        assertEquals(1, mCloud.calls("login").size());
        // The one recorded call is the third, complete attempt, carrying the right password.
        assertEquals(mPassword, mCloud.calls("login").get(0).optString("password"));
    }
}
