/*
 * Builds the device model from a JSON object in three steps: required base fields and capability
 * flags, a repair of the KH range, then optional advanced settings. The capability flags are read
 * with getBoolean, while the advanced mode flags are integers compared with 1. The advanced block
 * is read only when is_use_record_format_v2 is true; otherwise those fields keep their declared
 * defaults. Out-of-range correction and retest values are dropped rather than rejected, so the
 * defaults remain in their place.
 */
package net.dramelix.alkatronic.lite.models;

import org.json.JSONException;
import org.json.JSONObject;

import net.dramelix.alkatronic.lite.Constants;

public class Device {
    public int deviceId = 0;
    public String friendlyName = "";
    public String firmwareVersion = "";
    public String serialNumber = "";
    public int aquariumVolume = 0;
    public int measureInterval = 0;
    public int lowerReferenceValue = 0;
    public int upperReferenceValue = 0;
    public boolean isActionModeOn = false;
    public boolean isWashoutModeOn = false;
    public boolean isDosetronicModeOn = false;
    public boolean isFastModeOn = false;
    public boolean isAllowCloudSettings = false;
    public boolean isAllowDosetronicSettings = false;
    public boolean isAllowKBNCSettings = false;
    public boolean isAllowMtestPhtestRefillSettings = false;
    public boolean isAllowSdaOdaSettings = false;
    public boolean isAllowPlugSettings = false;
    public boolean isUseRecordFormatV2 = false;
    public boolean isAllowResetPhProbeCalibrationSettings = false;
    public boolean isAllowSuperLowReferenceSettings = false;
    public int reagentAlert = 0;
    public int doseBufferAlert = 0;
    /**
     * -1 means no valid correction method was received; only 0, 1 or 2 from JSON replace it.
     */
    public int correctionMethod = -1;
    /**
     * Kept whenever the V2 record format is off or the JSON value lies outside
     * Constants.MIN_RETEST_INTERVAL to Constants.MAX_RETEST_INTERVAL.
     */
    public int retestDuration = 2;
    public long lastOnline = 0;

    public Device() {
    }

    public Device(JSONObject jsonObject) throws JSONException {
        // parse json
        this.deviceId = jsonObject.getInt("device_id");
        this.friendlyName = jsonObject.getString("friendly_name");
        this.firmwareVersion = jsonObject.getString("firmware_version");
        this.serialNumber = jsonObject.getString("serial_number");
        this.aquariumVolume = jsonObject.getInt("aquarium_volume");
        this.measureInterval = jsonObject.getInt("measure_interval");
        // lower_kh and upper_kh feed the generic reference value fields; their order is repaired
        // below.
        this.lowerReferenceValue = jsonObject.getInt("lower_kh");
        this.upperReferenceValue = jsonObject.getInt("upper_kh");
        this.lastOnline = jsonObject.getLong("last_online");
        this.isAllowCloudSettings = jsonObject.getBoolean("is_allow_cloud_settings");
        this.isAllowDosetronicSettings = jsonObject.getBoolean("is_allow_dosetronic_settings");
        this.isAllowKBNCSettings = jsonObject.getBoolean("is_allow_k_bnc_settings");
        this.isAllowMtestPhtestRefillSettings = jsonObject.getBoolean("is_allow_mtest_phtest_refill_settings");
        this.isAllowSdaOdaSettings = jsonObject.getBoolean("is_allow_sda_oda_retest_settings");
        this.isAllowPlugSettings = jsonObject.getBoolean("is_allow_plug_settings");
        this.isUseRecordFormatV2 = jsonObject.getBoolean("is_use_record_format_v2");
        this.isAllowResetPhProbeCalibrationSettings = jsonObject.getBoolean("is_allow_reset_ph_probe_calibration_settings");
        this.isAllowSuperLowReferenceSettings = jsonObject.getBoolean("is_allow_super_low_reference_settings");

        // fix values
        if (this.lowerReferenceValue > this.upperReferenceValue) {
            int tmp = this.lowerReferenceValue;
            this.lowerReferenceValue = this.upperReferenceValue;
            this.upperReferenceValue = tmp;
        }

        // parse json (advanced settings)
        if (this.isUseRecordFormatV2) {
            this.isActionModeOn = jsonObject.getInt("is_action_mode_on") == 1;
            this.isWashoutModeOn = jsonObject.getInt("is_washout_mode_on") == 1;
            this.isDosetronicModeOn = jsonObject.getInt("is_dosetronic_mode_on") == 1;
            this.isFastModeOn = jsonObject.getInt("is_fast_mode_on") == 1;
            this.reagentAlert = jsonObject.getInt("reagent_alert");
            this.doseBufferAlert = jsonObject.getInt("dose_buffer_alert");
            int tempCorrectionMethod = jsonObject.getInt("correction_method");
            // Accepts 0 to 2 inclusive; a value such as 3 or -1 leaves correctionMethod at its
            // default.
            if (tempCorrectionMethod >= 0 && tempCorrectionMethod <= 2) {
                this.correctionMethod = tempCorrectionMethod;
            }
            int tempRetestDuration = jsonObject.getInt("retest_duration");
            // Both bounds are inclusive.
            if (tempRetestDuration >= Constants.MIN_RETEST_INTERVAL && tempRetestDuration <= Constants.MAX_RETEST_INTERVAL) {
                this.retestDuration = tempRetestDuration;
            }
        }
    }
}
