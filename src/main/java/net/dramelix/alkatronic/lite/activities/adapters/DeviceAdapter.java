/*
 * Binds a list of GeneralDevice records to list rows, one row per element of the list given to the
 * constructor. getCount and getItem read that list directly, since the adapter keeps the caller's
 * list rather than its own. Each row shows the device's name, serial number and firmware version,
 * an online or offline status in green or red, and a fixed cloud label.
 */
package net.dramelix.alkatronic.lite.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.models.GeneralDevice;

public class DeviceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<GeneralDevice> mDataSource;

    public DeviceAdapter(Context context, ArrayList<GeneralDevice> dataSource) {
        mContext = context;
        mDataSource = dataSource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The row id is just the position, so an item's id changes when items before it are
        // removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and replaces any convertView passed in; false leaves
        // attaching the row to the list itself.
        convertView = mInflater.inflate(R.layout.list_item_device, parent, false);

        GeneralDevice item = (GeneralDevice) getItem(position);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.friendlyNameTextView);
        TextView serialNumberTextView = (TextView) convertView.findViewById(R.id.serialNumberTextView);
        TextView firmwareVersionTextView = (TextView) convertView.findViewById(R.id.firmwareVersionTextView);
        TextView statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
        TextView typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
        // Both sides are in seconds, and a device counts as online only when the gap is under 1800
        // s (30 minutes): last seen 1799 s ago shows ONLINE, 1800 s ago shows OFFLINE.
        boolean isOnline = ((System.currentTimeMillis() / 1000) - item.lastOnline) < (30 * 60);
        int statusColor = isOnline ? R.color.colorGreen : R.color.colorRed;

        nameTextView.setText(item.friendlyName);
        serialNumberTextView.setText(item.serialNumber);
        firmwareVersionTextView.setText(item.firmwareVersion);
        statusTextView.setText(isOnline ? R.string.ONLINE : R.string.OFFLINE);
        statusTextView.setTextColor(mContext.getResources().getColor(statusColor));
        typeTextView.setText(R.string.CLOUD);

        return convertView;

    }

}
