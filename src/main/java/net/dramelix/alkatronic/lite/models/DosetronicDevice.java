/*
 * Decodes a Dosetronic doser and its five pumps from one flat JSON object whose pump keys are
 * numbered pump_1_ to pump_5_. The constructor first reads each pump's values into locals, then
 * the device fields, and builds the five DosetronicPump objects only at the end, so any missing
 * required key throws JSONException before the array is filled. Daily volume and the last-24-hour
 * total are optional for each pump and default to 0; all other pump keys are required. The pump
 * mode and alert flags, and isAutoUpdate, count any positive integer as true.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DosetronicDevice {
    public String alkatronicSerialNumber = "";
    public int dosetronicDeviceId = 0;
    public String firmwareVersion = "";
    public String friendlyName = "";
    public boolean isAutoUpdate = false;
    public long lastAlkatronicAdvTime = 0L;
    public long lastOnline = 0L;
    public String nextFirmwareVersion = "";
    public String serialNumber = "";
    public int userId = 0;
    /**
     * Always length five; after JSON parsing, index 0 to 4 holds pump ids 1 to 5. The no-argument
     * constructor leaves all five slots null, so callers must check a slot before dereferencing
     * it.
     */
    public DosetronicPump[] dosetronicPumps = new DosetronicPump[5];

    public DosetronicDevice() {
    }

    public DosetronicDevice(JSONObject jsonObject) throws JSONException {
        // parse pump 1
        boolean pump1AlkatronicModeOn = jsonObject.getInt("pump_1_alkatronic_mode_on") > 0;
        // Only has() guards this key, so an absent key gives 0, while a present key whose value is
        // not an integer still throws.
        int pump1DailyVolume = jsonObject.has("pump_1_daily_volume") ? jsonObject.getInt("pump_1_daily_volume") : 0;
        int pump1MaxVolume = jsonObject.getInt("pump_1_max_volume");
        String pump1Name = jsonObject.getString("pump_1_name");
        int pump1RemainingVolume = jsonObject.getInt("pump_1_remaining_volume");
        boolean pump1DoseAlertOn = jsonObject.getInt("pump_1_dose_alert_on") > 0;
        boolean pump1RefillAlertOn = jsonObject.getInt("pump_1_refill_alert_on") > 0;

        // parse pump 2
        boolean pump2AlkatronicModeOn = jsonObject.getInt("pump_2_alkatronic_mode_on") > 0;
        int pump2DailyVolume = jsonObject.has("pump_2_daily_volume") ? jsonObject.getInt("pump_2_daily_volume") : 0;
        int pump2MaxVolume = jsonObject.getInt("pump_2_max_volume");
        String pump2Name = jsonObject.getString("pump_2_name");
        int pump2RemainingVolume = jsonObject.getInt("pump_2_remaining_volume");
        boolean pump2DoseAlertOn = jsonObject.getInt("pump_2_dose_alert_on") > 0;
        boolean pump2RefillAlertOn = jsonObject.getInt("pump_2_refill_alert_on") > 0;

        // parse pump 3
        boolean pump3AlkatronicModeOn = jsonObject.getInt("pump_3_alkatronic_mode_on") > 0;
        int pump3DailyVolume = jsonObject.has("pump_3_daily_volume") ? jsonObject.getInt("pump_3_daily_volume") : 0;
        int pump3MaxVolume = jsonObject.getInt("pump_3_max_volume");
        String pump3Name = jsonObject.getString("pump_3_name");
        int pump3RemainingVolume = jsonObject.getInt("pump_3_remaining_volume");
        boolean pump3DoseAlertOn = jsonObject.getInt("pump_3_dose_alert_on") > 0;
        boolean pump3RefillAlertOn = jsonObject.getInt("pump_3_refill_alert_on") > 0;

        // parse pump 4
        boolean pump4AlkatronicModeOn = jsonObject.getInt("pump_4_alkatronic_mode_on") > 0;
        int pump4DailyVolume = jsonObject.has("pump_4_daily_volume") ? jsonObject.getInt("pump_4_daily_volume") : 0;
        int pump4MaxVolume = jsonObject.getInt("pump_4_max_volume");
        String pump4Name = jsonObject.getString("pump_4_name");
        int pump4RemainingVolume = jsonObject.getInt("pump_4_remaining_volume");
        boolean pump4DoseAlertOn = jsonObject.getInt("pump_4_dose_alert_on") > 0;
        boolean pump4RefillAlertOn = jsonObject.getInt("pump_4_refill_alert_on") > 0;

        // parse pump 5
        boolean pump5AlkatronicModeOn = jsonObject.getInt("pump_5_alkatronic_mode_on") > 0;
        int pump5DailyVolume = jsonObject.has("pump_5_daily_volume") ? jsonObject.getInt("pump_5_daily_volume") : 0;
        int pump5MaxVolume = jsonObject.getInt("pump_5_max_volume");
        String pump5Name = jsonObject.getString("pump_5_name");
        int pump5RemainingVolume = jsonObject.getInt("pump_5_remaining_volume");
        boolean pump5DoseAlertOn = jsonObject.getInt("pump_5_dose_alert_on") > 0;
        boolean pump5RefillAlertOn = jsonObject.getInt("pump_5_refill_alert_on") > 0;

        // parse 24-hour log data
        int pump1Last24HourTotalDoseVolume = jsonObject.has("pump_1_last_24_hour_total_dose_volume") ? jsonObject.getInt("pump_1_last_24_hour_total_dose_volume") : 0;
        int pump2Last24HourTotalDoseVolume = jsonObject.has("pump_2_last_24_hour_total_dose_volume") ? jsonObject.getInt("pump_2_last_24_hour_total_dose_volume") : 0;
        int pump3Last24HourTotalDoseVolume = jsonObject.has("pump_3_last_24_hour_total_dose_volume") ? jsonObject.getInt("pump_3_last_24_hour_total_dose_volume") : 0;
        int pump4Last24HourTotalDoseVolume = jsonObject.has("pump_4_last_24_hour_total_dose_volume") ? jsonObject.getInt("pump_4_last_24_hour_total_dose_volume") : 0;
        int pump5Last24HourTotalDoseVolume = jsonObject.has("pump_5_last_24_hour_total_dose_volume") ? jsonObject.getInt("pump_5_last_24_hour_total_dose_volume") : 0;

        // parse json data
        this.alkatronicSerialNumber = jsonObject.getString("alkatronic_serial_number");
        this.dosetronicDeviceId = jsonObject.getInt("dosetronic_device_id");
        this.firmwareVersion = jsonObject.getString("firmware_version");
        this.friendlyName = jsonObject.getString("friendly_name");
        // Accepts any positive value as true, whereas AlkatronicDeviceV2 requires exactly 1 for
        // the same flag.
        this.isAutoUpdate = jsonObject.getInt("is_auto_update") > 0;
        this.lastAlkatronicAdvTime = jsonObject.getLong("last_alkatronic_adv_time");
        this.lastOnline = jsonObject.getLong("last_online");
        this.nextFirmwareVersion = jsonObject.getString("next_firmware_version");
        this.serialNumber = jsonObject.getString("serial_number");
        this.userId = jsonObject.getInt("user_id");
        // The first argument fixes the pump id as the array position plus one, and the
        // DosetronicPump constructor turns an empty or "null" name into null.
        this.dosetronicPumps[0] = new DosetronicPump(1, pump1Name, pump1AlkatronicModeOn, pump1DailyVolume, pump1MaxVolume, pump1RemainingVolume, pump1Last24HourTotalDoseVolume, pump1DoseAlertOn, pump1RefillAlertOn);
        this.dosetronicPumps[1] = new DosetronicPump(2, pump2Name, pump2AlkatronicModeOn, pump2DailyVolume, pump2MaxVolume, pump2RemainingVolume, pump2Last24HourTotalDoseVolume, pump2DoseAlertOn, pump2RefillAlertOn);
        this.dosetronicPumps[2] = new DosetronicPump(3, pump3Name, pump3AlkatronicModeOn, pump3DailyVolume, pump3MaxVolume, pump3RemainingVolume, pump3Last24HourTotalDoseVolume, pump3DoseAlertOn, pump3RefillAlertOn);
        this.dosetronicPumps[3] = new DosetronicPump(4, pump4Name, pump4AlkatronicModeOn, pump4DailyVolume, pump4MaxVolume, pump4RemainingVolume, pump4Last24HourTotalDoseVolume, pump4DoseAlertOn, pump4RefillAlertOn);
        this.dosetronicPumps[4] = new DosetronicPump(5, pump5Name, pump5AlkatronicModeOn, pump5DailyVolume, pump5MaxVolume, pump5RemainingVolume, pump5Last24HourTotalDoseVolume, pump5DoseAlertOn, pump5RefillAlertOn);
    }
}
