package net.dramelix.alkatronic.lite;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.dramelix.alkatronic.lite.models.AlkatronicDeviceV2;
import net.dramelix.alkatronic.lite.models.Device;
import net.dramelix.alkatronic.lite.models.DosetronicAction;
import net.dramelix.alkatronic.lite.models.DosetronicDevice;
import net.dramelix.alkatronic.lite.models.DosetronicPumpLog;
import net.dramelix.alkatronic.lite.models.DosetronicPumpSchedule;
import net.dramelix.alkatronic.lite.models.LoginResponse;
import net.dramelix.alkatronic.lite.models.Record;

/**
 * Client of the devices' cloud service.
 *
 * Endpoint convention:
 * - every call is an HTTP POST to {@code <webDomain>/api/<methodName>}, where methodName is the
 *   Java method name below (e.g. /api/getRecords) and webDomain the "webDomain" setting;
 * - the body is a JSON object (Content-Type application/json) holding the method's parameters in
 *   snake_case (listed at each method) plus "session_token" (empty when logged out);
 * - the reply is HTTP 200 with {"result": true, "data": <object | array | absent>} on success, or
 *   {"result": false, "message": "<text>"} when the service refuses. Any other status, an I/O
 *   error or a reply that does not parse calls fail() (fail(String) gets the service's message
 *   where the callback has it);
 * - calls run one after another on a single background thread, and callbacks are invoked on that
 *   thread, so activities post to the UI thread themselves.
 */
public class APIManager {

    /**
     * Empty until a login succeeds; LoginActivity treats a non-empty token as logged in. Every
     * request copies it into its body when it is queued.
     */
    public static String sessionToken = "";

    private static String sWebDomain = Constants.WEB_DOMAIN;
    /**
     * False until a login response turns it on, so debug logs sent before the first login are
     * dropped.
     */
    private static boolean sIsEnableRemoteLog = false;

    /**
     * Milliseconds: 15 s to connect. The read limit applies to each wait for data, not to the
     * whole reply.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * One thread means requests run strictly in the order they were queued. A slow one holds up
     * all that follow, and so does a callback that blocks, since callbacks run on this thread too.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "APIManager");
            // Pending requests must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    //----------------------------------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------------------------------
    /**
     * Every callback below except LoginCallback has this fail(), called when the request fails or
     * the service refuses it.
     */
    public interface FailCallback {
        void fail();
    }

    /**
     * A callback whose success carries no data.
     */
    public interface SimpleCallback extends FailCallback {
        void success();
    }

    /**
     * A simple callback that also takes the service's message when a request is refused with one;
     * fail() is still called for any other failure.
     */
    public interface MessageCallback extends SimpleCallback {
        void fail(String message);
    }

    public interface LoginCallback {
        void success(LoginResponse loginResponse);

        /**
         * @param message the service's message, or null when the service could not be reached
         */
        void fail(String message);
    }

    public interface GetDevicesCallback extends FailCallback {
        void success(ArrayList<Device> alkatronicDevices, ArrayList<DosetronicDevice> dosetronicDevices);
    }

    public interface GetDeviceCallback extends FailCallback {
        void success(Device device);
    }

    public interface GetAlkatronicDeviceV2Callback extends FailCallback {
        void success(AlkatronicDeviceV2 alkatronicDevice);
    }

    public interface GetRecordsCallback extends FailCallback {
        void success(ArrayList<Record> records);
    }

    public interface GetDosetronicDeviceCallback extends FailCallback {
        void success(DosetronicDevice dosetronicDevice);
    }

    public interface DownloadDosetronicDoseRecordsCallback extends FailCallback {
        void success(DosetronicPumpLog[] logs);
    }

    public interface GetDosetronicPumpSchedulesCallback extends FailCallback {
        void success(DosetronicPumpSchedule[] schedules);
    }

    public interface GetDosetronicActionHistoryCallback extends FailCallback {
        void success(DosetronicAction[] actions);
    }

