/*
 * Keeps one process-wide BLE command server that is created on first request, and destroyInstance
 * stops its advertising before clearing it. It passes the base class's connect, disconnect and
 * command-sent events to a single optional listener, and drops any event that arrives while no
 * listener is set.
 */
package net.dramelix.alkatronic.lite.ble;

import net.dramelix.alkatronic.lite.APIManager;

/**
 * BLE GATT server that advertises under a given name and sends queued commands
 * to the connected device through notifications.
 */
public class Dosetronic extends BleCommandServer {

    private static final String TAG = "Dosetronic";

    /**
     * Null until getInstance first runs, and null again after destroyInstance.
     */
    private static Dosetronic dosetronic = null;

    private DosetronicListener mListener;

    public static synchronized Dosetronic getInstance() {
        if (dosetronic == null) {
            dosetronic = new Dosetronic();
        }
        return dosetronic;
    }

    public static synchronized void destroyInstance() {
        if (dosetronic != null) {
            // Advertising is stopped before the reference is dropped, so the next getInstance
            // builds a fresh server.
            dosetronic.stopAdvertising();
        }
        dosetronic = null;
    }

    private Dosetronic() {
        super(TAG);
        APIManager.addDebugLog("BLE Dosetronic", "New instant");
    }

    public void setListener(DosetronicListener listener) {
        // Replaces any earlier listener; passing null silences all four callbacks.
        mListener = listener;
    }

    @Override
    void notifyConnected() {
        // Events raised before setListener is called are not queued for later delivery.
        if (mListener != null) {
            mListener.didConnectDosetronic();
        }
    }

    @Override
    void notifyDisconnected() {
        if (mListener != null) {
            mListener.didDisconnectDosetronic();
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

    public interface DosetronicListener {
        void didConnectDosetronic();
        void didDisconnectDosetronic();
        void didSendCommand(int cmd);
        void didSendAllCommand();
    }
}
