/*
 * Supplies list rows for dosing actions, one row per entry of a list held by the caller. For each
 * position, getView inflates a new row and shows the action's description in a color picked from
 * its completed, expired and sync flags. It prints the creation time above, and below it prints
 * the completion time, the word Expired or "--".
 */
package net.dramelix.alkatronic.lite.activities.dosetronic.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.models.DosetronicAction;

public class DosetronicActionAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so the count and rows follow whatever
     * that list holds.
     */
    private final ArrayList<DosetronicAction> mDataSource;
    private final LayoutInflater mInflater;

    public DosetronicActionAdapter(Context context, ArrayList<DosetronicAction> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not tied to an action and changes if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.list_item_dosetronic_action, parent, false);

        DosetronicAction currentAction = (DosetronicAction) getItem(position);

        // The format uses a two-digit year and a 24-hour clock, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

        TextView actionTextView = (TextView) rowView.findViewById(R.id.actionTextView);
        TextView upperTimeTextView = (TextView) rowView.findViewById(R.id.upperTimeTextView);
        TextView lowerTimeTextView = (TextView) rowView.findViewById(R.id.lowerTimeTextView);

        actionTextView.setText(currentAction.description);

        String actionTextColor;

        if(currentAction.syncHash.isEmpty()) {
            if(currentAction.isCompleted)
                actionTextColor = Constants.COLOR_GREEN;
            else if(currentAction.isExpired)
                actionTextColor = Constants.COLOR_RED;
            else
                actionTextColor = Constants.COLOR_STANDARD_GRAY;
        }
        else{
            // Actions with a sync hash count as done only once they are also synced, so one that
            // is completed but unsynced and not expired shows gray, not green.
            if(currentAction.isCompleted && currentAction.isSync)
                actionTextColor = Constants.COLOR_GREEN;
            else if(currentAction.isExpired)
                actionTextColor = Constants.COLOR_RED;
            else
                actionTextColor = Constants.COLOR_STANDARD_GRAY;
        }

        actionTextView.setTextColor(Color.parseColor(actionTextColor));

        // Times are stored in seconds, and multiplying by the long 1000L gives milliseconds
        // without int overflow.
        upperTimeTextView.setText(sdf.format(new Date(currentAction.createTime * 1000L)));

        // Completion is checked first, so an action that is both completed and expired shows its
        // update time.
        if(currentAction.isCompleted)
            lowerTimeTextView.setText(sdf.format(new Date(currentAction.updateTime*1000L)));
        else if(currentAction.isExpired)
            lowerTimeTextView.setText("Expired");
        else
            lowerTimeTextView.setText("--");

        return rowView;
    }
}