    public interface ExtraMeasureCallback extends SimpleCallback {}
    public interface GoCrazyCallback extends SimpleCallback {}
    public interface DosetronicGoCrazyCallback extends SimpleCallback {}
    public interface UpdateAlkatronicSettingsCallback extends SimpleCallback {}
    public interface ApplyDosetronicSettingsCallback extends SimpleCallback {}
    public interface ApplyDeviceSettingsCallback extends SimpleCallback {}
    public interface SetDosetronicPumpSchedulesCallback extends SimpleCallback {}
    public interface CalibrateDosetronicPumpCallback extends SimpleCallback {}
    public interface CalibrateMotorCallback extends SimpleCallback {}
    public interface CalibrationPHProbeCallback extends MessageCallback {}
    public interface CalibrationBNCProbeCallback extends MessageCallback {}
    public interface EditRecordCallback extends SimpleCallback {}
    public interface UpdateGeneralSettingsCallback extends SimpleCallback {}
    public interface ResetTestCounterCallback extends SimpleCallback {}
    public interface UpdateActionModeCallback extends SimpleCallback {}
    public interface UpdateWashOutModeCallback extends SimpleCallback {}
    public interface UpdateDosetronicModeCallback extends SimpleCallback {}
    public interface UpdateFastModeCallback extends SimpleCallback {}
    public interface UpdateCorrectionMethodCallback extends SimpleCallback {}
    public interface RefillSolutionCallback extends SimpleCallback {}
    public interface UpdateRefillAlertCallback extends SimpleCallback {}
    public interface UpdateDKHAlertCallback extends SimpleCallback {}
    public interface TestMotorAccuracyCallback extends SimpleCallback {}
    public interface TestPHProbeCalibrationCallback extends SimpleCallback {}

    //----------------------------------------------------------------------------------------------
    // Setup
    //----------------------------------------------------------------------------------------------
    /**
     * Reads the service address from the "webDomain" setting; without it Constants.WEB_DOMAIN is
     * used.
     */
    public static void prepare(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String webDomain = prefs.getString("webDomain", Constants.WEB_DOMAIN);

        if (webDomain == null || webDomain.isEmpty()) {
            webDomain = Constants.WEB_DOMAIN;
        }

        // "http://host/" and "http://host" give the same request addresses.
        while (webDomain.endsWith("/")) {
            webDomain = webDomain.substring(0, webDomain.length() - 1);
        }

        sWebDomain = webDomain;
    }

    public static String getWebDomain() {
        return sWebDomain;
    }

    //----------------------------------------------------------------------------------------------
    // Account
    //----------------------------------------------------------------------------------------------
    /**
     * Body: email, password. Data: {"session_token": "...", "is_enable_remote_log": true|false}.
     * The token is kept for every later call, and the flag decides whether addDebugLog sends.
     */
    public static void login(String email, String password, final LoginCallback callback) {
        // Reply(null) because LoginCallback is not a FailCallback. fail(String) is overridden to
        // pass the message, or null, straight through.
        request("login", new Reply(null) {
            @Override
            void success(Object data) throws JSONException {
                LoginResponse loginResponse = new LoginResponse(object(data));
                // The token is stored before the callback runs. A request queued from the
                // callback, as LoginActivity's reloadDevices does, reads sessionToken at queue
                // time and so carries the new token.
                APIManager.sessionToken = loginResponse.sessionToken;
                APIManager.sIsEnableRemoteLog = loginResponse.isEnableRemoteLog;
                callback.success(loginResponse);
            }

            @Override
            void fail(String message) {
                callback.fail(message);
            }
        }, "email", email, "password", password);
    }

