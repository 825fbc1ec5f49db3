/*
 * Holds one Alkatronic device record decoded from a JSON object, including a nested settings
 * object and four calibration timestamps. The JSON constructor reads every key with org.json
 * getters, so any missing or mistyped key raises JSONException and no object is returned. The
 * no-argument constructor leaves the field defaults shown. The calibration timestamps are private
 * and are read only through getLastCalibrationTime, which picks one by a type code.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class AlkatronicDeviceV2 {
    public int id = 0;
    public int userId = 0;
    public String serialNumber = "";
    public int aquariumTankId = 0;
    public String friendlyName = "";
    public String firmwareVersion = "";
    public String nextFirmwareVersion = "";
    public long lastOnline = 0L;
    public boolean isActive = false;
    public boolean isAutoUpdate = false;
    public long lastResetTestCounterTime = 0L;
    /**
     * Non-null by default, so callers can read settings from an instance made with the no-argument
     * constructor.
     */
    public AlkatronicSettingsV2 settings = new AlkatronicSettingsV2();
    private long lastCalibrateA = 0L;
    private long lastCalibrateC = 0L;
    private long lastCalibrateD = 0L;
    private long lastCalibrateP = 0L;

    public AlkatronicDeviceV2() {
    }

    public AlkatronicDeviceV2(JSONObject jsonObject) throws JSONException {
        // parse json
        this.id = jsonObject.getInt("id");
        this.userId = jsonObject.getInt("user_id");
        this.serialNumber = jsonObject.getString("serial_number");
        this.aquariumTankId = jsonObject.getInt("aquarium_tank_id");
        this.friendlyName = jsonObject.getString("friendly_name");
        this.firmwareVersion = jsonObject.getString("firmware_version");
        this.nextFirmwareVersion = jsonObject.getString("next_firmware_version");
        this.lastOnline = jsonObject.getLong("last_online");
        // Only an integer 1 counts as true here and on the next line; 0, 2 or any other number
        // gives false.
        this.isActive = jsonObject.getInt("is_active") == 1;
        this.isAutoUpdate = jsonObject.getInt("is_auto_update") == 1;
        this.lastResetTestCounterTime = jsonObject.getLong("last_reset_test_counter_time");
        // The nested settings object is parsed by its own constructor; a missing or non-object
        // settings key throws here, before the calibration fields are read.
        this.settings = new AlkatronicSettingsV2(jsonObject.getJSONObject("settings"));
        this.lastCalibrateA = jsonObject.getLong("last_calibrate_a");
        this.lastCalibrateC = jsonObject.getLong("last_calibrate_c");
        this.lastCalibrateD = jsonObject.getLong("last_calibrate_d");
        this.lastCalibrateP = jsonObject.getLong("last_calibrate_p");
    }

    /**
     * Maps a type code to its timestamp: "A", "C" and "D" map to the same letter, while "PH" (not
     * "P") returns lastCalibrateP. Matching is case-sensitive, so "ph" or an unknown code falls
     * through to 0, and a null code throws NullPointerException from the string switch.
     */
    public long getLastCalibrationTime(String calibrationType) {
        switch (calibrationType) {
            case "A":
                return this.lastCalibrateA;
            case "C":
                return this.lastCalibrateC;
            case "D":
                return this.lastCalibrateD;
            case "PH":
                return this.lastCalibrateP;
        }
        return 0L;
    }
}
