/*
 * Turns a list of Record objects into the rows of a history ListView, inflating one
 * list_item_history view per record. getView formats the record's date, its kH value and an
 * optional pH value, both stored in hundredths. It also picks an indicator drawable, builds an
 * extra-information line from the added solution and the note, and dims hidden records. The
 * adapter holds the caller's list itself, so changes to that list appear once the owner notifies
 * the adapter.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.models.Record;

public class HistoryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Record> mDataSource;

    public HistoryAdapter(Context context, ArrayList<Record> items) {
        mContext = context;
        mDataSource = items;
        // The inflater is fetched once from the context and reused for every row.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift if the list is reordered.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.list_item_history, parent, false);

        Record record = (Record) getItem(position);
        TextView dateTimeTextView = (TextView) rowView.findViewById(R.id.dateTimeTextView);
        TextView khTextView = (TextView) rowView.findViewById(R.id.khTextView);
        TextView phTextView = (TextView) rowView.findViewById(R.id.phTextView);
        ImageView indicatorImageView = (ImageView) rowView.findViewById(R.id.indicatorImageView);
        RelativeLayout extraInformationView = (RelativeLayout) rowView.findViewById(R.id.extraInformationView);
        TextView solutionAddedTextView = (TextView) rowView.findViewById(R.id.solutionAddedTextView);

        String sDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(record.time);
        // kH is stored in hundredths: a khValue of 745 becomes "7.45 dKH".
        String sKh = String.format("%.2f dKH", (double) record.khValue / 100);
        String sPh = "";
        // pH is shown only when positive: 812 gives "pH: 8.12", while 0 leaves the pH text empty.
        if (record.phValue > 0) {
            sPh = String.format("pH: %.2f", (double) record.phValue / 100);
        }

        if (record.isCorrectionOn) {
            // A trailing asterisk marks records that have correction on.
            sKh += " *";
        }

        dateTimeTextView.setText(sDateTime);
        khTextView.setText(sKh);
        phTextView.setText(sPh);

        // Set the indicator based on indicator value
        int indicatorDrawableID = R.drawable.indicator_1;
        // Any value other than 2 to 5, including 1, 0 or a negative value, keeps indicator_1.
        switch(record.indicatorValue) {
            case 2: indicatorDrawableID = R.drawable.indicator_2; break;
            case 3: indicatorDrawableID = R.drawable.indicator_3; break;
            case 4: indicatorDrawableID = R.drawable.indicator_4; break;
            case 5: indicatorDrawableID = R.drawable.indicator_5; break;
        }
        indicatorImageView.setImageDrawable(mContext.getResources().getDrawable(indicatorDrawableID));

        String solutionAddedStatus = "";

        if (record.solutionAdded > 0) {
            // The added solution is also in hundredths: 1550 gives the SOLUTION_ADDED text
            // followed by "15.50 ml".
            solutionAddedStatus += String.format("%s %.2f ml", StringHelper.getSimpleString(mContext, R.string.SOLUTION_ADDED), (double)record.solutionAdded / 100);
        }

        // The literal text "null" counts as no note, just like a null or empty note. When both
        // parts exist, a newline separates the note from the solution line.
        if (record.note != null && !record.note.isEmpty() && !record.note.equalsIgnoreCase("null")) {
            if (!solutionAddedStatus.isEmpty()) {
                solutionAddedStatus += "\n";
            }
            solutionAddedStatus += record.note;
        }

        solutionAddedTextView.setText(solutionAddedStatus);

        // The extra-information block collapses when neither the solution nor the note produced
        // any text.
        if (solutionAddedStatus.isEmpty()) {
            extraInformationView.setVisibility(View.GONE);
        } else {
            extraInformationView.setVisibility(View.VISIBLE);
        }

        float alpha = 1;
        // Hidden records stay in the list but are drawn at half opacity.
        if (record.isHidden) {
            alpha = 0.5f;
        }

        rowView.setAlpha(alpha);

        return rowView;
    }
}
