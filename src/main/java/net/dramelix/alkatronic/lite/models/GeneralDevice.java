/*
 * Wraps either an Alkatronic Device or a DosetronicDevice behind shared display fields. Each of
 * the two wrapping constructors sets one of device and dosetronicDevice and leaves the other null,
 * so callers can tell which kind they hold.
 */
package net.dramelix.alkatronic.lite.models;

public class GeneralDevice {
    public String friendlyName = "";
    public String firmwareVersion = "";
    public String serialNumber = "";
    public long lastOnline = 0;
    public Device device;
    public DosetronicDevice dosetronicDevice;

    public GeneralDevice() {
    }

    public GeneralDevice(Device device) {
        this.device = device;
        // The shared fields are copied once, at construction, so later changes to the wrapped
        // object's fields are not reflected here.
        this.friendlyName = device.friendlyName;
        this.firmwareVersion = device.firmwareVersion;
        this.serialNumber = device.serialNumber;
        this.lastOnline = device.lastOnline;
    }

    public GeneralDevice(DosetronicDevice dosetronicDevice) {
        this.dosetronicDevice = dosetronicDevice;
        this.friendlyName = dosetronicDevice.friendlyName;
        this.firmwareVersion = dosetronicDevice.firmwareVersion;
        this.serialNumber = dosetronicDevice.serialNumber;
        this.lastOnline = dosetronicDevice.lastOnline;
    }
}
