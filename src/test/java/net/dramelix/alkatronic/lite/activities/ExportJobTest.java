/*
 * Exercises the CSV export from the main screen against the cloud service that setUp starts and
 * tearDown stops. Each export test logs in, picks a device, grants storage and taps an export row.
 * sharedRows then takes the chooser the app starts, pulls the ACTION_SEND intent out of it and
 * reads the CSV back through the content resolver, so the FileProvider's read path is covered too.
 * Expected cells are built from the service's own JSON, and time() formats each record_time. Two
 * more tests cover a second tap while loading and a service that is down.
 */
package net.dramelix.alkatronic.lite.activities;

import static net.dramelix.alkatronic.lite.AppTestSupport.await;
import static net.dramelix.alkatronic.lite.AppTestSupport.cloud;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;

/**
 * Alkatronic records and Dosetronic dose records go to a CSV file in the app's
 * files folder, shared through the FileProvider; plus a service failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    /**
     * Robolectric's application, used for its shadow (granted permissions, started activities) and
     * for the files folder the export writes to.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.startCloud();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void alkatronicRecordsAreExportedAndShared() throws Exception {
        logInAndGrantStorage("AK10000001").findViewById(R.id.exportAlkatronicRecordRow).performClick();
        List<String[]> rows = sharedRows("AK10000001_records.csv");

        // The records of the last 7 days (all 15), newest first.
        JSONArray records = cloud().alkatronic(1).getJSONArray("records");
        // The header plus the 15 records gives 16 rows.
        assertEquals(16, rows.size());
        assertArrayEquals(new String[]{"Time", "dKH", "pH", "Solution Added", "Acid Used", "Power Plug On", "Indicator Value"}, rows.get(0));
        // Row 1 matches the service's last entry (index 14) and row 15 its first (index 0), so the
        // export reverses the service's order; numbers carry two decimals and the plug flag is
        // written as No.
        assertArrayEquals(new String[]{time(records.getJSONObject(14)), "7.98", "8.14", "0.12", "0.10", "No", "1"}, rows.get(1));
        assertArrayEquals(new String[]{time(records.getJSONObject(0)), "8.12", "8.15", "0.00", "0.10", "No", "1"}, rows.get(15));
    }

    @Test
    public void dosetronicDoseRecordsAreExportedAndShared() throws Exception {
        logInAndGrantStorage("DT20000007").findViewById(R.id.exportDosetronicRecordRow).performClick();
        List<String[]> rows = sharedRows("DT20000007_records.csv");

        // Every dose log (12), oldest first.
        JSONArray logs = cloud().dosetronic(7).getJSONArray("dose_logs");
        // One header row plus 12 logs; here row 1 matches index 0 and row 12 index 11, so the
        // service's order is kept as it is.
        assertEquals(13, rows.size());
        assertArrayEquals(new String[]{"Pump", "Dose Volume", "Remaining Volume", "Dose Mode", "Time"}, rows.get(0));
        assertArrayEquals(new String[]{"1", "5.00", "3115.00", "0", time(logs.getJSONObject(0))}, rows.get(1));
        assertArrayEquals(new String[]{"1", "5.00", "3095.00", "0", time(logs.getJSONObject(11))}, rows.get(12));
    }

    @Test
    public void exportingAgainWhileLoadingKeepsTheProgressDialog() throws Exception {
        MainActivity main = logInAndGrantStorage("AK10000001");

        // The service answers only after the second tap's dialog has been shown again (2 s).
        synchronized (cloud()) {
            main.findViewById(R.id.exportAlkatronicRecordRow).performClick();
            main.findViewById(R.id.exportAlkatronicRecordRow).performClick();
            // Sleeping 2.5 s passes the 2 s after which the dialog is shown again, with 0.5 s to
            // spare, before its state is checked.
            Thread.sleep(2500);
            AppTestSupport.idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        // Once the lock is released, the shared file still holds one header and 15 records, not a
        // doubled export.
        assertEquals(16, sharedRows("AK10000001_records.csv").size());
    }

    @Test
    public void aServiceFailureShowsThatNothingWasExported() {
        MainActivity main = logInAndGrantStorage("DT20000007");
        // Stopping the service before the tap makes the export request fail.
        cloud().stop();
        main.findViewById(R.id.exportDosetronicRecordRow).performClick();

        await("the failure", () -> "Unable to export the data.".equals(AppTestSupport.latestToast()));
        // After the failure, the files folder has no file for this device.
        assertFalse(new File(mApplication.getFilesDir(), "DT20000007_records.csv").exists());
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private MainActivity logInAndGrantStorage(String serialNumber) {
        MainActivity main = AppTestSupport.logInAndPick(serialNumber);
        // Both storage permissions are granted through the application's shadow, so the export
        // runs with storage access already in place.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /** Waits for the chooser and reads the shared file back through the content resolver. */
    private List<String[]> sharedRows(String fileName) throws Exception {
        // peek leaves the started activity in the queue; the next line takes it and reads the
        // intent that the chooser wraps in EXTRA_INTENT.
        await("the chooser", () -> shadowOf(mApplication).peekNextStartedActivity() != null);
        Intent send = shadowOf(mApplication).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // This is the form FileProvider.getUriForFile gives a file directly in the files folder,
        // with the app's package as authority.
        assertEquals("content://net.dramelix.alkatronic.lite/files/" + fileName, uri.toString());
        // Reading through the content resolver goes through the provider's read-only openFile;
        // readAll returns every line as an array of cells, header included.
        try (CSVReader reader = new CSVReader(new InputStreamReader(mApplication.getContentResolver().openInputStream(uri), "UTF-8"))) {
            return reader.readAll();
        }
    }

    private static String time(JSONObject entry) throws Exception {
        // record_time is in seconds and Date wants milliseconds, so 60 becomes 60000; the pattern
        // uses the test machine's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.getLong("record_time") * 1000));
    }
}
