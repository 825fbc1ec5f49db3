package net.dramelix.alkatronic.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.activities.LoginActivity;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.ble.Alkatronic;
import net.dramelix.alkatronic.lite.ble.Dosetronic;
import net.dramelix.alkatronic.lite.models.GeneralDevice;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * What the end-to-end tests share: a fresh cloud stand-in per test with the app pointed at it,
 * the app's static state reset, waiting for the background API calls, logging in through the
 * real LoginActivity, and reading / answering the dialogs AlertHelper shows.
 *
 * Typical use: startCloud() in @Before, stopCloud() in @After, then logInAndPick("AK10000001").
 */
public final class AppTestSupport {

    /**
     * Bounds every await(), so a condition that never comes true fails the test after 10 s instead
     * of hanging it.
     */
    private static final long AWAIT_TIMEOUT_MILLIS = 10000L;

    /**
     * Static, so it outlives a single test; stopCloud() clears it and the controller below so the
     * next test starts without them.
     */
    private static CloudStandIn sCloud;
    private static ActivityController<MainActivity> sMainController;

    private AppTestSupport() {
    }

    //----------------------------------------------------------------------------------------------
    // Cloud stand-in and app state
    //----------------------------------------------------------------------------------------------
    /**
     * Resets the app's static state, starts a cloud stand-in with the seed and points the app's
     * "webDomain" setting (and APIManager) at it.
     */
    public static CloudStandIn startCloud() {
        // Stopping first keeps an earlier cloud, or a main controller left by a test that skipped
        // its @After, from leaking into this test.
        stopCloud();
        // Reset before the new cloud starts, so no session token or selected device from an
        // earlier test is sent to it.
        resetAppState();
        sCloud = CloudStandIn.start();

        Application application = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is stored before APIManager.prepare runs on
        // the next line.
        application.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("webDomain", sCloud.url()).commit();
        APIManager.prepare(application);

        return sCloud;
    }

    public static void stopCloud() {
        if (sCloud != null) {
            sCloud.stop();
            sCloud = null;
        }

        // Cleared as well, so mainController() returns null after a test rather than an activity
        // from the previous test.
        sMainController = null;
    }

    public static CloudStandIn cloud() {
        return sCloud;
    }

    /**
     * Puts the app's static fields back to their declared defaults.
     */
    public static void resetAppState() {
        MainActivity.sSelectedDeviceId = 0;
        MainActivity.sSelectedDosetronicDeviceId = 0;
        MainActivity.sSelectedDeviceType = 0;
        MainActivity.sSelectedSerialNumber = "";
        MainActivity.sSelectedDeviceUpperReferenceValue = Constants.DEFAULT_UPPER_REFERENCE_VALUE;
        MainActivity.sSelectedDeviceLowerReferenceValue = Constants.DEFAULT_LOWER_REFERENCE_VALUE;
        MainActivity.sAlkatronicDevice = null;
        MainActivity.sDosetronicDevice = null;

        APIManager.sessionToken = "";
        ReflectionHelpers.setStaticField(APIManager.class, "sIsEnableRemoteLog", false);

        Alkatronic.destroyInstance();
        Dosetronic.destroyInstance();
    }

    //----------------------------------------------------------------------------------------------
    // Waiting
    //----------------------------------------------------------------------------------------------
    /**
     * Runs what is posted to the main looper (e.g. an API callback's runOnUiThread).
     */
    public static void idle() {
        // Robolectric does not run main-looper tasks on its own. This runs everything already
        // posted and due, but not work that background threads post later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) {
        await("the condition", condition);
    }

    /**
     * Idles the main looper and checks the condition every ~20 ms, failing after 10 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        // nanoTime is used so wall-clock changes cannot shorten or stretch the wait; 10000 ms ×
        // 1000000 = 10000000000 ns, well inside a long.
        long deadline = System.nanoTime() + AWAIT_TIMEOUT_MILLIS * 1000000L;

        while (true) {
            // Idle before each check, so callbacks posted since the last check have run when the
            // condition is read.
            idle();

            if (condition.getAsBoolean()) {
                return;
            }

            // Checked after the condition, so the condition is always tried at least once, and one
            // that holds at the deadline still passes.
            if (System.nanoTime() > deadline) {
                fail("Waited " + (AWAIT_TIMEOUT_MILLIS / 1000) + " s for " + what);
            }

            try {
                // The API calls finish on other threads; sleeping lets them work instead of
                // spinning. At 20 ms that is about 500 checks in 10 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the runner still sees the
                // thread as interrupted.
                Thread.currentThread().interrupt();
                fail("Interrupted while waiting for " + what);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // App start and login
    //----------------------------------------------------------------------------------------------
    /**
     * Creates, starts and resumes MainActivity; with nothing selected it asks for the login screen.
     */
    public static ActivityController<MainActivity> launchMain() {
        // setup() runs create, start, postCreate, resume and visible.
        sMainController = Robolectric.buildActivity(MainActivity.class).setup();
        return sMainController;
    }

    /**
     * The MainActivity of the last launchMain() / logInAndPick().
     */
    public static ActivityController<MainActivity> mainController() {
        return sMainController;
    }

