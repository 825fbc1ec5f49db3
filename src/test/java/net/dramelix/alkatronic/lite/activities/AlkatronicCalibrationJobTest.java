package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.alkatronic.CalibrateActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.CalibratePHBNCActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.CalibratePumpActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.TestPhElectrodeCalibrationActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.TestPumpAccuracyActivity;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * From the Alkatronic dashboard: calibrate pumps A, C, D and the pH / BNC
 * probes, test pump accuracy, turn the pH electrode calibration test on and off, reset the pH
 * probe calibration. Plus volumes the app rejects itself and a calibration the service refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AlkatronicCalibrationJobTest {

    /**
     * Read for results and also edited in place, as putUserId does to move the device out of the
     * account.
     */
    private CloudStandIn mCloud;
    private MainActivity mMain;
    private long mStartTime;

    @Before
    public void setUp() {
        mCloud = AppTestSupport.startCloud();
        // Whole seconds, taken before login, so any last_calibrate_ timestamp written during the
        // test must be at least this.
        mStartTime = System.currentTimeMillis() / 1000L;
        mMain = AppTestSupport.logInAndPick("AK10000001");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void calibratesPumpsACAndDWithTheMeasuredVolume() {
        CalibrateActivity calibrate = openCalibrate();
        // Parallel arrays indexed by i: pump letter, its row on the calibrate screen, and the
        // expected stored volume in hundredths of a ml.
        String[] pumps = {"A", "C", "D"};
        int[] rows = {R.id.pumpARow, R.id.pumpCRow, R.id.pumpDRow};
        int[] volumes = {4250, 510, 1990};

        for (int i = 0; i < pumps.length; i++) {
            calibrate.findViewById(rows[i]).performClick();
            CalibratePumpActivity pump = AppTestSupport.openNext(CalibratePumpActivity.class).get();
            assertEquals("Calibrate Pump " + pumps[i], AppTestSupport.dialogTitle());

            // The start prompt needs one confirmation, then the "enter the value" prompt needs
            // another before a volume can be set.
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            awaitDialog("Enter the value after the pump has stopped.");
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

            if (pumps[i].equals("C")) {
                // The stepper jumps from the unset 0 to the minimum 5.0 ml, then adds 0.1 ml.
                pump.findViewById(R.id.addButton).performClick();
                pump.findViewById(R.id.addButton).performClick();
            } else {
                // Pump A (i == 0) is typed with a comma, so 42,5 must be read as 42.5 ml. Pump D
                // gets 19.9 with a dot.
                typeVolume(pump, i == 0 ? "42,5" : "19.9");
            }

            // Hundredths back to ml with one decimal: 4250 gives "42.5 ml", 510 gives "5.1 ml" and
            // 1990 gives "19.9 ml".
            assertEquals(String.format("%.1f ml", volumes[i] / 100.0), valueText(pump));
            pump.findViewById(R.id.saveButton).performClick();
            awaitDialog("Please calibrate pump " + pumps[i] + " every 8 weeks.");
            assertEquals("Completed", AppTestSupport.dialogTitle());

            JSONObject device = mCloud.alkatronic(1);
            // motor_calibration keeps one integer per pump letter, in hundredths of a ml.
            assertEquals(volumes[i], device.optJSONObject("service").optJSONObject("motor_calibration").optInt(pumps[i]));
            assertTrue(device.optLong("last_calibrate_" + pumps[i].toLowerCase()) >= mStartTime);
            // get(i) only lines up if each pass queues exactly one calibrateMotor command, in loop
            // order A, C, D.
            assertEquals(pumps[i], commands("calibrateMotor").get(i).optString("motor"));
            assertTrue(commands("calibrateMotor").get(i).optBoolean("is_start"));
        }
    }

    @Test
    public void calibratesThePhElectrodeAndTheBncProbeAtTwoPoints() throws JSONException {
        CalibrateActivity calibrate = openCalibrate();

        calibrate.findViewById(R.id.phElectrodeRow).performClick();
        // The pH screen labels its points "pH 7" and "pH 4". The BNC screen further down uses
        // "7.0" and "10.0".
        calibrateTwoPoints(AppTestSupport.openNext(CalibratePHBNCActivity.class).get(), "pH 7", "pH 4");

        // The BNC row is not visible at once, so it is awaited before the click.
        awaitVisible(calibrate, R.id.bncRow).performClick();
        calibrateTwoPoints(AppTestSupport.openNext(CalibratePHBNCActivity.class).get(), "7.0", "10.0");

        JSONObject device = mCloud.alkatronic(1);
        JSONArray phPoints = device.getJSONObject("service").getJSONArray("ph_calibration");
        JSONArray bncPoints = device.getJSONObject("service").getJSONArray("bnc_calibration");
        // Both stored point values are joined into one string, so a failure shows the pair
        // together.
        assertEquals("[7, 4]", "[" + phPoints.getJSONObject(0).getInt("value") + ", " + phPoints.getJSONObject(1).getInt("value") + "]");
        assertEquals("[7, 10]", "[" + bncPoints.getJSONObject(0).getInt("value") + ", " + bncPoints.getJSONObject(1).getInt("value") + "]");
        assertTrue(device.getLong("last_calibrate_p") >= mStartTime);
    }

    @Test
    public void testsTheAccuracyOfPumpD() {
        awaitVisible(mMain, R.id.testPumpAccuracyRow).performClick();
        TestPumpAccuracyActivity test = AppTestSupport.openNext(TestPumpAccuracyActivity.class).get();

        test.findViewById(R.id.pumpDRow).performClick();
        assertEquals("Test Pump D", AppTestSupport.dialogTitle());
        // Opening the dialog alone queues nothing. Only the confirmation adds the command.
        assertTrue(commands("testMotorAccuracy").isEmpty());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        awaitDialog("The changes have been saved.");
        assertEquals(1, commands("testMotorAccuracy").size());
        assertEquals("D", commands("testMotorAccuracy").get(0).optString("motor"));
    }

    @Test
    public void turnsThePhElectrodeCalibrationTestOnAndOff() {
        awaitVisible(mMain, R.id.testPhElectrodeCalibrationRow).performClick();
        TestPhElectrodeCalibrationActivity test = AppTestSupport.openNext(TestPhElectrodeCalibrationActivity.class).get();
        View toggle = test.findViewById(R.id.phElectrodeToggleButton);

        for (boolean isOn : new boolean[]{true, false}) {
            // Both rounds end with the same "saved" message, so each round waits for a dialog
            // other than the one kept here.
            AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
            toggle.performClick();
            AppTestSupport.await("the test switched", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
            assertEquals("The changes have been saved.", AppTestSupport.dialogMessage());
            // The first click must switch the test on and the second must switch it off.
            assertEquals(isOn, mCloud.alkatronic(1).optJSONObject("service").optBoolean("is_ph_probe_test_on"));
        }

        assertEquals(2, commands("testPHProbeCalibration").size());
    }

    @Test
    public void resetsThePhProbeCalibrationFromTheDashboard() {
        awaitVisible(mMain, R.id.resetPhProbeCalibrationRow).performClick();
        assertEquals("Reset pH Electrode Calibration", AppTestSupport.dialogTitle());
        assertEquals("Are you sure?", AppTestSupport.dialogMessage());
        assertTrue(mCloud.alkatronic(1).optLong("last_calibrate_p") > 0);

        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitDialog("The changes have been saved.");

        JSONObject device = mCloud.alkatronic(1);
        assertEquals(0, device.optLong("last_calibrate_p"));
        // The reset request is stored as the string "1" under device_settings.
        assertEquals("1", device.optJSONObject("service").optJSONObject("device_settings").optString("reset-ph-probe-calibration"));
    }

    @Test
    public void aPumpVolumeOutOfRangeOrWithTwoDecimalsIsRejectedWithoutARequest() {
        openCalibrate().findViewById(R.id.pumpCRow).performClick();
        CalibratePumpActivity pump = AppTestSupport.openNext(CalibratePumpActivity.class).get();
        // Dismissing the start prompt leaves the screen open for typing. The single call counted
        // at the end shows this made no calibrateMotor request.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Pump C takes 5.0 to 20.0 ml with one decimal; an empty field is no volume.
        for (String volume : new String[]{"12.55", "20.1", "4.9", ""}) {
            // Each rejected value must raise the toast count by exactly one, and the shown value
            // stays "0.0 ml". 12.55 has two decimals, 20.1 is above the range, 4.9 is below it,
            // and the empty string is no volume.
            int toasts = ShadowToast.shownToastCount();
            typeVolume(pump, volume);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Please enter a valid value.", AppTestSupport.latestToast());
            assertEquals("0.0 ml", valueText(pump));
        }

        // Minus at 0.0 leaves the value at 0.0, so save still has no volume and only toasts.
        pump.findViewById(R.id.minusButton).performClick();
        pump.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter a value", AppTestSupport.latestToast());
        assertEquals("0.0 ml", valueText(pump));

        // Requests go out one after another: once this one is answered, the service saw it only.
        typeVolume(pump, "20");
        pump.findViewById(R.id.saveButton).performClick();
        awaitDialog("Please calibrate pump C every 8 weeks.");
        assertEquals(1, mCloud.calls("calibrateMotor").size());
        assertEquals(2000, mCloud.calls("calibrateMotor").get(0).optInt("volume"));
    }

    @Test
    public void aProbeCalibrationTheServiceRefusesShowsItsMessage() {
        CalibrateActivity calibrate = openCalibrate();
        // The row is taken while the device still belongs to the account, before the user id
        // changes.
        View bncRow = awaitVisible(calibrate, R.id.bncRow);
        // The device leaves the account (e.g. removed on another phone) while the screen is open.
        putUserId(2);

        calibrate.findViewById(R.id.phElectrodeRow).performClick();
        clickFirstPointAndAwaitToast("Device 1 is not in your account.");
        bncRow.performClick();
        clickFirstPointAndAwaitToast("Device 1 is not in your account.");

        JSONObject service = mCloud.alkatronic(1).optJSONObject("service");
        // Each probe reached the service exactly once, and neither calibration array was created.
        assertEquals(1, mCloud.calls("calibrationPHProbe").size());
        assertEquals(1, mCloud.calls("calibrationBNCProbe").size());
        assertNull(service.optJSONArray("ph_calibration"));
        assertNull(service.optJSONArray("bnc_calibration"));
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private CalibrateActivity openCalibrate() {
        mMain.findViewById(R.id.calibrateRow).performClick();
        return AppTestSupport.openNext(CalibrateActivity.class).get();
    }

    /**
     * Both labels are checked first, and the second point starts disabled. Each button is then
     * clicked in turn; its "saved" dialog is awaited and dismissed. The second click only yields a
     * dialog once the first point has enabled it, otherwise the await does not succeed.
     */
    private void calibrateTwoPoints(CalibratePHBNCActivity screen, String firstLabel, String secondLabel) {
        Button firstButton = (Button) screen.findViewById(R.id.button1);
        Button secondButton = (Button) screen.findViewById(R.id.button2);
        assertEquals(firstLabel, firstButton.getText().toString());
        assertEquals(secondLabel, secondButton.getText().toString());
        assertFalse(secondButton.isEnabled());

        for (Button button : new Button[]{firstButton, secondButton}) {
            AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
            button.performClick();
            AppTestSupport.await("the point " + button.getText(), () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
            assertEquals("The changes have been saved.", AppTestSupport.dialogMessage());
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    private static View awaitVisible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The view is looked up once and polled, so the id must already exist in the layout even
        // while hidden.
        AppTestSupport.await("the row to show", () -> view.getVisibility() == View.VISIBLE);
        return view;
    }

    private static void awaitDialog(String message) {
        // The null check comes first because no dialog may have been shown yet. Matching the exact
        // message skips older dialogs that are still latest.
        AppTestSupport.await("the dialog \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && message.equals(AppTestSupport.dialogMessage()));
    }

    private static void clickFirstPointAndAwaitToast(String text) {
        int toasts = ShadowToast.shownToastCount();
        // The row click starts a new probe screen, taken here with openNext. Success needs the
        // toast count to rise above the count recorded first.
        AppTestSupport.openNext(CalibratePHBNCActivity.class).get().findViewById(R.id.button1).performClick();
        AppTestSupport.await("the toast \"" + text + "\"", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(text, AppTestSupport.latestToast());
    }

    private static void typeVolume(CalibratePumpActivity pump, String volume) {
        // The row opens a dialog whose first text field takes the volume. The positive button then
        // submits it, whether the value is accepted or not.
        pump.findViewById(R.id.row).performClick();
        AppTestSupport.dialogField(0).setText(volume);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static String valueText(CalibratePumpActivity pump) {
        return ((TextView) pump.findViewById(R.id.valueTextView)).getText().toString();
    }

    private void putUserId(int userId) {
        try {
            // org.json's put declares a checked JSONException. It is rethrown unchecked so callers
            // need no throws clause.
            mCloud.alkatronic(1).put("user_id", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The commands queued for the device by this request method.
     */
    private List<JSONObject> commands(String method) {
        // Returns matches in queue order, and an empty list when the device has no service object
        // or no commands array.
        List<JSONObject> commands = new ArrayList<>();
        JSONObject service = mCloud.alkatronic(1).optJSONObject("service");
        JSONArray queued = service == null ? null : service.optJSONArray("commands");

        for (int i = 0; queued != null && i < queued.length(); i++) {
            if (method.equals(queued.optJSONObject(i).optString("command"))) {
                commands.add(queued.optJSONObject(i));
            }
        }

        return commands;
    }
}