    /**
     * Body: -. Data: {"alkatronic_devices": [Device, ...], "dosetronic_devices": [DosetronicDevice, ...]}.
     */
    public static void getDevices(final GetDevicesCallback callback) {
        request("getDevices", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                JSONObject devices = object(data);
                // Both keys are required. A missing one makes getJSONArray throw and the whole
                // call fails, even if the other list is present. Empty arrays give empty lists.
                JSONArray alkatronicArray = devices.getJSONArray("alkatronic_devices");
                JSONArray dosetronicArray = devices.getJSONArray("dosetronic_devices");
                ArrayList<Device> alkatronicDevices = new ArrayList<>();
                ArrayList<DosetronicDevice> dosetronicDevices = new ArrayList<>();

                for (int i = 0; i < alkatronicArray.length(); i++) {
                    alkatronicDevices.add(new Device(alkatronicArray.getJSONObject(i)));
                }

                for (int i = 0; i < dosetronicArray.length(); i++) {
                    dosetronicDevices.add(new DosetronicDevice(dosetronicArray.getJSONObject(i)));
                }

                callback.success(alkatronicDevices, dosetronicDevices);
            }
        });
    }

    /**
     * Body: serial_number. Adds an Alkatronic to the account; no data.
     */
    public static void addDevice(String serialNumber) {
        send("addDevice", null, "serial_number", serialNumber);
    }

    /**
     * Body: serial_number. Adds a Dosetronic to the account; no data.
     */
    public static void addDosetronicDevice(String serialNumber) {
        send("addDosetronicDevice", null, "serial_number", serialNumber);
    }

    /**
     * Body: push_token. Stores the push token for the logged-in account; no data.
     */
    public static void registerPushToken(String pushToken) {
        send("registerPushToken", null, "push_token", pushToken);
    }

    /**
     * Body: tag, message. Sent only when the last login response enabled remote logging.
     */
    public static void addDebugLog(String tag, String message) {
        // Checked on the caller's thread, so with logging off nothing is queued.
        if (sIsEnableRemoteLog) {
            send("addDebugLog", null, "tag", tag, "message", message);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Alkatronic
    //----------------------------------------------------------------------------------------------
    /**
     * Body: device_id, version = 1. Data: one Device object.
     */
    public static void getDevice(int deviceId, final GetDeviceCallback callback) {
        // The overload is chosen by the callback type, and "version" selects the reply shape, so
        // each version must stay paired with its parser. A bare null callback would not compile,
        // since it matches both overloads.
        request("getDevice", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                callback.success(new Device(object(data)));
            }
        }, "device_id", deviceId, "version", 1);
    }

    /**
     * Body: device_id, version = 2. Data: one AlkatronicDeviceV2 object (with its "settings").
     */
    public static void getDevice(int deviceId, final GetAlkatronicDeviceV2Callback callback) {
        request("getDevice", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                callback.success(new AlkatronicDeviceV2(object(data)));
            }
        }, "device_id", deviceId, "version", 2);
    }

    /**
     * Body: device_id, days. Data: [Record, ...] of the last `days` days, oldest first.
     */
    public static void getRecords(int deviceId, int days, final GetRecordsCallback callback) {
        request("getRecords", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                JSONArray array = array(data);
                ArrayList<Record> records = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    records.add(new Record(array.getJSONObject(i)));
                }

                callback.success(records);
            }
        }, "device_id", deviceId, "days", days);
    }

    /**
     * Body: device_id, record_time (seconds, identifies the record), note (null = unchanged),
     * is_hidden (1 or 0, -1 = unchanged). No data.
     */
    public static void editRecord(int deviceId, long recordTime, String note, int isHidden, EditRecordCallback callback) {
        // A null note goes out as JSON null (see request), not as an absent key.
        send("editRecord", callback, "device_id", deviceId, "record_time", recordTime, "note", note, "is_hidden", isHidden);
    }

    /**
     * Body: device_id. Starts a measurement now; no data.
     */
    public static void extraMeasure(int deviceId, ExtraMeasureCallback callback) {
        send("extraMeasure", callback, "device_id", deviceId);
    }

    /**
     * Body: device_id. Sent when the dashboard opens; no data.
     */
    public static void goCrazy(int deviceId, GoCrazyCallback callback) {
        send("goCrazy", callback, "device_id", deviceId);
    }

    /**
     * Body: device_id, key, value (both strings, e.g. "reset-ph-probe-calibration" = "1"). No data.
     */
    public static void updateAlkatronicSettings(int deviceId, String key, String value, UpdateAlkatronicSettingsCallback callback) {
        send("updateAlkatronicSettings", callback, "device_id", deviceId, "key", key, "value", value);
    }

    /**
     * Body: device_id, device_type ("alkatronic"), key (e.g. "plug-1-mac-address"), value. No data.
     */
    public static void applyDeviceSettings(int deviceId, String deviceType, String key, String value, ApplyDeviceSettingsCallback callback) {
        send("applyDeviceSettings", callback, "device_id", deviceId, "device_type", deviceType, "key", key, "value", value);
    }

    /**
     * Body: device_id, aquarium_volume (litres), measure_interval, retest_duration (hours),
     * lower_kh, upper_kh (hundredths of dKH), k_value (the baseline calibration). No data.
     */
    public static void updateGeneralSettings(int deviceId, int aquariumVolume, int measureInterval, int retestInterval, int lowerReferenceValue, int upperReferenceValue, int kValue, UpdateGeneralSettingsCallback callback) {
        send("updateGeneralSettings", callback, "device_id", deviceId, "aquarium_volume", aquariumVolume, "measure_interval", measureInterval,
                "retest_duration", retestInterval, "lower_kh", lowerReferenceValue, "upper_kh", upperReferenceValue, "k_value", kValue);
    }

    /**
     * Body: device_id, reset_time (seconds, midnight of the chosen day). No data.
     */
    public static void resetTestCounter(int deviceId, long resetTime, ResetTestCounterCallback callback) {
        send("resetTestCounter", callback, "device_id", deviceId, "reset_time", resetTime);
    }

    /**
     * Body: device_id, is_on (boolean). No data.
     */
    public static void updateActionMode(int deviceId, boolean isOn, UpdateActionModeCallback callback) {
        send("updateActionMode", callback, "device_id", deviceId, "is_on", isOn);
    }

    /**
     * Body: device_id, is_on (boolean). No data.
     */
    public static void updateWashOutMode(int deviceId, boolean isOn, UpdateWashOutModeCallback callback) {
        send("updateWashOutMode", callback, "device_id", deviceId, "is_on", isOn);
    }

    /**
     * Body: device_id, is_on (boolean). No data.
     */
    public static void updateDosetronicMode(int deviceId, boolean isOn, UpdateDosetronicModeCallback callback) {
        send("updateDosetronicMode", callback, "device_id", deviceId, "is_on", isOn);
    }

    /**
     * Body: device_id, is_on (boolean). No data.
     */
    public static void updateFastMode(int deviceId, boolean isOn, UpdateFastModeCallback callback) {
        send("updateFastMode", callback, "device_id", deviceId, "is_on", isOn);
    }

    /**
     * Body: device_id, correction_method (0 off, 1 SDA, 2 ODA). No data.
     */
    public static void updateCorrectionMethod(int deviceId, int correctionMethod, UpdateCorrectionMethodCallback callback) {
        send("updateCorrectionMethod", callback, "device_id", deviceId, "correction_method", correctionMethod);
    }

    /**
     * Body: device_id, name ("acid" or "buffer"), volume (ml). No data.
     */
    public static void refillSolution(int deviceId, String name, int volume, RefillSolutionCallback callback) {
        send("refillSolution", callback, "device_id", deviceId, "name", name, "volume", volume);
    }

    /**
     * Body: device_id, name ("acid" = reagent_alert, "buffer" = dose_buffer_alert), volume (ml,
     * 0 = off). No data.
     */
    public static void updateRefillAlert(int deviceId, String name, int volume, UpdateRefillAlertCallback callback) {
        send("updateRefillAlert", callback, "device_id", deviceId, "name", name, "volume", volume);
    }

    /**
     * Body: device_id, type (0 off, 1 high only, 2 low only, 3 high and low). No data.
     */
    public static void updateDKHAlert(int deviceId, int type, UpdateDKHAlertCallback callback) {
        send("updateDKHAlert", callback, "device_id", deviceId, "type", type);
    }

    /**
     * Body: device_id, motor ("A", "C" or "D"), is_start (true starts the run, volume 0; false
     * sends the measured volume), volume. No data.
     */
    public static void calibrateMotor(int deviceId, String motor, boolean isStart, int volume, CalibrateMotorCallback callback) {
        send("calibrateMotor", callback, "device_id", deviceId, "motor", motor, "is_start", isStart, "volume", volume);
    }

    /**
     * Body: device_id, value. No data; an out-of-range value is refused with a message.
     */
    public static void calibrationPHProbe(int deviceId, int value, CalibrationPHProbeCallback callback) {
        send("calibrationPHProbe", callback, "device_id", deviceId, "value", value);
    }

    /**
     * Body: device_id, value. No data; an out-of-range value is refused with a message.
     */
    public static void calibrationBNCProbe(int deviceId, int value, CalibrationBNCProbeCallback callback) {
        send("calibrationBNCProbe", callback, "device_id", deviceId, "value", value);
    }

    /**
     * Body: device_id, motor (pump letter). No data.
     */
    public static void testMotorAccuracy(int deviceId, String motor, TestMotorAccuracyCallback callback) {
        send("testMotorAccuracy", callback, "device_id", deviceId, "motor", motor);
    }

    /**
     * Body: device_id, is_test (boolean: test mode on or off). No data.
     */
    public static void testPHProbeCalibration(int deviceId, boolean isTest, TestPHProbeCalibrationCallback callback) {
        send("testPHProbeCalibration", callback, "device_id", deviceId, "is_test", isTest);
    }

    /**
     * Body: device_id, motor. Snoozes that motor's calibration reminder; no callback, no data.
     */
    public static void snoozeCalibrationAlert(int deviceId, String motor) {
        send("snoozeCalibrationAlert", null, "device_id", deviceId, "motor", motor);
    }

    //----------------------------------------------------------------------------------------------
    // Dosetronic
    //----------------------------------------------------------------------------------------------
    /**
     * Body: dosetronic_device_id. Data: one DosetronicDevice object.
     */
    public static void getDosetronicDevice(int dosetronicDeviceId, final GetDosetronicDeviceCallback callback) {
        request("getDosetronicDevice", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                callback.success(new DosetronicDevice(object(data)));
            }
        }, "dosetronic_device_id", dosetronicDeviceId);
    }

    /**
     * Body: dosetronic_device_id. Sent when the dashboard opens; no data.
     */
    public static void dosetronicGoCrazy(int dosetronicDeviceId, DosetronicGoCrazyCallback callback) {
        send("dosetronicGoCrazy", callback, "dosetronic_device_id", dosetronicDeviceId);
    }

    /**
     * Body: dosetronic_device_id, alkatronic_serial_number (the Alkatronic to link). No data.
     */
    public static void applyDosetronicSettings(int dosetronicDeviceId, String alkatronicSerialNumber, ApplyDosetronicSettingsCallback callback) {
        send("applyDosetronicSettings", callback, "dosetronic_device_id", dosetronicDeviceId, "alkatronic_serial_number", alkatronicSerialNumber);
    }

    /**
     * Body: dosetronic_device_id. Data: [DosetronicPumpLog, ...].
     */
    public static void downloadDosetronicDoseRecords(int dosetronicDeviceId, final DownloadDosetronicDoseRecordsCallback callback) {
        request("downloadDosetronicDoseRecords", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                JSONArray array = array(data);
                // Sized from the reply, so an empty array gives a zero-length array, never null.
                // The two methods below do the same.
                DosetronicPumpLog[] logs = new DosetronicPumpLog[array.length()];

                for (int i = 0; i < logs.length; i++) {
                    logs[i] = new DosetronicPumpLog(array.getJSONObject(i));
                }

                callback.success(logs);
            }
        }, "dosetronic_device_id", dosetronicDeviceId);
    }

    /**
     * Body: dosetronic_device_id. Data: [DosetronicAction, ...].
     */
    public static void getDosetronicActionHistory(int dosetronicDeviceId, final GetDosetronicActionHistoryCallback callback) {
        request("getDosetronicActionHistory", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                JSONArray array = array(data);
                DosetronicAction[] actions = new DosetronicAction[array.length()];

                for (int i = 0; i < actions.length; i++) {
                    actions[i] = new DosetronicAction(array.getJSONObject(i));
                }

                callback.success(actions);
            }
        }, "dosetronic_device_id", dosetronicDeviceId);
    }

    /**
     * Body: dosetronic_device_id, pump_id (1..5). Data: [DosetronicPumpSchedule, ...].
     */
    public static void getDosetronicPumpSchedules(int dosetronicDeviceId, int pumpId, final GetDosetronicPumpSchedulesCallback callback) {
        request("getDosetronicPumpSchedules", new Reply(callback) {
            @Override
            void success(Object data) throws JSONException {
                JSONArray array = array(data);
                DosetronicPumpSchedule[] schedules = new DosetronicPumpSchedule[array.length()];

                for (int i = 0; i < schedules.length; i++) {
                    schedules[i] = new DosetronicPumpSchedule(array.getJSONObject(i));
                }

                callback.success(schedules);
            }
        }, "dosetronic_device_id", dosetronicDeviceId, "pump_id", pumpId);
    }

    /**
     * Body: dosetronic_device_id, pump_id, schedules: [{"hour", "minute", "volume",
     * "adjusted_volume", "pump_id", "dosetronic_device_id", "create_time", "update_time"}, ...],
     * the pump's whole new schedule (may be empty). No data.
     */
    public static void setDosetronicPumpSchedules(int dosetronicDeviceId, int pumpId, DosetronicPumpSchedule[] schedules, SetDosetronicPumpSchedulesCallback callback) {
        // Built on the caller's thread, so later changes to the schedule objects do not alter the
        // queued request. A null schedules array throws here.
        JSONArray scheduleArray = new JSONArray();

        try {
            for (int i = 0; i < schedules.length; i++) {
                DosetronicPumpSchedule schedule = schedules[i];
                JSONObject scheduleObject = new JSONObject();
                scheduleObject.put("hour", schedule.hour);
                scheduleObject.put("minute", schedule.minute);
                scheduleObject.put("volume", schedule.volume);
                scheduleObject.put("adjusted_volume", schedule.adjustedVolume);
                scheduleObject.put("pump_id", schedule.pumpId);
                scheduleObject.put("dosetronic_device_id", schedule.dosetronicDeviceId);
                scheduleObject.put("create_time", schedule.createTime);
                scheduleObject.put("update_time", schedule.updateTime);
                scheduleArray.put(scheduleObject);
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused by put, and these fields are all integers.
            throw new IllegalStateException(e);
        }

        send("setDosetronicPumpSchedules", callback, "dosetronic_device_id", dosetronicDeviceId, "pump_id", pumpId, "schedules", scheduleArray);
    }

    /**
     * Body: dosetronic_device_id, pump_id, is_start (true starts the run, volume 0; false sends the
     * measured volume), volume (hundredths of ml). No data.
     */
    public static void calibrateDosetronicPump(int dosetronicDeviceId, int pumpId, boolean isStart, int volume, CalibrateDosetronicPumpCallback callback) {
        send("calibrateDosetronicPump", callback, "dosetronic_device_id", dosetronicDeviceId, "pump_id", pumpId, "is_start", isStart, "volume", volume);
    }

    //----------------------------------------------------------------------------------------------
    // Request
    //----------------------------------------------------------------------------------------------
    /**
     * Turns a reply into a callback call. success gets the reply's "data" (a JSONObject, a
     * JSONArray or null); a JSONException thrown while parsing it counts as a failure.
     */
    private static abstract class Reply {
        private final FailCallback mCallback;

        /**
         * callback may be null: send() passes null for fire-and-forget calls, and login passes
         * null because it overrides fail() itself.
         */
        Reply(FailCallback callback) {
            mCallback = callback;
        }

        abstract void success(Object data) throws JSONException;

        /**
         * @param message the service's message when it refused the request, otherwise null
         */
        void fail(String message) {
            // A MessageCallback gets fail(message) only when there is a message. Every other case,
            // including a MessageCallback without one, gets fail(), and a null callback gets
            // nothing.
            if (mCallback instanceof MessageCallback && message != null) {
                ((MessageCallback) mCallback).fail(message);
            } else if (mCallback != null) {
                mCallback.fail();
            }
        }
    }

    /**
     * A request whose success carries no data; callback may be null.
     */
    private static void send(String methodName, final SimpleCallback callback, Object... params) {
        request(methodName, new Reply(callback) {
            @Override
            void success(Object data) {
                // null for calls such as addDevice. The reply is still read, and any failure is
                // dropped.
                if (callback != null) {
                    callback.success();
                }
            }
        }, params);
    }

    /**
     * Queues a POST to <webDomain>/api/<methodName> with the params (name, value, name, value, ...)
     * and the session token as a JSON body, and hands the reply to the given Reply.
     */
    private static void request(final String methodName, final Reply reply, final Object... params) {
        // The address, the body and the session token are all fixed here on the caller's thread. A
        // request queued before login finishes, or before prepare() runs, therefore carries the
        // old token and address.
        final String address = sWebDomain + "/api/" + methodName;
        final JSONObject body = new JSONObject();

        try {
            // params must alternate a String name and its value. An odd count or a non-String name
            // throws here on the caller's thread, and nothing is queued.
            for (int i = 0; i < params.length; i += 2) {
                // put(name, null) would drop the name, so null is sent as JSON null.
                body.put((String) params[i], params[i + 1] == null ? JSONObject.NULL : params[i + 1]);
            }
            body.put("session_token", sessionToken);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object data;

                try {
                    JSONObject response = new JSONObject(post(address, body.toString()));

                    // A missing or false "result" is a refusal even under HTTP 200.
                    if (!response.optBoolean("result", false)) {
                        // isNull covers both an absent message and a JSON null one. Empty text is
                        // also turned into null, so a MessageCallback then gets plain fail().
                        String message = response.isNull("message") ? null : response.optString("message");
                        reply.fail(message == null || message.isEmpty() ? null : message);
                        return;
                    }

                    // Absent data and JSON null data both arrive as null. send() ignores data,
                    // while object() and array() turn null into a failure.
                    data = response.isNull("data") ? null : response.get("data");
                } catch (IOException | JSONException e) {
                    reply.fail(null);
                    return;
                }

                // Parsing runs outside the first try so that its JSONException (a missing key or a
                // wrong type in a model) also becomes fail(null). The parsers above call the
                // callback's success only after every item is built.
                try {
                    reply.success(data);
                } catch (JSONException e) {
                    reply.fail(null);
                }
            }
        });
    }

    /**
     * Posts the JSON body and returns the reply text; any status but 200 is an IOException.
     */
    private static String post(String address, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();

        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends Content-Length and streams without buffering the body. The
            // length must be the UTF-8 byte count, not body.length(): "é" is one char but two
            // bytes.
            connection.setFixedLengthStreamingMode(bytes.length);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.close();

            int status = connection.getResponseCode();

            // A non-200 reply is rejected before reading and its body is never parsed, so a
            // refusal only reaches the callback as HTTP 200 with result false.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + address);
            }

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int length;

            // read returns -1 only at the end of the stream. A wait longer than READ_TIMEOUT
            // throws SocketTimeoutException, which is an IOException.
            while ((length = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, length);
            }

            inputStream.close();

            // Decoding all the bytes at the end keeps a multibyte UTF-8 character that is split
            // across two 4096-byte chunks intact.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect also runs after a timeout or a bad status, so a failed request does not
            // keep its connection.
            connection.disconnect();
        }
    }

    /**
     * A wrong data shape is raised as JSONException so it takes the same fail(null) path as a
     * parse error.
     */
    private static JSONObject object(Object data) throws JSONException {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }

        throw new JSONException("data is not an object");
    }

    private static JSONArray array(Object data) throws JSONException {
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }

        throw new JSONException("data is not an array");
    }
}
