/*
 * Robolectric tests for the Dosetronic side of the app, against the cloud that AppTestSupport
 * starts before each test. setUp logs in, picks DT20000007, and waits until the dashboard shows
 * its firmware version. The tests then drive the dashboard, the action history and the pump,
 * schedule and calibration screens. They read views by resource-id name through texts, rows and
 * pumpRows, which join what each view shows with a bar. Dialogs are filled through fill and
 * clickAndFill. Results are compared with the cloud's record for Dosetronic 7 and with the calls
 * it logged.
 */
package net.dramelix.alkatronic.lite.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static net.dramelix.alkatronic.lite.AppTestSupport.await;
import static net.dramelix.alkatronic.lite.AppTestSupport.clickDialogButton;
import static net.dramelix.alkatronic.lite.AppTestSupport.cloud;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogField;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogMessage;
import static net.dramelix.alkatronic.lite.AppTestSupport.dialogTitle;
import static net.dramelix.alkatronic.lite.AppTestSupport.latestToast;
import static net.dramelix.alkatronic.lite.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.dosetronic.CalibrateDosetronicPumpActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicActionHistoryActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicPumpActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicPumpScheduleActivity;

/**
 * Dosetronic dashboard, linking an Alkatronic, action history, pump screen
 * (schedule, calibration), dosetronicGoCrazy; then refused values and a service failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DosetronicJobTest {

    /**
     * Id suffixes of one pump's dashboard views; pumpRows prefixes them with pump1 to pump5, and
     * their order sets the order of the joined fields.
     */
    private static final String[] PUMP_ROW = {"NameTextView", "DosedTodayTextView", "DailyTargetTextView",
            "RemainingVolumeInDayTextView", "RemainingVolumeInPercentTextView", "ProgressBar", "RemainingVolumeImageView"};
    /**
     * The two views of a schedule row: dose time and dose volume.
     */
    private static final String[] SCHEDULE_ROW = {"timeTextView", "doseVolumeTextView"};

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppTestSupport.startCloud();
        mMain = AppTestSupport.logInAndPick("DT20000007");
        // The firmware text appears only once the device has loaded, so it marks the dashboard as
        // ready.
        await("the dashboard", () -> "1.4.0".equals(texts(mMain, "dosetronicFirmwareVersionTextView")));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void dashboardShowsEachPumpAndPullToRefreshReloadsIt() throws Exception {
        // One string per pump in PUMP_ROW order: for instance Pump 4 has no target, so it shows
        // 0.0ml, -1, (100 %), progress 0 and the full bottle icon.
        assertEquals(asList("Calcium|15.0ml|20.0ml|154|(61 %)|75|icon_bottle_60", "Alkalinity|19.5ml|26.0ml|15|(8 %)|75|icon_bottle_0",
                "Magnesium|2.5ml|5.0ml|360|(72 %)|50|icon_bottle_70", "Pump 4|0.0ml|0.0ml|-1|(100 %)|0|icon_bottle_100",
                "Trace elements|3.0ml|3.0ml|183|(55 %)|100|icon_bottle_50"), pumpRows());
        JSONObject dosetronic = cloud().dosetronic(7);
        // Last online is the record's epoch seconds formatted in the local zone, so the expected
        // text is built the same way.
        assertEquals("AK10000001|" + time("yyyy-MM-dd HH:mm", dosetronic, "last_online"), texts(mMain, "linkedAlkatronicTextView", "dosetronicLastOnlineTextView"));

        // Pump 4 doses 12.34 ml and gets a target; a pull down reloads.
        synchronized (cloud()) {
            // Volumes are in hundredths of a millilitre: 1234 is 12.34 ml, shown as 12.3ml, and
            // the daily 2468 is shown as 24.7ml; record_time is now, so the dose counts as
            // today's.
            dosetronic.getJSONArray("dose_logs").put(new JSONObject("{pump_id: 4, dose_volume: 1234, remaining_volume: 98766, dose_mode: 0}")
                    .put("record_time", System.currentTimeMillis() / 1000));
            dosetronic.put("pump_4_daily_volume", 2468).put("pump_4_remaining_volume", 98766);
        }

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mMain.findViewById(R.id.swipeRefreshLayout);
        // The move ends 100 dp below the touch-down point at y 10, converted with the screen
        // density, which is enough of a pull to start a refresh.
        float y = 100 * swipe.getResources().getDisplayMetrics().density + 10;
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 5, y, 0));
        assertTrue(swipe.isRefreshing());
        await("the reload", () -> !swipe.isRefreshing());
        // The first getDosetronicDevice call loaded the dashboard; a second one proves the pull
        // reloaded it.
        assertEquals(2, cloud().calls("getDosetronicDevice").size());
        // After the reload, Pump 4 reflects the dose and target added above.
        assertEquals("Pump 4|12.3ml|24.7ml|40|(98 %)|50|icon_bottle_90", pumpRows().get(3));
    }

    @Test
    public void openingTheDashboardSendsDosetronicGoCrazy() throws Exception {
        // The command is sent in the background after the dashboard opens, so the test waits for
        // the service entry to exist.
        await(() -> cloud().dosetronic(7).has("service"));
        assertEquals("dosetronicGoCrazy", cloud().dosetronic(7).getJSONObject("service").getJSONArray("commands").getJSONObject(0).get("command"));
    }

    @Test
    public void aLinkedAlkatronicIsStoredAndShown() {
        mMain.findViewById(R.id.linkedAlkatronicRow).performClick();
        assertEquals("Link Alkatronic", dialogTitle());
        // Types the serial into the link dialog and confirms it.
        fill("AK10000002");
        await("the link", () -> "AK10000002".equals(texts(mMain, "linkedAlkatronicTextView")));
        assertEquals("AK10000002", cloud().dosetronic(7).optString("alkatronic_serial_number"));
    }

    @Test
    public void actionHistoryListsCompletedExpiredAndPendingActions() throws Exception {
        ListView listView;
        // The service answers once the screen is open; the actions reach its list on the UI
        // thread, not before.
        synchronized (cloud()) {
            mMain.findViewById(R.id.actionHistoryRow).performClick();
            listView = (ListView) openNext(DosetronicActionHistoryActivity.class).get().findViewById(R.id.listView);
        }
        // Waits, for up to 10 s, until the main looper has work queued, meaning the service's
        // answer has arrived; the list must still be empty then, since the actions only reach it
        // when that work runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, listView.getAdapter().getCount());
        await("the actions", () -> listView.getAdapter().getCount() == 4);

        // Newest first: pending, expired, completed (no sync tracked), completed and synced.
        JSONArray actions = cloud().dosetronic(7).getJSONArray("actions");
        // Newest first reverses the cloud's array, so actions 0 and 1 appear last with their
        // update times; the pending action shows -- and the expired one Expired.
        assertEquals(asList("Link Alkatronic AK10000001|--", "Update schedule of pump 2|Expired",
                "Calibrate pump 3|" + time("yy-MM-dd HH:mm:ss", actions.getJSONObject(1), "update_time"),
                "Update schedule of pump 1|" + time("yy-MM-dd HH:mm:ss", actions.getJSONObject(0), "update_time")),
                rows(listView, "actionTextView", "lowerTimeTextView"));
    }

    @Test
    public void pumpScreenEditsAndSavesTheSchedule() throws Exception {
        // The controller is kept so the pump screen can be stopped while the schedule is open and
        // restarted later, which checks that it reloads on return.
        ActivityController<DosetronicPumpActivity> pumpScreen = openPump(1);
        DosetronicPumpActivity pump = pumpScreen.get();
        assertEquals("Calcium|20.0ml", texts(pump, "titleTextView", "dailyTargetTextView"));
        DosetronicPumpScheduleActivity schedule = openSchedule(pump);
        // Pausing and stopping mimics the pump screen going behind the schedule screen.
        pumpScreen.pause().stop();
        ListView listView = (ListView) schedule.findViewById(R.id.listView);
        await("the schedule", () -> listView.getAdapter().getCount() == 4);
        assertEquals(asList("00:05|5.00 ml", "06:05|5.00 ml", "12:05|5.00 ml", "18:05|5.00 ml"), rows(listView, SCHEDULE_ROW));

        // Two deletions within 10 s offer to delete all.
        longClickRowAndConfirm(listView, 0);
        longClickRowAndConfirm(listView, 0);
        assertEquals("Delete Schedule", dialogTitle());
        clickDialogButton(BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.generateScheduleView).getVisibility());

        // 30 ml a day in 3 doses from 1 o'clock.
        clickAndFill(schedule, R.id.dailyDoseVolumeRow, "30");
        clickAndFill(schedule, R.id.numberOfDoseRow, "3");
        clickAndFill(schedule, R.id.startHourRow, "1");
        schedule.findViewById(R.id.generateScheduleButton).performClick();
        assertEquals(asList("01:05|10.00 ml", "09:05|10.00 ml", "17:05|10.00 ml"), rows(listView, SCHEDULE_ROW));

        // Add 05:05, move 09:05 to 21:05 with 4 ml, delete 05:05, then 10 % more overall.
        clickAndFill(schedule, R.id.addButton, "5", "2.5");
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        fill("21", "4");
        assertEquals(asList("01:05|10.00 ml", "05:05|2.50 ml", "17:05|10.00 ml", "21:05|4.00 ml"), rows(listView, SCHEDULE_ROW));
        // Row 1 is 05:05; the 10 % adjustment then turns 10 ml into 11 ml and 4 ml into 4.4 ml.
        longClickRowAndConfirm(listView, 1);
        clickAndFill(schedule, R.id.manualOverallAdjustmentButton, "10");
        List<String> saved = asList("01:05|11.00 ml", "17:05|11.00 ml", "21:05|4.40 ml");
        assertEquals(saved, rows(listView, SCHEDULE_ROW));

        schedule.findViewById(R.id.saveButton).performClick();
        await("the save", schedule::isFinishing);
        // 11 + 11 + 4.4 = 26.4 ml, stored as 2640 hundredths.
        assertEquals(2640, cloud().dosetronic(7).getInt("pump_1_daily_volume"));
        // Bringing the pump screen back makes it reload, and it shows the new daily target of
        // 26.4ml.
        pumpScreen.restart().resume();
        await("the pump screen to reload", () -> "26.4ml".equals(texts(pump, "dailyTargetTextView")));

        // Reopened, the screen shows what the service stored.
        ListView reopened = (ListView) openSchedule(pump).findViewById(R.id.listView);
        await("the saved schedule", () -> reopened.getAdapter().getCount() == 3);
        assertEquals(saved, rows(reopened, SCHEDULE_ROW));
    }

    @Test
    public void pumpScreenCalibratesThePump() throws Exception {
        // Calibration asks for confirmation first; the start is sent with is_start true, and the
        // next dialog asks for the measured value after the pump stops.
        openPump(3).get().findViewById(R.id.calibrateRow).performClick();
        CalibrateDosetronicPumpActivity calibrate = openNext(CalibrateDosetronicPumpActivity.class).get();
        assertEquals("Calibrate Pump 3", dialogTitle());
        clickDialogButton(BUTTON_POSITIVE);
        await("the run to start", () -> "Enter the value after the pump has stopped.".equals(dialogMessage()));
        assertTrue(cloud().calls("calibrateDosetronicPump").get(0).getBoolean("is_start"));
        clickDialogButton(BUTTON_POSITIVE);

        // An empty measured value is refused with the generic toast.
        clickAndFill(calibrate, R.id.row, "");
        assertEquals("Please enter a valid value.", latestToast());
        clickAndFill(calibrate, R.id.row, "25.5");
        assertEquals("25.5 ml", texts(calibrate, "valueTextView"));
        calibrate.findViewById(R.id.saveButton).performClick();
        await("the calibration", () -> "Completed".equals(dialogTitle()));
        assertEquals("Please calibrate pump 3 every 8 weeks.", dialogMessage());
        // 25.5 ml is stored as 2550 under the pump's id in pump_calibration.
        assertEquals(2550, cloud().dosetronic(7).getJSONObject("service").getJSONObject("pump_calibration").getInt("3"));
    }

    @Test
    public void scheduleScreenRefusesBadValuesWithoutARequest() {
        // Pump 4 has no schedule, so its screen opens on the generator.
        DosetronicPumpScheduleActivity schedule = openSchedule(openPump(4).get());
        await("the empty schedule", () -> "4 time(s) per day".equals(texts(schedule, "numberOfDoseTextView")));

        // Five doses a day is refused here and the shown count stays at 4; hour 24 and a volume
        // with three decimals each get their own message.
        clickAndFill(schedule, R.id.numberOfDoseRow, "5");
        assertEquals("Please enter a valid value.", latestToast());
        assertEquals("4 time(s) per day", texts(schedule, "numberOfDoseTextView"));
        clickAndFill(schedule, R.id.addButton, "24", "2");
        assertEquals("The hour must be 0 to 23.", latestToast());
        clickAndFill(schedule, R.id.addButton, "3", "2.125");
        assertEquals("The dose volume can have up to 2 decimal places.", latestToast());

        // An empty field, or a lone minus sign, is no number.
        int toasts = ShadowToast.shownToastCount();
        clickAndFill(schedule, R.id.numberOfDoseRow, "");
        assertEquals("Please enter a valid value.", latestToast());
        clickAndFill(schedule, R.id.addButton, "", "2");
        clickAndFill(schedule, R.id.dailyDoseVolumeRow, "");
        clickAndFill(schedule, R.id.startHourRow, "");
        clickAndFill(schedule, R.id.manualOverallAdjustmentButton, "-");
        assertEquals(5, ShadowToast.shownToastCount() - toasts);
        assertEquals("4 time(s) per day", texts(schedule, "numberOfDoseTextView"));
        assertEquals("Please enter a valid value.", latestToast());
        // None of the refused values led to a schedule request.
        assertTrue(cloud().calls("setDosetronicPumpSchedules").isEmpty());
    }

    @Test
    public void aServiceFailureShowsTheServerError() {
        DosetronicPumpScheduleActivity schedule = openSchedule(openPump(2).get());
        ListView listView = (ListView) schedule.findViewById(R.id.listView);
        await("the schedule", () -> listView.getAdapter().getCount() == 4);
        // The cloud is stopped only after the schedule has loaded, so just the save fails and the
        // screen stays open.
        cloud().stop();

        schedule.findViewById(R.id.saveButton).performClick();
        await("the save to fail", () -> "Server error. Please try again later.".equals(latestToast()));
        assertFalse(schedule.isFinishing());
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    private ActivityController<DosetronicPumpActivity> openPump(int pumpId) {
        // The pump row id is looked up by its name, pump<N>Row, at run time.
        mMain.findViewById(mMain.getResources().getIdentifier("pump" + pumpId + "Row", "id", mMain.getPackageName())).performClick();
        return openNext(DosetronicPumpActivity.class);
    }

    private static DosetronicPumpScheduleActivity openSchedule(DosetronicPumpActivity pump) {
        pump.findViewById(R.id.scheduleRow).performClick();
        return openNext(DosetronicPumpScheduleActivity.class).get();
    }

    private List<String> pumpRows() {
        List<String> rows = new ArrayList<>();

        // Reads all five pump rows, 1 to 5, in order.
        for (int pumpId = 1; pumpId <= 5; pumpId++) {
            String prefix = "pump" + pumpId;
            rows.add(texts(mMain, Arrays.stream(PUMP_ROW).map(name -> prefix + name).toArray(String[]::new)));
        }

        return rows;
    }

    private static List<String> rows(ListView listView, String... idNames) {
        List<String> rows = new ArrayList<>();

        // getView with a null convertView builds a fresh row for each position, so rows come from
        // the adapter's data whether or not the list has laid them out.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.add(texts(listView.getAdapter().getView(i, null, listView), idNames));
        }

        return rows;
    }

    /** What each named view shows, joined by "|": a text, a progress, or a drawable's name. */
    private static String texts(Object screen, String... idNames) {
        // An Activity is searched from its window's decor view; any other object must be a View.
        View parent = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        List<String> texts = new ArrayList<>();

        for (String idName : idNames) {
            View view = parent.findViewById(parent.getResources().getIdentifier(idName, "id", parent.getContext().getPackageName()));
            // A TextView gives its text and a ProgressBar its progress; anything else is cast to
            // ImageView and named by the resource its drawable came from.
            texts.add(view instanceof TextView ? ((TextView) view).getText().toString() : view instanceof ProgressBar
                    ? String.valueOf(((ProgressBar) view).getProgress())
                    : parent.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        }

        return String.join("|", texts);
    }

    /** A long press on a row (the list calls its long-click listener), then OK. */
    private static void longClickRowAndConfirm(ListView listView, int position) {
        View row = listView.getAdapter().getView(position, null, listView);
        // The long-click listener is called directly; idling the looper lets the confirm dialog
        // show before its OK button is clicked.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, position);
        AppTestSupport.idle();
        clickDialogButton(BUTTON_POSITIVE);
    }

    private static void clickAndFill(Activity activity, int viewId, String... values) {
        activity.findViewById(viewId).performClick();
        fill(values);
    }

    /** Types the values into the latest dialog's fields and clicks its positive button. */
    private static void fill(String... values) {
        // Value i goes into dialog field i; fields beyond the values given keep their text.
        for (int i = 0; i < values.length; i++) {
            dialogField(i).setText(values[i]);
        }

        clickDialogButton(BUTTON_POSITIVE);
    }

    private static String time(String pattern, JSONObject object, String key) throws Exception {
        // The key holds epoch seconds, so it is multiplied by 1000 for Date and formatted in the
        // default zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(object.getLong(key) * 1000));
    }
}
