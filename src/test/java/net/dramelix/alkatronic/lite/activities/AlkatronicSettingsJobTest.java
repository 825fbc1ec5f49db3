/*
 * Robolectric tests for the Alkatronic settings screen, run against a local cloud service started
 * before each test. setUp logs in and picks AK10000001, then opens the screen from the dashboard's
 * settings row and waits for the load. Each test clicks views and fills input dialogs through
 * enter or enterRejected. Where a change goes to the service, dialogAfter waits for the dialog
 * that follows the answer. The test then reads back the device record the cloud holds through
 * settingsHeld. tearDown stops the cloud so every test starts from a fresh record.
 */
package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.alkatronic.SettingsActivity;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * The Alkatronic settings screen, opened from the dashboard's settings row, and its
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AlkatronicSettingsJobTest {

    /**
     * The cloud the app talks to; tests read its records and its logged calls to see what each
     * action actually sent.
     */
    private CloudStandIn mCloud;
    private SettingsActivity mSettings;

    @Before
    public void setUp() {
        // Started before logging in so that logInAndPick has a service to reach.
        mCloud = AppTestSupport.startCloud();
        MainActivity main = AppTestSupport.logInAndPick("AK10000001");
        // The click starts the settings activity, and openNext picks up the activity that click
        // launched.
        main.findViewById(R.id.settingsRow).performClick();
        mSettings = AppTestSupport.openNext(SettingsActivity.class).get();
        // The hose counter's limit is shown once the full device (version 2) has been loaded.
        AppTestSupport.await("the settings to load", () -> !"--".equals(text(R.id.hoseReplacementCounterMaxValueTextView)));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void loadsTheDeviceAndSavesTheGeneralSettingsKeepingTheBaseline() throws Exception {
        // These values come from the record the cloud holds for AK10000001; the next assertions
        // fix the baseline against which the edits below are checked.
        assertEquals("450 litres", text(R.id.aquariumVolumeTextView));
        assertEquals("4 h", text(R.id.measureIntervalTextView));
        assertEquals("7.5 dKH", text(R.id.lowerReferenceValueTextView));
        assertEquals("8.5 dKH", text(R.id.upperReferenceValueTextView));
        assertEquals("1.05", text(R.id.baselineCalibrationTextView));
        assertEquals("186", text(R.id.hoseReplacementCounterCurrentValueTextView));
        assertEquals("AK10000001", text(R.id.serialNumberTextView));
        assertEquals("3.2.5", text(R.id.firmwareVersionTextView));

        // One press on each add button moves the measure interval from 4 h to 5 h and leaves the
        // retest interval at 3 h; the two row clicks each open a dialog that enter fills and
        // confirms.
        mSettings.findViewById(R.id.measureIntervalAddButton).performClick();
        mSettings.findViewById(R.id.retestIntervalAddButton).performClick();
        mSettings.findViewById(R.id.upperReferenceValueRow).performClick();
        enter("9.2");
        mSettings.findViewById(R.id.aquariumVolumeRow).performClick();
        enter("500");
        assertEquals("5 h", text(R.id.measureIntervalTextView));
        assertEquals("3 h", text(R.id.retestIntervalTextView));
        assertEquals("9.2 dKH", text(R.id.upperReferenceValueTextView));

        // Save sends the general settings, and dialogAfter waits for the dialog shown once the
        // service has answered.
        assertCompleted(dialogAfter(() -> mSettings.findViewById(R.id.saveButton).performClick()));
        JSONObject settings = settingsHeld();
        assertEquals(500, settings.getInt("aquarium_volume"));
        assertEquals(5, settings.getInt("measure_interval"));
        assertEquals(3, settings.getInt("retest_duration"));
        // Reference values are held in hundredths of a dKH: 7.5 dKH is 750 and the edited 9.2 dKH
        // is 920; the lower value was never touched and is still sent.
        assertEquals(750, settings.getInt("lower_kh"));
        assertEquals(920, settings.getInt("upper_kh"));
        // The baseline 1.05 is held as 105 and stays unchanged although the screen saved
        // everything else.
        assertEquals(105, settings.getInt("baseline_calibration"));
        // A successful save also updates the dashboard's static copy of the upper reference value.
        assertEquals(920, MainActivity.sSelectedDeviceUpperReferenceValue);
    }

    @Test
    public void theFourModeSwitchesEachChangeTheDevice() throws Exception {
        // The two arrays are index-aligned, so switch i must change key i; reordering one without
        // the other breaks the test.
        int[] switchIds = {R.id.actionModeSwitch, R.id.fastModeSwitch, R.id.washOutModeSwitch, R.id.dosetronicModeSwitch};
        String[] keys = {"is_action_mode_on", "is_fast_mode_on", "is_washout_mode_on", "is_dosetronic_mode_on"};

        for (int i = 0; i < switchIds.length; i++) {
            Switch modeSwitch = (Switch) mSettings.findViewById(switchIds[i]);
            boolean wasOn = modeSwitch.isChecked();
            // Before any click, each switch mirrors the held flag, where 1 means on.
            assertEquals(keys[i], settingsHeld().getInt(keys[i]) == 1, wasOn);

            // A switch click sends its change at once, with no save button, and ends in the
            // Completed dialog.
            assertCompleted(dialogAfter(modeSwitch::performClick));
            assertEquals(keys[i], wasOn ? 0 : 1, settingsHeld().getInt(keys[i]));
            assertEquals(!wasOn, modeSwitch.isChecked());
        }
    }

    @Test
    public void refillsABottleAndSetsTheRefillAndDkhAlerts() throws Exception {
        mSettings.findViewById(R.id.refillReagentBottleRow).performClick();
        // An empty volume is refused with a toast, so the row is clicked again to get a fresh
        // dialog for the valid 250.
        enterRejected("");
        mSettings.findViewById(R.id.refillReagentBottleRow).performClick();
        // The refill goes to the device as a service request and is held under
        // service.refills.acid.volume.
        assertCompleted(dialogAfter(() -> enter("250")));
        assertEquals(250, mCloud.alkatronic(1).getJSONObject("service").getJSONObject("refills").getJSONObject("acid").getInt("volume"));

        assertEquals("150 ml", text(R.id.refillReagentAlertTextView));
        mSettings.findViewById(R.id.refillReagentAlertRow).performClick();
        assertCompleted(dialogAfter(() -> enter("80")));
        assertEquals("80 ml", text(R.id.refillReagentAlertTextView));
        assertEquals(80, settingsHeld().getInt("reagent_alert"));

        assertEquals("300 ml", text(R.id.refillBufferAlertTextView));
        // Turning the buffer alert switch off shows Off instead of the volume and stores 0.
        assertCompleted(dialogAfter(() -> mSettings.findViewById(R.id.refillBufferAlertSwitch).performClick()));
        assertEquals("Off", text(R.id.refillBufferAlertTextView));
        assertEquals(0, settingsHeld().getInt("dose_buffer_alert"));

        mSettings.findViewById(R.id.dKHAlertRow).performClick();
        assertEquals("dKH Alert", AppTestSupport.dialogTitle());
        // List item 2 of the dKH Alert dialog is the low-only choice, stored as 2.
        assertCompleted(dialogAfter(() -> AppTestSupport.clickDialogItem(2)));
        assertEquals("dKH low only", text(R.id.dKHAlertTextView));
        assertEquals(2, settingsHeld().getInt("dkh_alert_type"));
    }

    @Test
    public void setsTheCorrectionMethodAndOpensItsExplanationPage() throws Exception {
        assertEquals("ODA", text(R.id.correctionMethodTextView));

        mSettings.findViewById(R.id.correctionMethodView).performClick();
        // Item 2 of this list selects SDA, yet correction_method is stored as 1, so list position
        // and stored value differ.
        AlertDialog saved = dialogAfter(() -> AppTestSupport.clickDialogItem(2));
        assertEquals("The settings have been saved. Selective Dosing Adjustment (SDA) is now active.",
                String.valueOf(shadowOf(saved).getMessage()));
        assertEquals("SDA", text(R.id.correctionMethodTextView));
        assertEquals(1, settingsHeld().getInt("correction_method"));

        mSettings.findViewById(R.id.correctionMethodExplanationView).performClick();
        // The explanation view opens a web page served by the cloud; the URL is taken from what
        // the WebView last loaded.
        WebViewActivity page = AppTestSupport.openNext(WebViewActivity.class).get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(mCloud.url() + "/correction-method", url);

        // The page is fetched directly to check that the URL the screen loads really serves text
        // naming both methods.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream body = connection.getInputStream()) {
            String html = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("SDA (Selective Dosing Adjustment)") && html.contains("ODA (Overall Dosing Adjustment)"));
        }
    }

    @Test
    public void setsAPlugAddressResetsTheHoseCounterAndSwitchesToGallons() throws Exception {
        // The app version is shown with its build number in parentheses.
        assertEquals("1.2.12 (152)", text(R.id.appVersionTextView));

        // An address is kept on the screen until the plug is switched on, then sent.
        Switch plugSwitch = (Switch) mSettings.findViewById(R.id.plug1MacAddressSwitch);
        // The plug switch starts disabled; an address typed in lower case is shown in upper case,
        // and nothing is sent until the switch is clicked.
        assertFalse(plugSwitch.isEnabled());
        mSettings.findViewById(R.id.plug1MacAddressRow).performClick();
        enter("aa:bb:cc:dd:ee:01");
        assertEquals("AA:BB:CC:DD:EE:01", text(R.id.plug1MacAddressTextView));
        assertTrue(mCloud.calls("applyDeviceSettings").isEmpty());
        plugSwitch.performClick();
        // Sending happens in the background, so the test polls the cloud's record instead of
        // asserting at once.
        AppTestSupport.await("the plug address to reach the device", () -> "AA:BB:CC:DD:EE:01".equals(
                mCloud.alkatronic(1).optJSONObject("service").optJSONObject("device_settings").optString("plug-1-mac-address")));

        // The hose was replaced three days ago: the counter restarts at midnight of that day.
        LocalDate day = LocalDate.now().minusDays(3);
        mSettings.findViewById(R.id.resetHoseReplacementCounterRow).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one on the month value.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await("the new reset date", () -> ("Since " + day).equals(text(R.id.hoseReplacementCounterResetDateTextView)));
        // The reset time is stored as the epoch seconds of local midnight on the chosen day, in
        // the system default zone.
        assertEquals(day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), mCloud.alkatronic(1).getLong("last_reset_test_counter_time"));
        // After the reset the screen shows whatever current_test_count the cloud now holds.
        assertEquals(String.valueOf(settingsHeld().getInt("current_test_count")), text(R.id.hoseReplacementCounterCurrentValueTextView));

        // Gallons are only shown: the device keeps litres.
        mSettings.findViewById(R.id.unitButton).performClick();
        // 450 litres shown in gallons is 450 / 3.785 ≈ 118.9, displayed as 119; the gallon icon
        // becomes fully opaque.
        assertEquals("119 gallons", text(R.id.aquariumVolumeTextView));
        assertEquals(1.0f, mSettings.findViewById(R.id.unitGallonButtonImageView).getAlpha(), 0f);
        // The unit choice is kept in the app's shared preferences under useGallon.
        assertTrue(mSettings.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("useGallon", false));
        assertCompleted(dialogAfter(() -> mSettings.findViewById(R.id.saveButton).performClick()));
        // Saving while gallons are shown still sends the volume in litres, unchanged at 450.
        assertEquals(450, settingsHeld().getInt("aquarium_volume"));
    }

    @Test
    public void invalidValuesAreRejectedAndARefusedSaveShowsAnError() throws Exception {
        mSettings.findViewById(R.id.measureIntervalRow).performClick();
        // Each enterRejected asserts exactly one new toast; here 13 h is refused as a measure
        // interval.
        enterRejected("13");
        mSettings.findViewById(R.id.aquariumVolumeRow).performClick();
        enterRejected("");
        mSettings.findViewById(R.id.lowerReferenceValueRow).performClick();
        enterRejected("7.25");
        mSettings.findViewById(R.id.baselineCalibrationRow).performClick();
        // The baseline dialog has two fields; the pair 8.00 and 5.00 is refused, and so is 8.00
        // with an empty second field.
        enterRejected("8.00", "5.00");
        mSettings.findViewById(R.id.baselineCalibrationRow).performClick();
        enterRejected("8.00", "");
        mSettings.findViewById(R.id.plug1MacAddressRow).performClick();
        // An address with only five groups is refused.
        enterRejected("AA:BB:CC:DD:EE");
        // None of the refused values reached the screen or the device.
        assertEquals("4 h", text(R.id.measureIntervalTextView));
        assertEquals("7.5 dKH", text(R.id.lowerReferenceValueTextView));
        assertEquals("1.05", text(R.id.baselineCalibrationTextView));
        assertEquals("00:00:00:00:00:00", text(R.id.plug1MacAddressTextView));
        assertTrue(mCloud.calls("applyDeviceSettings").isEmpty());

        // The session has expired: the service refuses the save, which still carried none of
        // the rejected values.
        APIManager.sessionToken = "expired";
        mSettings.findViewById(R.id.saveButton).performClick();
        AppTestSupport.await("the save error", () -> "Unable to save the settings.".equals(AppTestSupport.latestToast()));
        // The refused request still carried the original values; the baseline travels here as
        // k_value 105, not as baseline_calibration.
        JSONObject sent = mCloud.calls("updateGeneralSettings").get(0);
        assertEquals(4, sent.getInt("measure_interval"));
        assertEquals(750, sent.getInt("lower_kh"));
        assertEquals(105, sent.getInt("k_value"));
        // The held record is unchanged because the service refused the save.
        assertEquals(4, settingsHeld().getInt("measure_interval"));
    }

    @Test
    public void aFailedLoadSaysSoAndClosesTheScreen() {
        // The cloud is stopped first, and a new SettingsActivity is built directly, without the
        // dashboard, so its load fails; it shows a toast and finishes itself.
        mCloud.stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppTestSupport.await("the load error", () -> "Server error. Please try again later.".equals(AppTestSupport.latestToast()));
        assertTrue(settings.isFinishing());
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private String text(int id) {
        // Reads from mSettings only, so it cannot be used for other screens.
        return ((TextView) mSettings.findViewById(id)).getText().toString();
    }

    private JSONObject settingsHeld() throws Exception {
        // Record 1 of the cloud's Alkatronic records; its settings object is where saved general
        // settings and switch flags land.
        return mCloud.alkatronic(1).getJSONObject("settings");
    }

    /**
     * Types the values into the latest dialog's fields and clicks its OK button.
     */
    private static void enter(String... values) {
        for (int i = 0; i < values.length; i++) {
            // Value i goes into dialog field i; fields beyond the values given keep their text.
            AppTestSupport.dialogField(i).setText(values[i]);
        }

        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void enterRejected(String... values) {
        // The count is taken first so the next assertion proves that exactly one new toast
        // appeared.
        int toasts = ShadowToast.shownToastCount();
        enter(values);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please enter a valid value.", AppTestSupport.latestToast());
    }

    /**
     * Runs the action and waits for the next dialog it leads to (after the service's answer).
     */
    private static AlertDialog dialogAfter(Runnable action) {
        // Captured before the action so the wait can tell a newly shown dialog from the one
        // already showing.
        final AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        AppTestSupport.await("a new dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertCompleted(AlertDialog dialog) {
        // Title and message of the app's success dialog after the service accepts a change.
        assertEquals("Completed", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("The changes have been saved.", String.valueOf(shadowOf(dialog).getMessage()));
    }
}
