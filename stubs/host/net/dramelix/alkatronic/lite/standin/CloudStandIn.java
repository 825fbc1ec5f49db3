/*
 * Each request goes from handle, which routes by path and HTTP method and closes the exchange in
 * its finally block, to the synchronized answer. answer logs the method name and body for calls()
 * before dispatch runs, then wraps the outcome: null becomes {"result": true}, any other value
 * goes under "data", and a Refusal or a JSONException from a missing or mistyped parameter becomes
 * {"result": false} with a message. dispatch lets login through without a session, then requires a
 * token from an earlier login. It next finds the named Alkatronic or Dosetronic among the
 * account's devices and checks the method's firmware flag, and only then switches on the method
 * name. An unknown method name therefore needs a session and an owned device_id before it is
 * refused as an unknown request.
 */
package net.dramelix.alkatronic.lite.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the devices' cloud service, which these machines do not have.
 *
 * A plain HTTP server on 127.0.0.1 (any free port) that answers every request APIManager sends
 * (POST /api/<methodName>, JSON body with the parameters in snake_case and "session_token"; reply
 * {"result": true, "data": ...} or {"result": false, "message": ...}) and serves the correction
 * method explanation page (GET /correction-method) that WebViewActivity loads.
 *
 * Its state lives in memory, loaded from the seed /cloud-seed.json on the classpath (one account,
 * its Alkatronics with their settings and records, its Dosetronics with pumps, schedules, dose logs
 * and action history, and templates for added devices). Every answer is computed from that state
 * and the request: a wrong password or an unknown session token is refused, so is a device that is
 * not the account's or a value out of range; every change is applied to the state or recorded in
 * it (what a device would fetch goes to the device's "service" object: queued commands, plug
 * addresses, calibration points, refills, snoozed alerts), so a later read shows it.
 *
 * Used by the Robolectric tests and by the start runner (StartApp). org.json here is Android's, from
 * android-all, which works inside Robolectric.
 */
public class CloudStandIn {

    private static final long MINUTE = 60L;
    private static final long DAY = 24L * 60L * MINUTE;

    private static final String NOT_SUPPORTED = "This device's firmware does not support this setting.";

    /** Calls about the account; every other call names a device. */
    private static final Set<String> ACCOUNT_METHODS = new HashSet<>(Arrays.asList(
            "login", "getDevices", "addDevice", "addDosetronicDevice", "registerPushToken", "addDebugLog"));

    /** Calls that name a Dosetronic by dosetronic_device_id; the rest name an Alkatronic by device_id. */
    private static final Set<String> DOSETRONIC_METHODS = new HashSet<>(Arrays.asList(
            "getDosetronicDevice", "dosetronicGoCrazy", "applyDosetronicSettings", "downloadDosetronicDoseRecords",
            "getDosetronicActionHistory", "getDosetronicPumpSchedules", "setDosetronicPumpSchedules", "calibrateDosetronicPump"));

    /** Mode switches: method -> key in the Alkatronic's settings (1 on, 0 off). */
    private static final Map<String, String> MODE_KEYS = new HashMap<>();

    /** Calls a device takes only when its firmware allows the feature: method -> is_allow_* flag. */
    private static final Map<String, String> FEATURE_FLAGS = new HashMap<>();

    static {
        MODE_KEYS.put("updateActionMode", "is_action_mode_on");
        MODE_KEYS.put("updateWashOutMode", "is_washout_mode_on");
        MODE_KEYS.put("updateDosetronicMode", "is_dosetronic_mode_on");
        MODE_KEYS.put("updateFastMode", "is_fast_mode_on");

        FEATURE_FLAGS.put("updateDosetronicMode", "is_allow_dosetronic_settings");
        FEATURE_FLAGS.put("updateFastMode", "is_allow_dosetronic_settings");
        FEATURE_FLAGS.put("updateCorrectionMethod", "is_allow_sda_oda_retest_settings");
        FEATURE_FLAGS.put("refillSolution", "is_allow_mtest_phtest_refill_settings");
        FEATURE_FLAGS.put("testMotorAccuracy", "is_allow_mtest_phtest_refill_settings");
        FEATURE_FLAGS.put("testPHProbeCalibration", "is_allow_mtest_phtest_refill_settings");
        FEATURE_FLAGS.put("updateRefillAlert", "is_use_record_format_v2");
        FEATURE_FLAGS.put("applyDeviceSettings", "is_allow_plug_settings");
        FEATURE_FLAGS.put("calibrationBNCProbe", "is_allow_k_bnc_settings");
    }

