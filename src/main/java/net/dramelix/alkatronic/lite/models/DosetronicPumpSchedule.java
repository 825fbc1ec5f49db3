/*
 * Decodes one scheduled dose for a pump from JSON, keeping both the configured volume and the
 * adjusted volume. Every key is required, so any absent one throws JSONException. Hour and minute
 * are stored without any range check.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DosetronicPumpSchedule {
    /**
     * Read from its own JSON key, not derived from volume in this class.
     */
    public int adjustedVolume = 0;
    public long createTime = 0L;
    public int dosetronicDeviceId = 0;
    public int hour = 0;
    public int minute = 0;
    public int pumpId = 0;
    public long updateTime = 0L;
    public int volume = 0;

    public DosetronicPumpSchedule() {
    }

    public DosetronicPumpSchedule(JSONObject jsonObject) throws JSONException {
        // parse json
        this.adjustedVolume = jsonObject.getInt("adjusted_volume");
        this.createTime = jsonObject.getLong("create_time");
        this.dosetronicDeviceId = jsonObject.getInt("dosetronic_device_id");
        this.hour = jsonObject.getInt("hour");
        this.minute = jsonObject.getInt("minute");
        this.pumpId = jsonObject.getInt("pump_id");
        this.updateTime = jsonObject.getLong("update_time");
        this.volume = jsonObject.getInt("volume");
    }
}
