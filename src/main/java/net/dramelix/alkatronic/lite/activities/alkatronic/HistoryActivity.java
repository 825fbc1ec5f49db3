/*
 * Lists the records of the device in MainActivity.sSelectedDeviceId and lets the user add a note
 * to a record or toggle whether it is hidden. reloadData fetches the records, and its success
 * callback swaps mRecords and calls updateView on the UI thread, which reverses the list and binds
 * a new HistoryAdapter and click listener. A tap opens a two-option action alert, and either
 * option leads to APIManager.editRecord, whose success calls reloadData again, so the list is
 * rebuilt from the server after each edit. A failed fetch or edit leaves the screen as it was.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.adapters.HistoryAdapter;
import net.dramelix.alkatronic.lite.models.Record;

public class HistoryActivity extends Activity {
    private Context mContext;
    /**
     * Replaced as a whole on every successful fetch; it is the same list object that the adapter
     * and the click listener both read.
     */
    private ArrayList<Record> mRecords = new ArrayList<>();
    private ListView mListView;
    private HistoryAdapter mHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        mListView = (ListView) findViewById(R.id.listView);
        // Fetches once on creation; later fetches come only from successful edits, not from
        // onResume.
        reloadData();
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

    private void reloadData() {
        APIManager.getRecords(MainActivity.sSelectedDeviceId, 90, new APIManager.GetRecordsCallback() {
            @Override
            public void success(final ArrayList<Record> records) {
                // The list is replaced on the UI thread together with the rebuild, so a tap never
                // reads a list other than the one shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecords = records;
                        updateView();
                    }
                });
            }
            @Override
            public void fail() {

            }
        });
    }

    private void updateView() {
        // Reverses in place before binding, so the adapter and the click handler share one order
        // and a list position maps straight to mRecords. For example, fetched [r1, r2, r3] becomes
        // [r3, r2, r1], and a tap at position 0 acts on r3.
        Collections.reverse(mRecords);
        // A new adapter is built on each reload instead of updating the old one, so the adapter
        // always holds the current list.
        mHistoryAdapter = new HistoryAdapter(this, mRecords);
        mListView.setAdapter(mHistoryAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only recordTime and isHidden are carried forward, and the edit calls identify
                // the record by the device id and recordTime.
                Record record = mRecords.get(position);
                showRecordActionAlert(record.recordTime, record.isHidden);
            }
        });
    }
    private void showRecordActionAlert(final long recordTime, final boolean isHidden) {
        // The second option's label follows the current state: a hidden record offers restore, and
        // a visible one offers delete.
        String[] options = new String[]{StringHelper.getSimpleString(mContext, R.string.ALERT__ADD_NOTE),  StringHelper.getSimpleString(mContext, isHidden ? R.string.ALERT__RESTORE_RECORD : R.string.ALERT__DELETE_RECORD)};
        AlertHelper.showMultipleOptionsAlert(mContext,
                StringHelper.getSimpleString(mContext, R.string.ALERT__ACTION),
                options,
                null,
                new AlertHelper.MultipleOptionsAlertListener() {
                    @Override
                    public void handler(int index) {
                        // Indexes follow the options array: 0 is the note and 1 is delete or
                        // restore; any other index does nothing.
                        switch (index) {
                            case 0:
                                showAddNoteAlert(recordTime);
                                break;
                            case 1:
                                // Passes the inverted flag, so showEditRecordAlert receives the
                                // state the record should end up in.
                                showEditRecordAlert(recordTime, !isHidden);
                                break;
                        }
                    }
                });
    }
    private void showAddNoteAlert(final long recordTime) {
        AlertHelper.showSingleFieldAlert(mContext, null, StringHelper.getSimpleString(mContext, R.string.ALERT__ENTER_NOTE_HERE), InputType.TYPE_CLASS_TEXT, null, new AlertHelper.SingleFieldAlertListener() {
            @Override
            public void handler(String text) {
                // Sends the typed text and passes -1 in the slot where showEditRecordAlert passes
                // 1 or 0.
                APIManager.editRecord(MainActivity.sSelectedDeviceId, recordTime, text, -1, new APIManager.EditRecordCallback() {
                    @Override
                    public void success() {
                        // Refetches instead of patching the local list, so the note that is shown
                        // comes from a fresh getRecords call.
                        reloadData();
                    }
                    @Override
                    public void fail() {

                    }
                });
            }
        });
    }
    private void showEditRecordAlert(final long recordTime, final boolean isHidden) {
        // isHidden here is the target state, so true asks to confirm deletion and false asks to
        // confirm restoring.
        String message = StringHelper.getSimpleString(mContext,
                isHidden ? R.string.ALERT__CONFIRM_DELETE : R.string.ALERT__CONFIRM_RESTORE);
        AlertHelper.showDoubleButtonAlert(mContext, null, message, StringHelper.getSimpleString(mContext, R.string.ACTION__OK), null, new AlertHelper.DoubleButtonAlertListener() {
            @Override
            public void positiveHandler() {
                // Sends 1 to hide and 0 to restore, with a null note.
                APIManager.editRecord(MainActivity.sSelectedDeviceId, recordTime, null, isHidden ? 1 : 0, new APIManager.EditRecordCallback() {
                    @Override
                    public void success() {
                        reloadData();
                    }
                    @Override
                    public void fail() {

                    }
                });
            }
            @Override
            public void negativeHandler() {

            }
        });
    }
}
