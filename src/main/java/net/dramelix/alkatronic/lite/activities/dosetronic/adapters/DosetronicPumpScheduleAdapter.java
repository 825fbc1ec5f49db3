/*
 * Supplies list rows for a pump's dosing schedule, one per entry of a list held by the caller.
 * Each getView call inflates a new row. It fills in the dose time as HH:MM and a localized dose
 * volume label followed by a colon. It then shows the volume in millilitres, adding the unadjusted
 * value in brackets when adjustment changed it.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.models.DosetronicPumpSchedule;

public class DosetronicPumpScheduleAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<DosetronicPumpSchedule> mDataSource;
    private final LayoutInflater mInflater;

    public DosetronicPumpScheduleAdapter(Context context, ArrayList<DosetronicPumpSchedule> items) {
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
        // The id is just the position, so it shifts whenever the list's order or contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.list_item_dosetronic_pump_schedule, parent, false);

        DosetronicPumpSchedule dps = (DosetronicPumpSchedule) getItem(position);

        TextView timeTextView = (TextView) rowView.findViewById(R.id.timeTextView);
        TextView doseVolumeTitleTextView = (TextView) rowView.findViewById(R.id.doseVolumeTitleTextView);
        TextView doseVolumeTextView = (TextView) rowView.findViewById(R.id.doseVolumeTextView);

        //timeTextView
        timeTextView.setText(String.format("%02d:%02d", dps.hour, dps.minute));

        //doseVolumeTitleTextView
        doseVolumeTitleTextView.setText(StringHelper.getSimpleString(mContext, R.string.DOSE_VOLUME)+":");

        //doseVolumeTextView
        String volumeStr, adjustedVolumeStr;
        // Volumes are held in hundredths of a millilitre, so 250 becomes 2.50; String.format uses
        // the default locale, so the decimal separator may be a comma.
        adjustedVolumeStr = String.format("%.2f", ((double)dps.adjustedVolume)/100);
        volumeStr = String.format("%.2f", ((double)dps.volume)/100);
        // Equal values show only 2.50 ml, while an adjusted 275 against a stored 250 shows 2.75
        // (2.50) ml.
        if(dps.adjustedVolume == dps.volume)
            doseVolumeTextView.setText(volumeStr+" ml");
        else
            doseVolumeTextView.setText(adjustedVolumeStr+" ("+volumeStr+") ml");

        return rowView;
    }
}