    /**
     * Starts the LoginActivity that MainActivity asked for (startActivityForResult), with
     * MainActivity paused and stopped behind it.
     */
    public static ActivityController<LoginActivity> openLogin(ActivityController<MainActivity> main) {
        // Robolectric lists the start both as started and as started for a result; take it from
        // both so that openNext() sees what is started after it.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull("MainActivity did not open the login screen", request);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Paused and stopped as Android does when the login screen covers it, so the restart() in
        // returnToMain is valid from this state.
        main.pause().stop();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /**
     * Types the email and password into the login screen and clicks its login button.
     */
    public static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Runs only what the click has queued so far. The login answer comes from a background
        // call, so callers still await it.
        idle();
    }

    /**
     * Waits until the device list shows the serial number and returns its row.
     */
    public static int awaitDeviceRow(LoginActivity login, final String serialNumber) {
        final ListView listView = (ListView) login.findViewById(R.id.listView);
        // Polls because the list fills only when the device-list call answers.
        await("device " + serialNumber + " in the list", () -> devicePosition(listView, serialNumber) >= 0);
        // Looked up again because the position found inside the lambda is not carried out of it.
        return devicePosition(listView, serialNumber);
    }

    /**
     * Clicks the row of the device with this serial number (waiting for it to be listed).
     */
    public static void pickDevice(LoginActivity login, String serialNumber) {
        int position = awaitDeviceRow(login, serialNumber);
        ListView listView = (ListView) login.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        // A new row view from the adapter is passed, so the click does not depend on the list
        // having laid out its children.
        listView.performItemClick(adapter.getView(position, null, listView), position, adapter.getItemId(position));
        idle();
    }

    /**
     * Hands the finished login screen's result to MainActivity as Android does: MainActivity
     * restarts, gets onActivityResult, and resumes unless it is finishing. The login screen is
     * destroyed.
     */
    public static void returnToMain(ActivityController<MainActivity> main, ActivityController<LoginActivity> login) {
        LoginActivity loginActivity = login.get();
        // The login screen must have called finish(); otherwise there is no result to hand back.
        assertTrue("the login screen is still open", loginActivity.isFinishing());
        ShadowActivity shadowLogin = shadowOf(loginActivity);

        // restart() brings MainActivity to started but not resumed, which is the state in which
        // Android delivers onActivityResult.
        main.restart();
        shadowOf(main.get()).receiveResult(loginActivity.getIntent(), shadowLogin.getResultCode(), shadowLogin.getResultIntent());

        // If handling the result finished MainActivity, it is not resumed, just as Android would
        // not resume it.
        if (!main.get().isFinishing()) {
            main.resume();
        }

        // The login screen is destroyed only after MainActivity is back, in the order Android uses
        // when the top activity finishes.
        login.pause().stop().destroy();
        idle();
    }

    /**
     * From the app's start: log in with the seed account through the real login screen, pick the
     * device with this serial number, and return the resumed MainActivity showing it.
     */
    public static MainActivity logInAndPick(String serialNumber) {
        ActivityController<MainActivity> main = launchMain();
        ActivityController<LoginActivity> login = openLogin(main);
        logIn(login.get(), sCloud.account().optString("email"), sCloud.account().optString("password"));
        pickDevice(login.get(), serialNumber);
        returnToMain(main, login);
        return main.get();
    }

    /**
     * Creates, starts and resumes the activity the app started last, checking its class.
     */
    public static <T extends Activity> ActivityController<T> openNext(Class<T> activityClass) {
        // Reads the application's list, which includes starts from any of the app's contexts. Each
        // read removes the intent, so every start is seen once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    private static int devicePosition(ListView listView, String serialNumber) {
        ListAdapter adapter = listView.getAdapter();

        // A null adapter means the list has not been filled yet, and counts as not listed.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every row must be a GeneralDevice; any other item type throws ClassCastException
            // here.
            if (serialNumber.equals(((GeneralDevice) adapter.getItem(i)).serialNumber)) {
                return i;
            }
        }

        return -1;
    }

    //----------------------------------------------------------------------------------------------
    // Dialogs (AlertHelper builds android.app.AlertDialog) and toasts (its error alerts)
    //----------------------------------------------------------------------------------------------
    public static AlertDialog latestDialog() {
        // Only the most recent dialog is read, so a dialog opened by a click replaces the previous
        // one for every helper below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog was shown", dialog);
        return dialog;
    }

    public static String dialogTitle() {
        // String.valueOf turns a missing title into "null", so callers can compare with equals()
        // without a null check.
        return String.valueOf(shadowOf(latestDialog()).getTitle());
    }

    public static String dialogMessage() {
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    /**
     * The index-th text field of the latest dialog (single- and multiple-field alerts).
     */
    public static EditText dialogField(int index) {
        List<EditText> fields = new ArrayList<>();
        // The alert's text fields are found by walking its window, depth-first in layout order, so
        // index 0 is the first field shown. An index past the last field throws
        // IndexOutOfBoundsException.
        collectEditTexts(latestDialog().getWindow().getDecorView(), fields);
        return fields.get(index);
    }

    /**
     * Clicks DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE of the latest dialog.
     */
    public static void clickDialogButton(int whichButton) {
        latestDialog().getButton(whichButton).performClick();
        idle();
    }

    /**
     * Picks an option of the latest options dialog (AlertHelper.showMultipleOptionsAlert).
     */
    public static void clickDialogItem(int index) {
        // Delivers the click to the dialog's item listener with this index, as a tap on that row
        // would.
        shadowOf(latestDialog()).clickOnItem(index);
        idle();
    }

    /**
     * The text of the latest toast (AlertHelper's error alerts), or null.
     */
    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void collectEditTexts(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