    private static final String CORRECTION_METHOD_PAGE = "<html><head><title>Correction methods</title></head><body>"
            + "<h1>Correction methods</h1>"
            + "<p>After each measurement the Alkatronic compares the dKH value with your reference range. "
            + "The correction method decides what it does when the value lies outside that range.</p>"
            + "<p><b>Off</b>: the Alkatronic only measures and alerts; the dosing pumps keep their schedules.</p>"
            + "<p><b>SDA (Selective Dosing Adjustment)</b>: the Alkatronic doses buffer once, for this "
            + "deviation only, and measures again after the retest interval.</p>"
            + "<p><b>ODA (Overall Dosing Adjustment)</b>: the Alkatronic changes the daily dose of the "
            + "linked dosing pump step by step, so that later measurements stay inside the range.</p>"
            + "</body></html>";

    private final HttpServer mServer;
    private final JSONObject mState;
    private final Set<String> mSessionTokens = new HashSet<>();
    private final List<String> mCallMethods = new ArrayList<>();
    private final List<JSONObject> mCallBodies = new ArrayList<>();

    //----------------------------------------------------------------------------------------------
    // Start / stop
    //----------------------------------------------------------------------------------------------
    /**
     * Loads the seed and starts serving on 127.0.0.1 at a free port.
     */
    public static CloudStandIn start() {
        try {
            return new CloudStandIn();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The cloud stand-in could not start", e);
        }
    }

