/*
 * Shows the action history of the selected Dosetronic device in a ListView. onCreate binds a
 * DosetronicActionAdapter to mDosetronicActions, which starts empty, and then requests the history
 * from the server once. On success the returned actions are appended to that same list and the
 * adapter is notified. On failure a server error alert is shown and the list stays empty.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.adapters.DosetronicActionAdapter;
import net.dramelix.alkatronic.lite.models.DosetronicAction;

public class DosetronicActionHistoryActivity extends Activity {

    private Context mContext;

    /* Views */
    private ListView mListView;

    /**
     * The adapter reads this list directly, so it must only be changed on the UI thread, followed
     * by notifyDataSetChanged.
     */
    private ArrayList<DosetronicAction> mDosetronicActions = new ArrayList<DosetronicAction>();
    private DosetronicActionAdapter mDosetronicActionAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosetronic_action_history);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        mListView = (ListView) findViewById(R.id.listView);

        mDosetronicActionAdapter = new DosetronicActionAdapter(this, mDosetronicActions);
        mListView.setAdapter(mDosetronicActionAdapter);

        // The history is requested only here, so it loads once per activity creation. Results are
        // appended rather than replacing the list, so a second call would add the actions again.
        fetchActionHistory();
    }

    // Private methods
    private void fetchActionHistory() {
        APIManager.getDosetronicActionHistory(MainActivity.sSelectedDosetronicDeviceId, new APIManager.GetDosetronicActionHistoryCallback() {
            @Override
            public void success(DosetronicAction[] actions) {
                // The list the adapter shows changes on the UI thread, right before the notify.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Actions are appended in the order the server returned them.
                        for (int i=0; i<actions.length; i++) {
                            DosetronicAction actionItem = actions[i];
                            mDosetronicActions.add(actionItem);
                        }

                        mDosetronicActionAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void fail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertHelper.showServerErrorAlert(mContext);
                    }
                });
            }
        });
    }
}
