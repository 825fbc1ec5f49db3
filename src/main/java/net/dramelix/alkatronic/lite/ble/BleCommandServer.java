/*
 * Runs a BLE GATT server with one service holding a notify-only outgoing characteristic and a
 * writable incoming one, and advertises the adapter's name. prepare must run first, because it
 * stores the Context; startAdvertising comes after it. The send helpers only append Command frames
 * to mCommandList. On a new connection the queue is replaced and, unless isCustomizeSendCommand is
 * set, filled with a default setup sequence. A Timer then notifies the head frame every second and
 * dequeues it. Acknowledgement frames written by the peer reach the abstract hooks.
 */
package net.dramelix.alkatronic.lite.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.Constants;

/**
 * BLE GATT server that advertises under a given name and sends queued commands
 * to the connected device through notifications.
 * Shared by {@link Alkatronic} and {@link Dosetronic}: each keeps its own instance and
 * listener, and hears from this class through the hooks at the end.
 */
abstract class BleCommandServer {

    /**
     * These codes go in the third byte of each frame. 0xFE (a continuation block) and 0xF6 (an
     * acknowledgement from the peer) are used as literals below.
     */
    public static final int CMD_SET_TIME_ZONE = 0x80;
    private static final int CMD_GET_DATE_TIME = 0x81;
    public static final int CMD_SET_DATE_TIME = 0x82;
    private static final int CMD_GET_FIRMWARE_VERSION = 0x83;
    private static final int CMD_GET_BUILD_DATE = 0x84;
    public static final int CMD_SET_DOMAIN = 0x85;
    private static final int CMD_GET_SERIAL_NUMBER = 0x86;
    public static final int CMD_SET_AP_NAME = 0x10;
    public static final int CMD_SET_AP_PASSWORD = 0x11;
    public static final int CMD_APPLY_AP_SETTINGS = 0x12;

    private static final int CMD_SHUTDOWN = 0xF2;
    private static final int CMD_RESTART = 0xF1;
    private static final int CMD_DISCONNECT = 0xF3;

    /**
     * The service and both characteristics are built from these identifiers in startAdvertising,
     * so the peer must use the same ones.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("2b17b5ed-4e9b-467e-a429-42e264755358");
    private static final UUID INCOMING_CHARACTERISTIC_UUID = UUID.fromString("2b17ff0e-4e9b-467e-a429-42e264755358");
    private static final UUID OUTGOING_CHARACTERISTIC_UUID = UUID.fromString("2b17ff0b-4e9b-467e-a429-42e264755358");
    /**
     * This is the maximum number of payload characters per frame. With the three header bytes and
     * the trailing 0x00 a frame reaches 20 bytes, exactly the size of Command's buffer.
     */
    private static final int MAX_DATA_LENGTH = 16;

    /**
     * Set only in the advertising callback, so it turns true some time after startAdvertising
     * returns.
     */
    public boolean isStartedAdvertising = false;
    public boolean isConnected = false;
    public String currentAdvertisementName = "";
    public String tempAdvertisementName = "";
    /**
     * Set by callers before a connection. It is read when the default sequence is built and reset
     * to false, together with apName and apPassword, on every disconnection.
     */
    public boolean isUpdateWiFiSettings = false;
    public boolean isUpdateSystemSettings = false;
    /**
     * When true, the connect handler queues no default commands, and an acknowledged
     * CMD_APPLY_AP_SETTINGS does not fire notifyAllCommandsSent.
     */
    public boolean isCustomizeSendCommand = false;
    public String apName = "";
    public String apPassword = "";

    private final String TAG;

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mAdvertiser;
    private BluetoothGattServer mGattServer;
    private BluetoothGattService mBluetoothService;
    private BluetoothGattCharacteristic mBluetoothIncomingCharacteristic;
    private BluetoothGattCharacteristic mBluetoothOutgoingCharacteristic;
    private Timer mSendDataTimer = null;
    /**
     * Holds the peers seen as connected. It is used to drop repeated connect events and as the
     * list of notification targets.
     */
    private HashSet<BluetoothDevice> mBluetoothDevices = new HashSet<>();
    /**
     * FIFO of frames. sendData sends the head and then removes it, and the list is replaced with a
     * new one on each new connection.
     */
    private ArrayList<Command> mCommandList = new ArrayList<>();
    /**
     * Stays true after the first startAdvertising, so the service is added to a GATT server only
     * on that first call.
     */
    private boolean mIsSetService = false;
    private boolean mIsDummyMode = false;
    /**
     * Carries over between timer ticks, so the continuation frames of a password are hidden from
     * the logs too.
     */
    private boolean mIsSendingPassword = false;