    private CloudStandIn() throws IOException, JSONException {
        InputStream seed = CloudStandIn.class.getResourceAsStream("/cloud-seed.json");

        if (seed == null) {
            throw new IOException("cloud-seed.json is not on the classpath");
        }

        mState = new JSONObject(read(seed));
        resolveTimes(mState, now());

        // Records are kept oldest first, as getRecords answers them.
        for (JSONObject device : list(mState.getJSONArray("alkatronic_devices"))) {
            device.put("records", sorted(device.getJSONArray("records"), "record_time", false));
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CloudStandIn.this.handle(exchange);
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    //----------------------------------------------------------------------------------------------
    // Read access for tests (live objects of the state; read them after the app's call returned)
    //----------------------------------------------------------------------------------------------
    /**
     * The whole state: "account", "alkatronic_devices", "dosetronic_devices", "templates".
     */
    public synchronized JSONObject state() {
        return mState;
    }

    public synchronized JSONObject account() {
        return mState.optJSONObject("account");
    }

    /**
     * The Alkatronic with this id, as held: its fields, "settings", "records" and "service".
     */
    public synchronized JSONObject alkatronic(int id) {
        return findById("alkatronic_devices", "id", id);
    }

    /**
     * The Dosetronic with this dosetronic_device_id: its fields, "schedules", "dose_logs",
     * "actions" and "service".
     */
    public synchronized JSONObject dosetronic(int dosetronicDeviceId) {
        return findById("dosetronic_devices", "dosetronic_device_id", dosetronicDeviceId);
    }

    /**
     * The bodies of every /api/<method> request received so far, oldest first, refused ones
     * included.
     */
    public synchronized List<JSONObject> calls(String method) {
        List<JSONObject> bodies = new ArrayList<>();

        for (int i = 0; i < mCallMethods.size(); i++) {
            if (mCallMethods.get(i).equals(method)) {
                bodies.add(mCallBodies.get(i));
            }
        }

        return bodies;
    }

    //----------------------------------------------------------------------------------------------
    // HTTP
    //----------------------------------------------------------------------------------------------
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String httpMethod = exchange.getRequestMethod();

            if (path.equals("/correction-method") && httpMethod.equals("GET")) {
                write(exchange, 200, "text/html; charset=utf-8", CORRECTION_METHOD_PAGE);
            } else if (path.startsWith("/api/") && httpMethod.equals("POST")) {
                JSONObject body;

                try {
                    body = new JSONObject(read(exchange.getRequestBody()));
                } catch (JSONException e) {
                    write(exchange, 400, "text/plain; charset=utf-8", "The body is not a JSON object.");
                    return;
                }

                write(exchange, 200, "application/json; charset=utf-8", answer(path.substring(5), body).toString());
            } else {
                write(exchange, 404, "text/plain; charset=utf-8", "Not found: " + httpMethod + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String method, JSONObject body) {
        mCallMethods.add(method);
        mCallBodies.add(body);

        try {
            Object data = dispatch(method, body);
            return data == null ? json("result", true) : json("result", true, "data", data);
        } catch (Refusal e) {
            return json("result", false, "message", e.getMessage());
        } catch (JSONException e) {
            // A missing or mistyped parameter.
            return json("result", false, "message", "Invalid request: " + e.getMessage());
        }
    }

    //----------------------------------------------------------------------------------------------
    // The service
    //----------------------------------------------------------------------------------------------
    private Object dispatch(String method, JSONObject body) throws Refusal, JSONException {
        JSONObject account = mState.getJSONObject("account");
        long now = now();

        if (method.equals("login")) {
            check(account.getString("email").equalsIgnoreCase(body.optString("email").trim())
                    && account.getString("password").equals(body.optString("password")), "Incorrect email or password.");
            String sessionToken = UUID.randomUUID().toString();
            mSessionTokens.add(sessionToken);
            return json("session_token", sessionToken, "is_enable_remote_log", account.getBoolean("is_enable_remote_log"));
        }

        check(mSessionTokens.contains(body.optString("session_token")), "Your session has expired. Please log in again.");

        JSONObject device = null;
        JSONObject settings = null;

        if (DOSETRONIC_METHODS.contains(method)) {
            device = ownedDevice("dosetronic_devices", "dosetronic_device_id", body.getInt("dosetronic_device_id"));
        } else if (!ACCOUNT_METHODS.contains(method)) {
            device = ownedDevice("alkatronic_devices", "id", body.getInt("device_id"));
            settings = device.getJSONObject("settings");
        }

        String featureFlag = FEATURE_FLAGS.get(method);
        check(featureFlag == null || device.optBoolean(featureFlag), NOT_SUPPORTED);

        switch (method) {
            //--------------------------------------------------------------------------------------
            // Account
            //--------------------------------------------------------------------------------------
            case "getDevices": {
                JSONArray alkatronicDevices = new JSONArray();
                JSONArray dosetronicDevices = new JSONArray();

                for (JSONObject alkatronic : owned("alkatronic_devices")) {
                    alkatronicDevices.put(alkatronicReply(alkatronic));
                }

                for (JSONObject dosetronic : owned("dosetronic_devices")) {
                    dosetronicDevices.put(dosetronicReply(dosetronic, now));
                }

                return json("alkatronic_devices", alkatronicDevices, "dosetronic_devices", dosetronicDevices);
            }
            case "addDevice":
            case "addDosetronicDevice":
                addDevice(method.equals("addDevice"), body.getString("serial_number").trim());
                return null;
            case "registerPushToken": {
                String pushToken = body.getString("push_token").trim();
                check(!pushToken.isEmpty(), "The push token is empty.");
                JSONArray pushTokens = array(account, "push_tokens");

                if (!contains(pushTokens, pushToken)) {
                    pushTokens.put(pushToken);
                }

                return null;
            }
            case "addDebugLog":
                array(account, "debug_logs").put(json("tag", body.getString("tag"), "message", body.getString("message"), "time", now));
                return null;

            //--------------------------------------------------------------------------------------
            // Alkatronic
            //--------------------------------------------------------------------------------------
            case "getDevice": {
                int version = body.getInt("version");
                check(version == 1 || version == 2, "Unknown device format version " + version + ".");
                // One object holds both formats: Device's flat keys and AlkatronicDeviceV2's.
                return alkatronicReply(device);
            }
            case "getRecords": {
                int days = body.getInt("days");
                check(days >= 1, "At least one day of records must be asked for.");
                JSONArray records = new JSONArray();

                for (JSONObject record : list(device.getJSONArray("records"))) {
                    if (record.getLong("record_time") >= now - days * DAY) {
                        records.put(copy(record));
                    }
                }

                return records;
            }
            case "editRecord": {
                JSONObject record = null;
                int isHidden = body.getInt("is_hidden");

                for (JSONObject candidate : list(device.getJSONArray("records"))) {
                    if (candidate.getLong("record_time") == body.getLong("record_time")) {
                        record = candidate;
                    }
                }

                check(record != null, "There is no record at that time.");
                check(isHidden >= -1 && isHidden <= 1, "is_hidden must be -1, 0 or 1.");

                if (!body.isNull("note")) {
                    record.put("note", body.getString("note"));
                }

                if (isHidden >= 0) {
                    record.put("is_hidden", isHidden);
                }

                return null;
            }
            case "extraMeasure":
            case "goCrazy":
            case "dosetronicGoCrazy":
                queue(device, method, body, now);
                return null;
            case "testMotorAccuracy":
                motor(body, "ABCD");
                queue(device, method, body, now);
                return null;
            case "testPHProbeCalibration":
                service(device).put("is_ph_probe_test_on", body.getBoolean("is_test"));
                queue(device, method, body, now);
                return null;
            case "updateAlkatronicSettings": {
                String key = body.getString("key");
                String value = body.getString("value");
                check(key.equals("reset-ph-probe-calibration"), "Unknown setting " + key + ".");
                check(device.getBoolean("is_allow_reset_ph_probe_calibration_settings"), NOT_SUPPORTED);

                if (value.equals("1")) {
                    device.put("last_calibrate_p", 0);
                    service(device).put("ph_calibration", new JSONArray());
                }

                object(service(device), "device_settings").put(key, value);
                return null;
            }
            case "applyDeviceSettings": {
                String key = body.getString("key");
                String value = body.getString("value");
                check(body.getString("device_type").equals("alkatronic"), "Unknown device type " + body.getString("device_type") + ".");
                check(key.matches("plug-[12]-mac-address"), "Unknown setting " + key + ".");
                check(value.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"), value + " is not a MAC address.");
                object(service(device), "device_settings").put(key, value);
                return null;
            }
            case "updateGeneralSettings": {
                int measureInterval = body.getInt("measure_interval");
                int retestDuration = body.getInt("retest_duration");
                int lowerKh = body.getInt("lower_kh");
                int upperKh = body.getInt("upper_kh");
                int kValue = body.getInt("k_value");
                int aquariumVolume = body.getInt("aquarium_volume");
                int lowestKh = device.getBoolean("is_allow_super_low_reference_settings") ? 100 : 500;
                check(measureInterval >= 1 && measureInterval <= 12, "The measure interval must be 1 to 12 hours.");
                check(retestDuration >= 1 && retestDuration <= 3, "The retest interval must be 1 to 3 hours.");
                check(lowerKh >= lowestKh && lowerKh <= 990, String.format("The lower reference must be %.2f to 9.90 dKH.", lowestKh / 100.0));
                check(upperKh >= 550 && upperKh <= 1300, "The upper reference must be 5.50 to 13.00 dKH.");
                check(kValue == 0 || (kValue >= 80 && kValue <= 120), "The baseline calibration must be 0.80 to 1.20.");
                check(aquariumVolume >= 0, "The aquarium volume cannot be negative.");
                settings.put("measure_interval", measureInterval);
                settings.put("retest_duration", retestDuration);
                settings.put("lower_kh", lowerKh);
                settings.put("upper_kh", upperKh);
                settings.put("baseline_calibration", kValue);
                settings.put("aquarium_volume", aquariumVolume);
                settings.put("settings_update_time", now);
                settings.put("next_test_time", now + measureInterval * 60 * MINUTE);
                return null;
            }
            case "resetTestCounter": {
                long resetTime = body.getLong("reset_time");
                int count = 0;
                check(resetTime > 0 && resetTime <= now, "The reset date cannot be in the future.");

                // The hose has done the tests since the day it was replaced.
                for (JSONObject record : list(device.getJSONArray("records"))) {
                    if (record.getLong("record_time") >= resetTime) {
                        count++;
                    }
                }

                device.put("last_reset_test_counter_time", resetTime);
                settings.put("current_test_count", count);
                return null;
            }
            case "updateActionMode":
            case "updateWashOutMode":
            case "updateDosetronicMode":
            case "updateFastMode":
                settings.put(MODE_KEYS.get(method), body.getBoolean("is_on") ? 1 : 0);
                return null;
            case "updateCorrectionMethod": {
                int correctionMethod = body.getInt("correction_method");
                check(correctionMethod >= 0 && correctionMethod <= 2, "Unknown correction method " + correctionMethod + ".");
                settings.put("correction_method", correctionMethod);
                return null;
            }
            case "refillSolution": {
                String name = solution(body);
                int volume = body.getInt("volume");
                check(volume > 0, "The refilled volume must be more than 0 ml.");
                object(service(device), "refills").put(name, json("volume", volume, "time", now));
                return null;
            }
            case "updateRefillAlert": {
                String name = solution(body);
                int volume = body.getInt("volume");
                check(volume >= 0, "The alert volume cannot be negative.");
                settings.put(name.equals("acid") ? "reagent_alert" : "dose_buffer_alert", volume);
                return null;
            }
            case "updateDKHAlert": {
                int type = body.getInt("type");
                check(type >= 0 && type <= 3, "Unknown dKH alert type " + type + ".");
                settings.put("dkh_alert_type", type);
                return null;
            }
            case "calibrateMotor": {
                String motor = motor(body, "ACD");

                if (body.getBoolean("is_start")) {
                    queue(device, method, body, now);
                    return null;
                }

                int volume = body.getInt("volume");
                int minimum = motor.equals("A") ? 3500 : 500;
                int maximum = motor.equals("A") ? 8000 : 2000;
                check(volume >= minimum && volume <= maximum,
                        String.format("The volume measured for pump %s must be %.1f to %.1f ml.", motor, minimum / 100.0, maximum / 100.0));
                object(service(device), "motor_calibration").put(motor, volume);
                device.put("last_calibrate_" + motor.toLowerCase(), now);
                return null;
            }
            case "calibrationPHProbe":
            case "calibrationBNCProbe": {
                boolean isPH = method.equals("calibrationPHProbe");
                int value = body.getInt("value");
                // The calibration solutions are pH 4 to 10, sent as whole numbers.
                check(value >= 4 && value <= 10, (isPH ? "The pH electrode" : "The BNC probe") + " calibrates with solutions of 4 to 10 only.");
                array(service(device), isPH ? "ph_calibration" : "bnc_calibration").put(json("value", value, "time", now));

                if (isPH) {
                    device.put("last_calibrate_p", now);
                }

                return null;
            }
            case "snoozeCalibrationAlert": {
                String motor = body.getString("motor").trim();
                check(!motor.isEmpty(), "No pump named.");
                object(service(device), "snoozed_calibration_alerts").put(motor, now + DAY);
                return null;
            }

            //--------------------------------------------------------------------------------------
            // Dosetronic
            //--------------------------------------------------------------------------------------
            case "getDosetronicDevice":
                return dosetronicReply(device, now);
            case "applyDosetronicSettings": {
                String serialNumber = body.getString("alkatronic_serial_number").trim();
                boolean isOwned = false;

                for (JSONObject alkatronic : owned("alkatronic_devices")) {
                    isOwned |= alkatronic.getString("serial_number").equalsIgnoreCase(serialNumber);
                }

                check(serialNumber.isEmpty() || isOwned, "There is no Alkatronic " + serialNumber + " in your account.");
                device.put("alkatronic_serial_number", serialNumber);
                addAction(device, "link_alkatronic", serialNumber.isEmpty() ? "Unlink Alkatronic" : "Link Alkatronic " + serialNumber, now);
                return null;
            }
            case "downloadDosetronicDoseRecords":
                return copy(sorted(device.getJSONArray("dose_logs"), "record_time", false));
            case "getDosetronicActionHistory":
                return copy(sorted(device.getJSONArray("actions"), "create_time", true));
            case "getDosetronicPumpSchedules": {
                int pumpId = pump(body);
                JSONArray schedules = new JSONArray();

                for (JSONObject schedule : list(device.getJSONArray("schedules"))) {
                    if (schedule.getInt("pump_id") == pumpId) {
                        schedules.put(copy(schedule).put("dosetronic_device_id", device.getInt("dosetronic_device_id")));
                    }
                }

                return sorted(schedules, "time_of_day", false);
            }
            case "setDosetronicPumpSchedules": {
                int pumpId = pump(body);
                JSONArray schedules = new JSONArray();
                Set<Integer> times = new HashSet<>();
                int dailyVolume = 0;

                for (JSONObject schedule : list(device.getJSONArray("schedules"))) {
                    if (schedule.getInt("pump_id") != pumpId) {
                        schedules.put(schedule);
                    }
                }

                for (JSONObject given : list(body.getJSONArray("schedules"))) {
                    int hour = given.getInt("hour");
                    int minute = given.getInt("minute");
                    int volume = given.getInt("volume");
                    int adjustedVolume = given.getInt("adjusted_volume");
                    check(hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59, "A dose time must be 00:00 to 23:59.");
                    check(volume >= 0 && adjustedVolume >= 0, "A dose volume cannot be negative.");
                    check(times.add(hour * 60 + minute), String.format("Two doses at %02d:%02d.", hour, minute));
                    long createTime = given.optLong("create_time") > 0 ? given.getLong("create_time") : now;
                    schedules.put(json("pump_id", pumpId, "dosetronic_device_id", device.getInt("dosetronic_device_id"),
                            "hour", hour, "minute", minute, "volume", volume, "adjusted_volume", adjustedVolume,
                            "create_time", createTime, "update_time", now));
                    // The pump doses the adjusted volume where one is set.
                    dailyVolume += adjustedVolume > 0 ? adjustedVolume : volume;
                }

                device.put("schedules", schedules);
                device.put("pump_" + pumpId + "_daily_volume", dailyVolume);
                addAction(device, "set_schedule", "Update schedule of pump " + pumpId, now);
                return null;
            }
            case "calibrateDosetronicPump": {
                int pumpId = pump(body);

                if (body.getBoolean("is_start")) {
                    queue(device, method, body, now);
                    addAction(device, "calibrate_pump", "Start calibration of pump " + pumpId, now);
                    return null;
                }

                int volume = body.getInt("volume");
                check(volume >= 1000 && volume <= 8000, "The volume measured must be 10.0 to 80.0 ml.");
                object(service(device), "pump_calibration").put(String.valueOf(pumpId), volume);
                addAction(device, "calibrate_pump", "Calibrate pump " + pumpId, now);
                return null;
            }
        }

        throw new Refusal("Unknown request " + method + ".");
    }

    //----------------------------------------------------------------------------------------------
    // Answers
    //----------------------------------------------------------------------------------------------
    /**
     * The device's own fields, plus "device_id" and its settings both flattened (Device) and
     * nested (AlkatronicDeviceV2).
     */
    private static JSONObject alkatronicReply(JSONObject device) throws JSONException {
        JSONObject reply = scalars(device);
        JSONObject settings = device.getJSONObject("settings");
        reply.put("device_id", device.getInt("id"));

        for (String key : keys(settings)) {
            reply.put(key, settings.get(key));
        }

        reply.put("settings", copy(settings));
        return reply;
    }

    /**
     * The device's own fields with each pump's total of the last 24 hours from its dose logs.
     */
    private static JSONObject dosetronicReply(JSONObject device, long now) throws JSONException {
        JSONObject reply = scalars(device);

        for (int pumpId = 1; pumpId <= 5; pumpId++) {
            int total = 0;

            for (JSONObject log : list(device.getJSONArray("dose_logs"))) {
                if (log.getInt("pump_id") == pumpId && log.getLong("record_time") >= now - DAY) {
                    total += log.getInt("dose_volume");
                }
            }

            reply.put("pump_" + pumpId + "_last_24_hour_total_dose_volume", total);
        }

        return reply;
    }

    //----------------------------------------------------------------------------------------------
    // State helpers
    //----------------------------------------------------------------------------------------------
    private int userId() throws JSONException {
        return mState.getJSONObject("account").getInt("user_id");
    }

    private List<JSONObject> owned(String listKey) throws JSONException {
        List<JSONObject> devices = new ArrayList<>();

        for (JSONObject device : list(mState.getJSONArray(listKey))) {
            if (device.getInt("user_id") == userId()) {
                devices.add(device);
            }
        }

        return devices;
    }

    private JSONObject ownedDevice(String listKey, String idKey, int id) throws JSONException, Refusal {
        for (JSONObject device : owned(listKey)) {
            if (device.getInt(idKey) == id) {
                return device;
            }
        }

        throw new Refusal("Device " + id + " is not in your account.");
    }

    private JSONObject findById(String listKey, String idKey, int id) {
        for (JSONObject device : list(mState.optJSONArray(listKey))) {
            if (device.optInt(idKey) == id) {
                return device;
            }
        }

        return null;
    }

    /**
     * Adds a device made from the seed's template; a serial number already in the account is
     * left as it is.
     */
    private void addDevice(boolean isAlkatronic, String serialNumber) throws JSONException, Refusal {
        String listKey = isAlkatronic ? "alkatronic_devices" : "dosetronic_devices";
        String idKey = isAlkatronic ? "id" : "dosetronic_device_id";
        JSONArray devices = mState.getJSONArray(listKey);
        int lastId = 0;
        check(!serialNumber.isEmpty(), "Please enter the serial number.");

        for (JSONObject device : list(devices)) {
            if (device.getString("serial_number").equalsIgnoreCase(serialNumber)) {
                check(device.getInt("user_id") == userId(), "This device belongs to another account.");
                return;
            }

            lastId = Math.max(lastId, device.getInt(idKey));
        }

        JSONObject device = copy(mState.getJSONObject("templates").getJSONObject(isAlkatronic ? "alkatronic" : "dosetronic"));
        device.put(idKey, lastId + 1);
        device.put("user_id", userId());
        device.put("serial_number", serialNumber);

        if (device.getString("friendly_name").isEmpty()) {
            device.put("friendly_name", serialNumber);
        }

        devices.put(device);
    }

    /**
     * What the device fetches from the service: queued commands, settings, calibration points.
     */
    private static JSONObject service(JSONObject device) throws JSONException {
        return object(device, "service");
    }

    private static void queue(JSONObject device, String method, JSONObject body, long now) throws JSONException {
        JSONObject command = copy(body);
        command.remove("session_token");
        command.remove("device_id");
        command.remove("dosetronic_device_id");
        command.put("command", method);
        command.put("time", now);
        array(service(device), "commands").put(command);
    }

    private static void addAction(JSONObject device, String action, String description, long now) throws JSONException {
        array(device, "actions").put(json("action", action, "description", description, "create_time", now,
                "update_time", now, "expiry_time", now + DAY, "is_completed", 0, "is_sync", 0,
                "sync_hash", String.format("%08x", (action + description + now).hashCode())));
    }

    private static String motor(JSONObject body, String motors) throws JSONException, Refusal {
        String motor = body.getString("motor");
        check(motor.length() == 1 && motors.contains(motor), "Unknown pump " + motor + ".");
        return motor;
    }

    private static int pump(JSONObject body) throws JSONException, Refusal {
        int pumpId = body.getInt("pump_id");
        check(pumpId >= 1 && pumpId <= 5, "Unknown pump " + pumpId + ".");
        return pumpId;
    }

    private static String solution(JSONObject body) throws JSONException, Refusal {
        String name = body.getString("name");
        check(name.equals("acid") || name.equals("buffer"), "Unknown solution " + name + ".");
        return name;
    }

    //----------------------------------------------------------------------------------------------
    // JSON helpers
    //----------------------------------------------------------------------------------------------
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void check(boolean isAccepted, String message) throws Refusal {
        if (!isAccepted) {
            throw new Refusal(message);
        }
    }

    /**
     * Seed times: "x_age_minutes": n becomes "x": now - n minutes, "x_in_minutes": n becomes
     * "x": now + n minutes (seconds).
     */
    private static void resolveTimes(Object node, long now) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                resolveTimes(((JSONArray) node).get(i), now);
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;

            for (String key : keys(object)) {
                if (key.endsWith("_age_minutes")) {
                    object.put(key.substring(0, key.length() - 12), now - object.getLong(key) * MINUTE);
                    object.remove(key);
                } else if (key.endsWith("_in_minutes")) {
                    object.put(key.substring(0, key.length() - 11), now + object.getLong(key) * MINUTE);
                    object.remove(key);
                } else {
                    resolveTimes(object.get(key), now);
                }
            }
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();

        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        return object;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();

        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }

        return keys;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();

        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.optJSONObject(i));
        }

        return objects;
    }

