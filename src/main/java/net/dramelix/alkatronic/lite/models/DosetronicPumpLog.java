/*
 * Decodes one dosing log entry for a pump from JSON; every key is required, so any absent or
 * mistyped one throws JSONException. The dose mode is kept as the raw integer.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DosetronicPumpLog {
    public int pumpId = 0;
    public int doseVolume = 0;
    public int remainingVolume = 0;
    public int doseMode = 0;
    public long recordTime = 0L;

    public DosetronicPumpLog() {
    }

    public DosetronicPumpLog(JSONObject jsonObject) throws JSONException {
        // parse json
        this.pumpId = jsonObject.getInt("pump_id");
        this.doseVolume = jsonObject.getInt("dose_volume");
        this.remainingVolume = jsonObject.getInt("remaining_volume");
        this.doseMode = jsonObject.getInt("dose_mode");
        this.recordTime = jsonObject.getLong("record_time");
    }
}
