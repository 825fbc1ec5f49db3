/*
 * Holds the settings block of an Alkatronic device, decoded from a JSON object key by key. Every
 * key is required, and any absent or mistyped one makes the constructor throw JSONException.
 * Values are stored as received, with no swap of the lower and upper KH limits and no range check.
 * The four mode flags become true only when their integer is exactly 1.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

public class AlkatronicSettingsV2 {
    public long nextTestTime = 0;
    public int upperKH = 0;
    public int lowerKH = 0;
    public int measureInterval = 0;
    public int aquariumVolume = 0;
    public int reagentAlert = 0;
    public int doseBufferAlert = 0;
    public int baselineCalibration = 0;
    public boolean isActionModeOn = false;
    public boolean isWashoutModeOn = false;
    public boolean isDosetronicModeOn = false;
    public boolean isFastModeOn = false;
    /**
     * The defaults of -1 here and 2 below survive only when the no-argument constructor is used,
     * since the JSON constructor overwrites every field.
     */
    public int correctionMethod = -1;
    public int retestDuration = 2;
    public long settingsUpdateTime = 0;
    public int currentTestCount = 0;
    public int testCountLimit = 0;

    public AlkatronicSettingsV2() {
    }

    public AlkatronicSettingsV2(JSONObject jsonObject) throws JSONException {
        // parse json
        this.nextTestTime = jsonObject.getLong("next_test_time");
        this.upperKH = jsonObject.getInt("upper_kh");
        this.lowerKH = jsonObject.getInt("lower_kh");
        this.measureInterval = jsonObject.getInt("measure_interval");
        this.aquariumVolume = jsonObject.getInt("aquarium_volume");
        this.reagentAlert = jsonObject.getInt("reagent_alert");
        this.doseBufferAlert = jsonObject.getInt("dose_buffer_alert");
        this.baselineCalibration = jsonObject.getInt("baseline_calibration");
        this.isActionModeOn = jsonObject.getInt("is_action_mode_on") == 1;
        this.isWashoutModeOn = jsonObject.getInt("is_washout_mode_on") == 1;
        this.isDosetronicModeOn = jsonObject.getInt("is_dosetronic_mode_on") == 1;
        this.isFastModeOn = jsonObject.getInt("is_fast_mode_on") == 1;
        this.correctionMethod = jsonObject.getInt("correction_method");
        this.retestDuration = jsonObject.getInt("retest_duration");
        this.settingsUpdateTime = jsonObject.getLong("settings_update_time");
        this.currentTestCount = jsonObject.getInt("current_test_count");
        this.testCountLimit = jsonObject.getInt("test_count_limit");
    }
}