    /**
     * The objects ordered by a key ("time_of_day" = hour and minute); newest first keeps the
     * later added first among equal keys.
     */
    private static JSONArray sorted(JSONArray array, final String key, final boolean isNewestFirst) {
        List<JSONObject> objects = list(array);

        if (isNewestFirst) {
            Collections.reverse(objects);
        }

        Collections.sort(objects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                long order = key.equals("time_of_day")
                        ? (a.optLong("hour") * 60 + a.optLong("minute")) - (b.optLong("hour") * 60 + b.optLong("minute"))
                        : a.optLong(key) - b.optLong(key);
                return Long.signum(isNewestFirst ? -order : order);
            }
        });
        return new JSONArray(objects);
    }

    private static JSONObject scalars(JSONObject object) throws JSONException {
        JSONObject scalars = new JSONObject();

        for (String key : keys(object)) {
            Object value = object.get(key);

            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                scalars.put(key, value);
            }
        }

        return scalars;
    }

    private static JSONObject object(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONObject(key) == null) {
            parent.put(key, new JSONObject());
        }

        return parent.getJSONObject(key);
    }

    private static JSONArray array(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONArray(key) == null) {
            parent.put(key, new JSONArray());
        }

        return parent.getJSONArray(key);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }

        return false;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return new JSONArray(array.toString());
    }

    private static String read(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int length;

            while ((length = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, length);
            }

            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    private static void write(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(bytes);
        outputStream.close();
    }

    /**
     * The service refuses the request with this message.
     */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }
}
