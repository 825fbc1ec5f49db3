package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.dramelix.alkatronic.lite.AppTestSupport.await;
import static net.dramelix.alkatronic.lite.AppTestSupport.clickDialogButton;
import static net.dramelix.alkatronic.lite.AppTestSupport.clickDialogItem;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogField;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogMessage;
import static net.dramelix.alkatronic.lite.AppTestSupport.latestDialog;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.alkatronic.HistoryActivity;
import net.dramelix.alkatronic.lite.models.Record;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * The dashboard (pull to refresh), an extra measurement, the history (note, delete, restore) and
 * goCrazy on opening the dashboard, of the Alkatronic AK10000001 (device 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AlkatronicDashboardJobTest {

    private CloudStandIn mCloud;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mCloud = AppTestSupport.startCloud();
        mMain = AppTestSupport.logInAndPick("AK10000001");
        // Back from the login screen the dashboard's window gets the focus (Robolectric does not
        // report it on its own); the graph takes its size then.
        AppTestSupport.mainController().windowFocusChanged(true);
        // Waits until the value is no longer "--" and the serial is shown, so every test starts
        // from loaded data.
        await("the dashboard to show the records", () -> !text(mMain, R.id.valueTextView).equals("--")
                && text(mMain, R.id.alkatronicSerialNumberTextView).equals("AK10000001"));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void dashboardShowsLastMeasurementGraphAndSystemAndRefreshesOnPullDown() throws Exception {
        JSONObject device = mCloud.alkatronic(1);
        JSONArray records = device.getJSONArray("records");
        // The records array runs oldest to newest, so the last entry is the one the dashboard must
        // show.
        JSONObject newest = records.getJSONObject(records.length() - 1);
        assertLastMeasurement(newest);
        assertEquals(minute(device.getLong("last_online")), text(mMain, R.id.alkatronicLastOnlineTextView));
        assertEquals("3.2.5", text(mMain, R.id.alkatronicFirmwareVersionTextView));

        // The graph: a date label at each midnight of its 3-day window, a dot per shown record in it.
        Calendar midnight = Calendar.getInstance();
        // Truncated to today's midnight. endTime is then the coming midnight, and beginTime is
        // three days before it. The inclusive loop below yields four labels: two days back,
        // yesterday, today and tomorrow.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long endTime = midnight.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
        long beginTime = endTime - 3 * DateUtils.DAY_IN_MILLIS;
        List<String> dates = new ArrayList<>();
        int shownInWindow = 0;

        for (long time = beginTime; time <= endTime; time += DateUtils.DAY_IN_MILLIS) {
            dates.add(new SimpleDateFormat("dd/MM").format(new Date(time)));
        }

        for (int i = 0; i < records.length(); i++) {
            long time = records.getJSONObject(i).getLong("record_time") * 1000L;
            // A record counts when its time, in milliseconds, lies in the window, both ends
            // included, and is_hidden is 0.
            shownInWindow += time >= beginTime && time <= endTime && records.getJSONObject(i).getInt("is_hidden") == 0 ? 1 : 0;
        }

        assertTrue(shownInWindow >= 5);
        RecordingCanvas canvas = drawGraph();
        assertEquals(dates, canvas.mDates);
        assertEquals(shownInWindow, canvas.mDots);

        // The device measures again; pulling the dashboard down fetches it.
        long now = System.currentTimeMillis() / 1000L;
        // kh_value 812 must appear as "8.12" (812 / 100 with two decimals). Its time is now,
        // inside the window, so the graph gains a dot.
        records.put(new JSONObject("{\"kh_value\": 812, \"ph_value\": 815, \"solution_added\": 0, \"acid_used\": 10,"
                + " \"is_power_plug_on\": 0, \"is_hidden\": 0, \"note\": \"\", \"indicator\": 2}").put("record_time", now));
        device.put("last_online", now);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mMain.findViewById(R.id.swipeRefreshLayout);

        pullDown(swipeRefreshLayout);

        assertTrue(swipeRefreshLayout.isRefreshing());
        await("the refresh to finish", () -> !swipeRefreshLayout.isRefreshing());
        // One getDevice and one getRecords call come from opening the dashboard, and one of each
        // from the pull.
        assertEquals(2, mCloud.calls("getDevice").size());
        assertEquals(2, mCloud.calls("getRecords").size());
        assertLastMeasurement(records.getJSONObject(records.length() - 1));
        assertEquals("8.12", text(mMain, R.id.valueTextView));
        assertEquals(minute(now), text(mMain, R.id.alkatronicLastOnlineTextView));
        assertEquals(shownInWindow + 1, drawGraph().mDots);
    }

    @Test
    public void aRefreshThatTheServiceFailsStopsItsIndicatorAndKeepsTheScreen() throws Exception {
        String value = text(mMain, R.id.valueTextView);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) mMain.findViewById(R.id.swipeRefreshLayout);
        mCloud.stop();

        pullDown(swipeRefreshLayout);

        assertTrue(swipeRefreshLayout.isRefreshing());
        await("the failed refresh to stop", () -> !swipeRefreshLayout.isRefreshing());
        assertEquals(value, text(mMain, R.id.valueTextView));
    }

    @Test
    public void extraMeasurementIsSentAndConfirmed() throws Exception {
        mMain.findViewById(R.id.extraMeasurementRow).performClick();

        await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The measurement will be started shortly. Please make sure your device is online.", dialogMessage());
        assertEquals(1, mCloud.calls("extraMeasure").size());
        assertEquals(1, mCloud.calls("extraMeasure").get(0).getInt("device_id"));
        // This class's commands returns a count, not a list.
        assertEquals(1, commands("extraMeasure"));
    }

    @Test
    public void historyListsNewestFirstAndAddsNoteDeletesAndRestoresRecord() throws Exception {
        mMain.findViewById(R.id.showHistoryRow).performClick();
        HistoryActivity history = AppTestSupport.openNext(HistoryActivity.class).get();
        ListView listView = (ListView) history.findViewById(R.id.listView);
        JSONArray records = mCloud.alkatronic(1).getJSONArray("records");
        await("the history", () -> listView.getAdapter() != null);

        assertEquals(records.length(), listView.getAdapter().getCount());
        for (int i = 0; i < records.length(); i++) {
            // Adapter row i must hold the record at length - 1 - i, so the list runs newest first.
            assertEquals(records.getJSONObject(records.length() - 1 - i).getLong("record_time"), record(listView, i).recordTime);
        }
        JSONObject newest = records.getJSONObject(records.length() - 1);
        assertEquals(minute(newest.getLong("record_time")), rowText(listView, 0, R.id.dateTimeTextView));
        assertEquals("7.98 dKH", rowText(listView, 0, R.id.khTextView));

        // Add a note to the newest record.
        clickRow(listView, 0);
        assertEquals(Arrays.asList("Add Note", "Delete Record"), items());
        clickDialogItem(0);
        assertEquals("Enter a note here", dialogMessage());
        dialogField(0).setText("Fed the corals");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the note", () -> "Fed the corals".equals(record(listView, 0).note));
        assertEquals("Fed the corals", newest.getString("note"));
        assertEquals(0, newest.getInt("is_hidden"));
        // The note is shown after a line break at the end of the solution-added text.
        assertTrue(rowText(listView, 0, R.id.solutionAddedTextView).endsWith("\nFed the corals"));

        // Delete it: it stays listed, faded.
        clickRow(listView, 0);
        clickDialogItem(1);
        assertEquals("Do you want to delete this record?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the deletion", () -> record(listView, 0).isHidden);
        assertEquals(1, newest.getInt("is_hidden"));
        // A hidden record stays in the list but its row is built at alpha 0.5. The delta of 0
        // requires the exact value.
        assertEquals(0.5f, listView.getAdapter().getView(0, null, listView).getAlpha(), 0f);

        // Restore it.
        clickRow(listView, 0);
        // For a hidden record, the second menu item turns into Restore Record.
        assertEquals(Arrays.asList("Add Note", "Restore Record"), items());
        clickDialogItem(1);
        assertEquals("Do you want to restore this record?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the restore", () -> !record(listView, 0).isHidden);
        assertEquals(0, newest.getInt("is_hidden"));
        assertEquals("Fed the corals", newest.getString("note"));
        assertEquals(1.0f, listView.getAdapter().getView(0, null, listView).getAlpha(), 0f);
        // One editRecord call each for the note, the deletion and the restore.
        assertEquals(3, mCloud.calls("editRecord").size());
    }

    @Test
    public void openingTheDashboardSendsGoCrazy() throws Exception {
        await("goCrazy", () -> !mCloud.calls("goCrazy").isEmpty());
        // Exactly one call and one queued command, even though opening involves several refreshes
        // of the screen.
        assertEquals(1, mCloud.calls("goCrazy").size());
        assertEquals(1, mCloud.calls("goCrazy").get(0).getInt("device_id"));
        assertEquals(1, commands("goCrazy"));
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private void assertLastMeasurement(JSONObject record) throws Exception {
        // record_time is in seconds, so it is turned to milliseconds. Date and time sit in
        // separate views, in the default time zone.
        Date time = new Date(record.getLong("record_time") * 1000L);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(time), text(mMain, R.id.lastMeasureDateTextView));
        assertEquals(new SimpleDateFormat("HH:mm").format(time), text(mMain, R.id.lastMeasureTimeTextView));
        assertEquals(String.format("%.2f", record.getInt("kh_value") / 100.0), text(mMain, R.id.valueTextView));
        assertEquals("AK10000001", text(mMain, R.id.alkatronicSerialNumberTextView));
    }

    /**
     * A finger put down near the top of the dashboard, moved 100dp down and lifted.
     */
    private void pullDown(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        // Starts 10 px below the view's top edge at its horizontal centre. distance is 100 dp
        // converted with the screen density.
        float y = location[1] + 10f;
        float distance = 100f * view.getResources().getDisplayMetrics().density;
        long downTime = SystemClock.uptimeMillis();
        // The view must be taller than the drag, so the whole move stays inside it.
        assertTrue(view.getHeight() > distance);

        // All three events share downTime, as one gesture. The move comes at +50 ms and the lift
        // at +100 ms.
        mMain.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        mMain.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_MOVE, x, y + distance, 0));
        mMain.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    private RecordingCanvas drawGraph() {
        ViewGroup graphView = (ViewGroup) mMain.findViewById(R.id.graphView);
        // The graph view must hold exactly one child, the one drawn into the recording canvas.
        assertEquals(1, graphView.getChildCount());
        RecordingCanvas canvas = new RecordingCanvas();
        graphView.getChildAt(0).draw(canvas);
        return canvas;
    }

    private int commands(String command) throws Exception {
        // getJSONObject and getJSONArray throw when the device has no service or no commands,
        // unlike the list-returning helper in the calibration test.
        JSONArray commands = mCloud.alkatronic(1).getJSONObject("service").getJSONArray("commands");
        int count = 0;

        for (int i = 0; i < commands.length(); i++) {
            count += command.equals(commands.getJSONObject(i).getString("command")) ? 1 : 0;
        }

        return count;
    }

    private static void clickRow(ListView listView, int position) {
        // A fresh row view is built for the click. idle() then lets the menu dialog open before
        // the test reads its items.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        AppTestSupport.idle();
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();

        // Reads the item labels of the latest dialog through its Robolectric shadow.
        for (CharSequence item : shadowOf(latestDialog()).getItems()) {
            items.add(item.toString());
        }

        return items;
    }

    private static Record record(ListView listView, int position) {
        return (Record) listView.getAdapter().getItem(position);
    }

    private static String rowText(ListView listView, int position, int id) {
        // A new row view is built on each call, so it reflects the adapter's current record.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String minute(long seconds) {
        // Seconds to "yyyy-MM-dd HH:mm" in the default time zone, the format the dashboard and
        // history rows are compared against.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000L));
    }

    /**
     * Keeps the date labels (dd/MM) and counts the dots (radius 12) the graph draws.
     */
    private static class RecordingCanvas extends Canvas {
        final List<String> mDates = new ArrayList<>();
        int mDots = 0;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only texts of two digits, a slash and two digits are kept. Axis values and other
            // labels are skipped.
            if (text.matches("\\d\\d/\\d\\d")) {
                mDates.add(text);
            }
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Only circles of radius exactly 12 count as record dots. Neither override calls the
            // superclass, so nothing is actually drawn.
            mDots += radius == 12f ? 1 : 0;
        }
    }
}
