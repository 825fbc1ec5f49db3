/*
 * Stand-in for an Alkatronic or Dosetronic device on the Bluetooth side (there is no device and no
 * Bluetooth radio here). It is a plain stand-in built on Robolectric's Bluetooth shadows: it waits
 * until the app advertises under the device's serial number, connects to the app's GATT server,
 * reads each command the app notifies on its outgoing characteristic, joins continuation blocks
 * (0xFE), acknowledges every block by writing AA 02 F6 <command id> (0xFE for a continuation) to
 * the incoming characteristic, and records the commands it received. On 0xF3 (disconnect) it
 * disconnects. With reconnectAfterEachBatch (the Android 14 screens) it disconnects once the app
 * has gone quiet after a batch and connects again for the next one, until "apply" was acknowledged.
 */
package net.dramelix.alkatronic.lite.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

public class DeviceStandIn {

    public static final int CMD_SYNC_TIME = 0x01;
    public static final int CMD_SET_AP_NAME = 0x10;
    public static final int CMD_SET_AP_PASSWORD = 0x11;
    public static final int CMD_APPLY_AP_SETTINGS = 0x12;
    public static final int CMD_SET_TIME_ZONE = 0x80;
    public static final int CMD_SET_DATE_TIME = 0x82;
    public static final int CMD_SET_DOMAIN = 0x85;
    public static final int CMD_DISCONNECT = 0xF3;
    private static final int CONTINUATION = 0xFE;

    private static final UUID SERVICE_UUID = UUID.fromString("2b17b5ed-4e9b-467e-a429-42e264755358");
    private static final UUID INCOMING_CHARACTERISTIC_UUID = UUID.fromString("2b17ff0e-4e9b-467e-a429-42e264755358");
    private static final UUID OUTGOING_CHARACTERISTIC_UUID = UUID.fromString("2b17ff0b-4e9b-467e-a429-42e264755358");
    private static final String ADDRESS = "00:11:22:33:44:55";
    // The app sends one block a second; this long without a new one ends a batch
    private static final long BATCH_QUIET_MS = 1500;

    private final Class<?> mServerClass;
    private final String mSerialNumber;
    private final boolean mReconnectAfterEachBatch;
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;

    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mIncoming;
    private BluetoothGattCharacteristic mOutgoing;
    private byte[] mLastValue;
    private long mLastBlockTime;
    private int mRequestId = 0;
    private int mConnectionCount = 0;
    private boolean mIsApplied = false;

    private int mCurrentId = -1;
    private final StringBuilder mCurrentPayload = new StringBuilder();
    private final List<Integer> mReceivedIds = new ArrayList<>();
    private final Map<Integer, String> mReceived = new HashMap<>();

    /**
     * @param serverClass the app's Bluetooth class for this kind (Alkatronic or Dosetronic); its
     *                    singleton holds the GATT server the app opened
     */
    public DeviceStandIn(Class<?> serverClass, String serialNumber, boolean reconnectAfterEachBatch) {
        mServerClass = serverClass;
        mSerialNumber = serialNumber;
        mReconnectAfterEachBatch = reconnectAfterEachBatch;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = mAdapter.getRemoteDevice(ADDRESS);
    }

    /** Turns the phone's Bluetooth on (the adapter starts off under Robolectric). */
    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Idles the main looper and plays the device until done holds; fails after timeoutMs.
     */
    public void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("device stand-in timed out; connections: " + mConnectionCount
                        + ", received: " + mReceivedIds);
            }
            Thread.sleep(20);
        }
    }

    //----------------------------------------------------------------------------------------------
    // What the device received
    //----------------------------------------------------------------------------------------------
    public boolean isConnected() {
        return mGattServer != null;
    }

    public boolean isApplied() {
        return mIsApplied;
    }

    public int getConnectionCount() {
        return mConnectionCount;
    }

    /** Ids of the complete commands received, in order. */
    public List<Integer> getReceivedIds() {
        return new ArrayList<>(mReceivedIds);
    }

    /** Payload of the last complete command with this id, as text (null when never received). */
    public String getReceived(int commandId) {
        return mReceived.get(commandId);
    }

    public String getApName() {
        return mReceived.get(CMD_SET_AP_NAME);
    }

    public String getApPassword() {
        return mReceived.get(CMD_SET_AP_PASSWORD);
    }

    //----------------------------------------------------------------------------------------------
    // Device behaviour
    //----------------------------------------------------------------------------------------------
    private void step() {
        if (mGattServer == null) {
            connectWhenAdvertised();
            return;
        }
        byte[] value = mOutgoing.getValue();
        if (value != null && value != mLastValue) {
            mLastValue = value;
            mLastBlockTime = System.currentTimeMillis();
            receiveBlock(value);
            return;
        }
        if (mReconnectAfterEachBatch && !mIsApplied && mLastBlockTime > 0
                && System.currentTimeMillis() - mLastBlockTime > BATCH_QUIET_MS) {
            disconnect();
            connectWhenAdvertised();
        }
    }

    private void connectWhenAdvertised() {
        if (mIsApplied || !mSerialNumber.equals(mAdapter.getName())) {
            return;
        }
        Object server = null;
        for (Field field : mServerClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == mServerClass) {
                server = ReflectionHelpers.getStaticField(field);
            }
        }
        BluetoothGattServer gattServer = server == null ? null : ReflectionHelpers.getField(server, "mGattServer");
        BluetoothGattService service = gattServer == null ? null : gattServer.getService(SERVICE_UUID);
        if (service == null) {
            return;
        }
        mGattServer = gattServer;
        mIncoming = service.getCharacteristic(INCOMING_CHARACTERISTIC_UUID);
        mOutgoing = service.getCharacteristic(OUTGOING_CHARACTERISTIC_UUID);
        mLastValue = mOutgoing.getValue();
        mLastBlockTime = 0;
        mConnectionCount++;
        shadowOf(mGattServer).notifyConnection(mDevice);
    }

    private void disconnect() {
        BluetoothGattServer gattServer = mGattServer;
        mGattServer = null;
        shadowOf(gattServer).notifyDisconnection(mDevice);
    }

    private void receiveBlock(byte[] block) {
        int id = block[2] & 0xFF;
        if (id == CMD_DISCONNECT) {
            mReceivedIds.add(id);
            disconnect();
            return;
        }
        if (id != CONTINUATION) {
            mCurrentId = id;
            mCurrentPayload.setLength(0);
        }
        // Payload between the id and the closing 0x00
        mCurrentPayload.append(new String(block, 3, block.length - 4, StandardCharsets.ISO_8859_1));
        // A block whose length byte is its size - 1 is followed by a continuation block
        boolean isComplete = (block[1] & 0xFF) != block.length - 1;
        if (isComplete) {
            mReceivedIds.add(mCurrentId);
            mReceived.put(mCurrentId, mCurrentPayload.toString());
        }
        byte[] ack = new byte[]{(byte) 0xAA, 0x02, (byte) 0xF6, (byte) id};
        shadowOf(mGattServer).notifyOnCharacteristicWriteRequest(mDevice, ++mRequestId, mIncoming, false, true, 0, ack);
        if (isComplete && mCurrentId == CMD_APPLY_AP_SETTINGS) {
            mIsApplied = true;
        }
    }
}
