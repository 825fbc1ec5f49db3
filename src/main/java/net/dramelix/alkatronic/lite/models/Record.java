/*
 * Builds one reading record either from a server JSON object or from individual values, and orders
 * records by their timestamp. Both constructors split the raw indicator into a correction flag and
 * a value below 16.
 */
package net.dramelix.alkatronic.lite.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements Comparable<Record> {

    public int khValue = 0;
    public int phValue = 0;
    public int solutionAdded = 0;
    public int acidUsed = 0;

    public boolean isPowerPlugOn = false;
    public boolean isHidden = false;

    public String note = null;

    public int indicatorValue = 0;
    public boolean isCorrectionOn = false;

    public long recordTime = 0;
    public Date time = new Date();

    public Record(JSONObject responseRecord) throws JSONException {
        khValue = responseRecord.getInt("kh_value");
        phValue = responseRecord.getInt("ph_value");
        solutionAdded = responseRecord.getInt("solution_added");
        acidUsed = responseRecord.getInt("acid_used");
        isPowerPlugOn = responseRecord.getInt("is_power_plug_on") == 1;
        isHidden = responseRecord.getInt("is_hidden") == 1;
        note = responseRecord.getString("note");

        // The JSON timestamp is read in seconds and multiplied by 1000 because Date expects
        // milliseconds; for example, 1500 becomes 1,500,000 ms.
        recordTime = responseRecord.getLong("record_time");

        time = new Date(recordTime*1000);

        int indicator = responseRecord.getInt("indicator");

        // An indicator of 16 or more marks correction as on, and the remainder is kept as the
        // value; for example, 21 gives isCorrectionOn true and indicatorValue 5.
        if (indicator >= 16) {
            isCorrectionOn = true;

            indicator = indicator % 16;
        }

        indicatorValue = indicator;
    }

    /**
     * This constructor leaves recordTime, note and isHidden at their field defaults.
     */
    public Record(int kh, int ph, int solutionAdded, int acidUsed, boolean isPowerPlugOn, Date time, int indicator) {
        super();

        this.khValue = kh;
        this.phValue = ph;
        this.solutionAdded = solutionAdded;
        this.acidUsed = acidUsed;
        this.isPowerPlugOn = isPowerPlugOn;

        this.time = time;

        if (indicator >= 16) {
            isCorrectionOn = true;

            indicator = indicator % 16;
        }

        this.indicatorValue = indicator;
    }

    @Override
    public int compareTo(Record o) {
        // Records sort by ascending time, so a record whose time is null makes this throw a
        // NullPointerException.
        return time.compareTo(o.time);
    }

}