    BleCommandServer(String tag) {
        TAG = tag;
    }

    /**
     * Checks, in this order, the manager, the adapter, its enabled state and
     * multiple-advertisement support. It returns 1 when all pass, and -3, -2, -4 or -1 for the
     * first check that fails.
     */
    public int prepare(Context context) {
        mContext = context;
        APIManager.addDebugLog("BLE Prepare", "prepare");
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            APIManager.addDebugLog("BLE Prepare", "BluetoothManager OK");
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                APIManager.addDebugLog("BLE Prepare", "BluetoothAdapter OK");
                if (bluetoothAdapter.isEnabled()) {
                    APIManager.addDebugLog("BLE Prepare", "BluetoothAdapter ON");
                    if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                        APIManager.addDebugLog("BLE Prepare", "MultipleAdvertisement OK");
                        return 1;
                    } else {
                        APIManager.addDebugLog("BLE Prepare", "MultipleAdvertisement FAIL");
                        return -1;
                    }
                } else {
                    APIManager.addDebugLog("BLE Prepare", "BluetoothAdapter OFF");
                    return -4;
                }
            } else {
                APIManager.addDebugLog("BLE Prepare", "BluetoothAdapter FAIL");
                return -2;
            }
        } else {
            APIManager.addDebugLog("BLE Prepare", "BluetoothManager FAIL");
            return -3;
        }
    }

    /**
     * Returns false if any step fails. A true result only means the advertising request was made;
     * success or failure arrives later in mAdvertiseCallback.
     */
    public boolean startAdvertising(String deviceName) {
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            return false;
        }
        mGattServer = mBluetoothManager.openGattServer(mContext, mGattServerCallback);
        if (mGattServer == null) {
            return false;
        }
        // Outgoing has only PROPERTY_NOTIFY and no permissions, so commands reach the peer by
        // notification, never by read.
        mBluetoothOutgoingCharacteristic = new BluetoothGattCharacteristic(
                OUTGOING_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0
        );

        mBluetoothIncomingCharacteristic = new BluetoothGattCharacteristic(
                INCOMING_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
        );

        mBluetoothService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mBluetoothService.addCharacteristic(mBluetoothOutgoingCharacteristic);
        mBluetoothService.addCharacteristic(mBluetoothIncomingCharacteristic);

        if (!mIsSetService) {
            mIsSetService = true;
            mGattServer.addService(mBluetoothService);
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build();

        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build();

        // Device Name
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // The advertisement has no name of its own and only includes the device name, so the
        // adapter is renamed first; this changes the phone's Bluetooth name.
        mBluetoothAdapter.setName(deviceName);
        currentAdvertisementName = deviceName;
        tempAdvertisementName = "";

        if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            return false;
        }

        mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        if (mAdvertiser == null) {
            return false;
        }
        mAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        return true;
    }

    public void stopAdvertising() {
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Starts the send timer with no connection. sendData then logs and dequeues frames without
     * notifying anyone, so a queued sequence can be checked in the debug log.
     */
    public void startDummyMode() {
        mIsDummyMode = true;
        startSendDataTimer();
    }

    /**
     * Names over 16 characters are split into frames by getStrings. An empty name still queues one
     * frame with no payload: AA, length 2, 0x10, 00.
     */
    public void setAPName(String wifi) {
        if (wifi.length() > MAX_DATA_LENGTH) {
            send(getStrings(wifi), CMD_SET_AP_NAME);
        } else {
            send(new String[]{wifi}, CMD_SET_AP_NAME);
        }
    }

    public void setAPPassword(String password) {
        if (password.length() > MAX_DATA_LENGTH) {
            send(getStrings(password), CMD_SET_AP_PASSWORD);
        } else {
            send(new String[]{password}, CMD_SET_AP_PASSWORD);
        }
    }

    public boolean applyAPSettings() {
        return send(CMD_APPLY_AP_SETTINGS);
    }

    /**
     * Queues the name frames, then the password frames, then the apply command, so the peer gets
     * all three in that order.
     */
    public boolean applyAPSettings(String ssid, String password) {
        setAPName(ssid);
        setAPPassword(password);
        return send(CMD_APPLY_AP_SETTINGS);
    }

    /**
     * Only whole hours are sent, because integer division truncates toward zero: UTC+5:30 gives 5
     * and UTC-3:30 gives -3. The sign goes as the character '+' or '-' and the hour as its
     * absolute value, so UTC+9 queues AA, 00, 0x80, '+', 9, 00.
     */
    public boolean setTimeZone() {
        Date currentDate = new Date();
        TimeZone timeZone = TimeZone.getDefault();
        int offsetMillisecond = timeZone.getOffset(currentDate.getTime());
        int offsetHour = offsetMillisecond / (60 * 60 * 1000);
        int sign = offsetHour >= 0 ? '+' : '-';
        return send(new int[]{sign, Math.abs(offsetHour)}, CMD_SET_TIME_ZONE);
    }

    /**
     * Formats the time in the phone's default zone. The 14-character stamp fits one frame of 18
     * bytes, whose length byte becomes 16.
     */
    public boolean setDateTime() {
        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
        return send(new String[]{formater.format(new Date())}, CMD_SET_DATE_TIME);
    }

    public boolean setDomain(String url) {
        if (url.length() > MAX_DATA_LENGTH) {
            return send(getStrings(url), CMD_SET_DOMAIN);
        } else {
            return send(new String[]{url}, CMD_SET_DOMAIN);
        }
    }

    /**
     * Only queues the command. When sendData sends it, the whole queue is cleared and the timer is
     * stopped, so anything queued after it is dropped.
     */
    public boolean disconnect() {
        APIManager.addDebugLog("BLE log", "disconnect()");
        return send(CMD_DISCONNECT);
    }

    /**
     * Gives the number of frames a text needs, e.g. 33 characters need 3 and an empty text needs
     * 0.
     */
    public static int getCommandCount(String text) {
        return getStrings(text).length;
    }

    /**
     * Builds a fixed four-byte frame: AA, length, type, 00. getBytes sets the length byte to 2. It
     * always returns true, since it only queues.
     */
    boolean send(int type) {
        Command data = new Command(false, false);
        data.append((byte) 0xAA);
        data.append((byte) 0x00);
        data.append((byte) type);
        data.append((byte) 0x00);
        mCommandList.add(data);
        return true;
    }

    /**
     * The first block carries the command code and later blocks carry 0xFE. Each char is cast to a
     * byte, which keeps only its low 8 bits. A 20-character domain becomes a 20-byte frame (AA,
     * 19, 0x85, 16 characters, 00) and an 8-byte frame (AA, 6, 0xFE, 4 characters, 00).
     */
    private boolean send(String[] shortTexts, int type) {
        boolean isHasExtendCommand = shortTexts.length > 1;
        for (int i = 0; i < shortTexts.length; i++) {
            boolean isExtendCommand = i > 0;
            boolean isLastExtendCommand = i == shortTexts.length - 1;
            Command data = new Command(isHasExtendCommand, isLastExtendCommand);
            data.append((byte) 0xAA);
            data.append((byte) 0x00);
            if (isExtendCommand) {
                data.append((byte) 0xFE);
            } else {
                data.append((byte) type);
            }
            if (!shortTexts[i].isEmpty()) {
                for (int j = 0; j < shortTexts[i].length(); j++) {
                    data.append((byte) shortTexts[i].charAt(j));
                }
            }
            data.append((byte) 0x00);
            mCommandList.add(data);
        }
        return true;
    }

    /**
     * Each int is cast to one byte, so only values from 0 to 255 arrive unchanged.
     */
    private boolean send(int[] values, int type) {
        Command data = new Command(false, false);
        data.append((byte) 0xAA);
        data.append((byte) 0x00);
        data.append((byte) type);
        for (int i = 0; i < values.length; i++) {
            data.append((byte) values[i]);
        }
        data.append((byte) 0x00);
        mCommandList.add(data);
        return true;
    }

    /**
     * Cuts the text into 16-character blocks in order, and only the last block can be shorter. A
     * block is flushed only when the next character would overfill it, so 32 characters give
     * exactly two blocks and an empty text gives an empty array.
     */
    public static String[] getStrings(String text) {
        ArrayList<String> blocks = new ArrayList<>();
        String block = "";
        for (int i = 0; i < text.length(); i++) {
            if (block.length() == MAX_DATA_LENGTH) {
                blocks.add(block);
                block = "";
            }
            block += text.substring(i, i+1);
        }
        if (block.length() > 0) {
            blocks.add(block);
        }
        String strings[] = new String[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            strings[i] = blocks.get(i);
        }
        return strings;
    }

    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.v(TAG, "onStartSuccess");
            // Only this callback sets the flag. Failures are logged and leave the flag as it was.
            isStartedAdvertising = true;
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e(TAG, "onStartFailure: " + errorCode);
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    Log.v(TAG, "ADVERTISE_FAILED_ALREADY_STARTED");
                    APIManager.addDebugLog("BLE ERR", "ADVERTISE_FAILED_ALREADY_STARTED");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    Log.w(TAG, "ADVERTISE_FAILED_INTERNAL_ERROR");
                    APIManager.addDebugLog("BLE ERR", "ADVERTISE_FAILED_INTERNAL_ERROR");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    Log.w(TAG, "ADVERTISE_FAILED_DATA_TOO_LARGE");
                    APIManager.addDebugLog("BLE ERR", "ADVERTISE_FAILED_DATA_TOO_LARGE");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    Log.w(TAG, "ADVERTISE_FAILED_FEATURE_UNSUPPORTED");
                    APIManager.addDebugLog("BLE ERR", "ADVERTISE_FAILED_FEATURE_UNSUPPORTED");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    Log.w(TAG, "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS");
                    APIManager.addDebugLog("BLE ERR", "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS");
                    break;
                default:
                    Log.wtf(TAG, "Unhandled error: " + errorCode);
                    APIManager.addDebugLog("BLE ERR", "Unhandled error: " + errorCode);
            }
        }
    };

    private final BluetoothGattServerCallback mDummyGattServerCallback = new BluetoothGattServerCallback() {};

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            // A non-success status is handled in the last branch, like a disconnection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    boolean isDeviceExisted = false;
                    // Addresses are compared rather than objects, so a second connect event from
                    // the same peer is logged as blocked and does not restart the sequence.
                    for (BluetoothDevice bluetoothDevice : mBluetoothDevices) {
                        if (bluetoothDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                            isDeviceExisted = true;
                            break;
                        }
                    }
                    if (!isDeviceExisted) {
                        mBluetoothDevices.add(device);
                        Log.v(TAG, "Connected to device: " + device.getAddress());
                        APIManager.addDebugLog("BLE", "Connected to device: " + device.getAddress());
                        isConnected = true;
                        // Stops a timer left from dummy mode or an earlier connection before a new
                        // one is started below.
                        cancelSendDataTimer();
                        // Frames queued before the connection are discarded. notifyConnected runs
                        // after this, so commands a listener queues there are kept and sent ahead
                        // of the defaults.
                        mCommandList = new ArrayList<>();
                        notifyConnected();

                        // The default order is time zone, date and time, the subclass's extra time
                        // commands, domain, then Wi-Fi name, password and apply. The Wi-Fi part is
                        // queued only when an update was requested with both values non-empty.
                        if (!isCustomizeSendCommand) {
                            // Send date time
                            setTimeZone();
                            setDateTime();
                            appendDefaultTimeCommands();

                            // Send domain
                            setDomain(Constants.WEB_DOMAIN_FOR_PI);

                            // Apply AP settings when a Wi-Fi update was requested
                            if (isUpdateWiFiSettings && !apName.isEmpty() && !apPassword.isEmpty()) {
                                applyAPSettings(apName, apPassword);
                            }
                        }
                        startSendDataTimer();
                    } else {
                        APIManager.addDebugLog("BLE", "Blocked Connected to device: " + device.getAddress());
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Wi-Fi and system update requests and the credentials last for one connection
                    // only, and must be set again before the next one.
                    isUpdateWiFiSettings = false;
                    isUpdateSystemSettings = false;
                    apName = "";
                    apPassword = "";
                    mBluetoothDevices.remove(device);
                    Log.v(TAG, "Disconnected from device");
                    APIManager.addDebugLog("BLE", "Disconnected from device");
                    isConnected = false;
                    cancelSendDataTimer();
                    mCommandList.clear();
                    notifyDisconnected();
                }
            } else {
                // On a failed status the timer is stopped but the queue is kept, unlike a normal
                // disconnection.
                mBluetoothDevices.remove(device);
                Log.e(TAG, "Error when connecting: " + status);
                APIManager.addDebugLog("BLE ERR", "Error when connecting: " + status);
                isConnected = false;
                cancelSendDataTimer();
                notifyDisconnected();
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.d(TAG, "onCharacteristicReadRequest: " + characteristic.getUuid());
            Log.d(TAG, "onCharacteristicReadRequest Value: " + Arrays.toString(characteristic.getValue()));
            APIManager.addDebugLog("BLE", "onCharacteristicReadRequest: " + characteristic.getUuid());
            // Only reads starting at offset 0 are answered; any other offset gets
            // GATT_INVALID_OFFSET.
            if (offset != 0) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Log.v(TAG, "onCharacteristicWriteRequest (bytes): " + Arrays.toString(value));
            APIManager.addDebugLog("BLE", "onCharacteristicWriteRequest: " + characteristic.getUuid());
            // Java bytes are signed, so 256 is added to negatives to get 0 to 255, e.g. -86
            // becomes 0xAA.
            int values[] = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                values[i] = value[i];
                if (values[i] < 0) {
                    values[i] += 256;
                }
            }
            Log.v(TAG, "onCharacteristicWriteRequest (int): " + Arrays.toString(values));
            APIManager.addDebugLog("BLE Write", Arrays.toString(values));
            if (values.length > 2) {
                // An acknowledgement starts with 0xAA and has 0xF6 in its third byte. Its fourth
                // byte is the code of the command the peer received.
                if (values[0] == 0xAA && values[2] == 0xF6) {
                    if (values.length > 3) {
                        notifyCommandSent(values[3]);
                        // CMD_APPLY_AP_SETTINGS is the last frame of the default sequence when
                        // Wi-Fi is updated, so its acknowledgement is reported as the end of the
                        // sequence. Without a Wi-Fi update this hook never fires from here.
                        if (values[3] == CMD_APPLY_AP_SETTINGS && !isCustomizeSendCommand) {
                            notifyAllCommandsSent();
                        }
                    }
                }
            }

            // Answered only when the peer asked for a response. The written value is not stored in
            // the characteristic.
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Log.v(TAG, "onNotificationSent: " + status);
        }

        @Override
        public void onDescriptorReadRequest (BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            APIManager.addDebugLog("BLE", "onDescriptorReadRequest: " + descriptor.toString());
        }

        @Override
        public void onDescriptorWriteRequest (BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            APIManager.addDebugLog("BLE", "onDescriptorWriteRequest: " + descriptor.toString()
            + ", preparedWrite: " + preparedWrite
            + ", responseNeeded:" + responseNeeded);
        }
    };

    private void sendNotificationToDevices(BluetoothGattCharacteristic characteristic) {
        // The outgoing characteristic has only PROPERTY_NOTIFY, so indicate is false and no
        // confirmation is requested.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                == BluetoothGattCharacteristic.PROPERTY_INDICATE;
        Log.v(TAG, "sendNotificationToDevices " + indicate);
        for (BluetoothDevice device : mBluetoothDevices) {
            mGattServer.notifyCharacteristicChanged(device, characteristic, indicate);
        }
    }

    /**
     * The first run comes after 1 second and then every second, on the Timer's own thread. One
     * frame goes out per tick, so n queued frames take about n seconds.
     */
    private void startSendDataTimer() {
        mSendDataTimer = new Timer();
        mSendDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendData();
            }
        }, 1000, 1000);
    }

    private void cancelSendDataTimer() {
        if (mSendDataTimer != null) {
            mSendDataTimer.cancel();
            mSendDataTimer = null;
        }
    }

    /**
     * Reads the head without removing it, sends it, and removes it only afterwards.
     */
    private void sendData() {
        Log.v(TAG, "sendData() ?");
        if (mCommandList.size() > 0) {
            Log.v(TAG, "sendData() Really send data now");
            byte[] data = mCommandList.get(0).getBytes();
            int values[] = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                values[i] = data[i];
                if (values[i] < 0) {
                    values[i] += 256;
                }
            }
            int command = 0;
            String commandName= "";
            // The third byte is the command code. For continuation frames it is 0xFE, which
            // getCommandName reports as CMD_UNKNOWN.
            if (data.length >= 3) {
                command = data[2];
                if (command < 0) {
                    command += 256;
                }
                commandName = getCommandName(command);
            }
            // Keep the Wi-Fi password, including its continuation blocks, out of the logs
            if (command != 0xFE) {
                // Only a non-continuation frame changes the flag, so a password's later 0xFE
                // frames keep it set.
                mIsSendingPassword = command == CMD_SET_AP_PASSWORD;
            }
            String loggedValues = mIsSendingPassword ? "[hidden]" : Arrays.toString(values);
            Log.v(TAG, loggedValues);
            APIManager.addDebugLog("BLE Send", commandName + ": " + loggedValues + ", cnt: " + mCommandList.size());
            // In dummy mode the frame is only logged, and it is still removed below as usual.
            if (!mIsDummyMode) {
                mBluetoothOutgoingCharacteristic.setValue(data);
                sendNotificationToDevices(mBluetoothOutgoingCharacteristic);
            }

            // After sending a disconnect, everything left is dropped and the timer is stopped. No
            // timer runs again until the next connection or dummy mode.
            if (command == CMD_DISCONNECT) {
                Log.v(TAG, "sendData() Disconnect now, Remove all data");
                APIManager.addDebugLog("BLE", "sendData() Disconnect now, Remove all data");
                mCommandList.clear();
                cancelSendDataTimer();
            } else if (mCommandList.size() > 0) {
                mCommandList.remove(0);
            } else {
                APIManager.addDebugLog("BLE", "sendData() Index out of bound (Blocked)");
            }
        }
    }

    String getCommandName(int command) {
        switch (command) {
            case CMD_SET_TIME_ZONE: return "CMD_SET_TIME_ZONE";
            case CMD_GET_DATE_TIME: return "CMD_GET_DATE_TIME";
            case CMD_SET_DATE_TIME: return "CMD_SET_DATE_TIME";
            case CMD_GET_FIRMWARE_VERSION: return "CMD_GET_FIRMWARE_VERSION";
            case CMD_GET_BUILD_DATE: return "CMD_GET_BUILD_DATE";
            case CMD_SET_DOMAIN: return "CMD_SET_DOMAIN";
            case CMD_GET_SERIAL_NUMBER: return "CMD_GET_SERIAL_NUMBER";
            case CMD_SET_AP_NAME: return "CMD_SET_AP_NAME";
            case CMD_SET_AP_PASSWORD: return "CMD_SET_AP_PASSWORD";
            case CMD_APPLY_AP_SETTINGS: return "CMD_APPLY_AP_SETTINGS";
            case CMD_SHUTDOWN: return "CMD_SHUTDOWN";
            case CMD_RESTART: return "CMD_RESTART";
            case CMD_DISCONNECT: return "CMD_DISCONNECT";
            default: return "CMD_UNKNOWN";
        }
    }

    /**
     * Holds one frame in a 20-byte buffer. Splitting text into 16-character blocks keeps text
     * frames within those 20 bytes.
     */
    public class Command {
        private byte mBytes[] = new byte[20];
        private int mCount = 0;
        private boolean mHasExtendCommand = false;
        private boolean mIsLastExtendCommand = false;

        public Command(boolean hasExtendCommand, boolean isLastExtendCommand) {
            mHasExtendCommand = hasExtendCommand;
            mIsLastExtendCommand = isLastExtendCommand;
        }

        public void append(byte value) {
            mBytes[mCount] = value;
            mCount++;
        }

        /**
         * Copies the used bytes and fills in byte 1, the length. It is mCount - 2 for single
         * frames and for the last frame of a split text, and mCount - 1 for the other frames of a
         * split text. The final byte is set to the 0x00 terminator.
         */
        public byte[] getBytes() {
            byte[] data = new byte[mCount];
            for (int i = 0; i < mCount; i++) {
                data[i] = mBytes[i];
            }
            if (mHasExtendCommand) {
                if (mIsLastExtendCommand) {
                    data[1] = (byte) (mCount - 2);
                } else {
                    data[1] = (byte) (mCount - 1);
                }
            } else {
                data[1] = (byte) (mCount - 2);
            }
            data[mCount-1] = 0x00;
            return data;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Hooks for the device classes
    //----------------------------------------------------------------------------------------------
    abstract void notifyConnected();

    /**
     * Called after the connected state, the flags and the queue are cleared, and also on a failed
     * connection status.
     */
    abstract void notifyDisconnected();

    /**
     * Receives the fourth byte of an acknowledgement frame from the peer, from inside the GATT
     * write callback.
     */
    abstract void notifyCommandSent(int command);

    /**
     * Fires only when CMD_APPLY_AP_SETTINGS is acknowledged while isCustomizeSendCommand is false.
     */
    abstract void notifyAllCommandsSent();

    // Commands the default sequence sends right after the date and time (none unless overridden)
    void appendDefaultTimeCommands() {
    }
}
