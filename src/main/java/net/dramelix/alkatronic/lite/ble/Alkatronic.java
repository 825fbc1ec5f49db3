package net.dramelix.alkatronic.lite.ble;

import net.dramelix.alkatronic.lite.APIManager;

/**
 * BLE GATT server for the Alkatronic: advertises under the device's serial number and sends
 * queued commands to the connected device through notifications. Besides the commands shared
 * with the Dosetronic it has "sync time", which its default sequence sends after the date and time.
 */
public class Alkatronic extends BleCommandServer {

    private static final String TAG = "Alkatronic";

    public static final int CMD_SYNC_TIME = 0x01;

    private static Alkatronic alkatronic = null;

    private AlkatronicListener mListener;

    /**
     * Synchronized, so callers on different threads share one instance and one command queue.
     */
    public static synchronized Alkatronic getInstance() {
        if (alkatronic == null) {
            alkatronic = new Alkatronic();
        }
        return alkatronic;
    }

    /**
     * Advertising stops before the instance is dropped. The next getInstance builds a fresh one
     * with an empty queue and no listener.
     */
    public static synchronized void destroyInstance() {
        if (alkatronic != null) {
            alkatronic.stopAdvertising();
        }
        alkatronic = null;
    }

    private Alkatronic() {
        super(TAG);
        APIManager.addDebugLog("BLE Alkatronic", "New instant");
    }

    public void setListener(AlkatronicListener listener) {
        mListener = listener;
    }

    /**
     * This only queues the command and always returns true. It goes out on a later one-second
     * tick.
     */
    public boolean syncTime() {
        return send(CMD_SYNC_TIME);
    }

    @Override
    void appendDefaultTimeCommands() {
        // Called by the connection handler right after the date and time, so sync time follows the
        // clock being set.
        syncTime();
    }

    @Override
    String getCommandName(int command) {
        if (command == CMD_SYNC_TIME) {
            return "CMD_SYNC_TIME";
        }
        return super.getCommandName(command);
    }

    /**
     * Without a listener the events below are dropped.
     */
    @Override
    void notifyConnected() {
        if (mListener != null) {
            mListener.didConnectAlkatronic();
        }
    }

    @Override
    void notifyDisconnected() {
        if (mListener != null) {
            mListener.didDisconnectAlkatronic();
        }
    }

    @Override
    void notifyCommandSent(int command) {
        if (mListener != null) {
            mListener.didSendCommand(command);
        }
    }

    @Override
    void notifyAllCommandsSent() {
        if (mListener != null) {
            mListener.didSendAllCommand();
        }
    }

    public interface AlkatronicListener {
        void didConnectAlkatronic();
        void didDisconnectAlkatronic();
        void didSendCommand(int cmd);
        void didSendAllCommand();
    }
}
