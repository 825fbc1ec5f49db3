/*
 * Holds the state of one Dosetronic pump and supplies a display name for it. The constructor
 * normalises an empty or "null" name to null, and getPumpName turns that null into a localised
 * fallback built from the pump id.
 */
package net.dramelix.alkatronic.lite.models;

import android.content.Context;

import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;

public class DosetronicPump {
    public int pumpId = 0;
    public String name = "";
    public boolean alkatronicModeOn = false;
    public int dailyVolume = 0;
    public int maxVolume = 0;
    public int remainingVolume = 0;
    public int last24HourTotalDoseVolume = 0;
    public boolean doseAlertOn = false;
    public boolean refillAlertOn = false;

    public DosetronicPump(int pumpId,
                          String name,
                          boolean alkatronicModeOn,
                          int dailyVolume,
                          int maxVolume,
                          int remainingVolume,
                          int last24HourTotalDoseVolume,
                          boolean doseAlertOn,
                          boolean refillAlertOn) {
        this.pumpId = pumpId;
        this.name = name;
        this.alkatronicModeOn = alkatronicModeOn;
        this.dailyVolume = dailyVolume;
        this.maxVolume = maxVolume;
        this.remainingVolume = remainingVolume;
        this.last24HourTotalDoseVolume = last24HourTotalDoseVolume;
        this.doseAlertOn = doseAlertOn;
        this.refillAlertOn = refillAlertOn;

        // The literal text "null", in any letter case, is treated like an empty name. A name
        // passed as null throws NullPointerException here.
        if (name.isEmpty() || name.equalsIgnoreCase("null")) {
            this.name = null;
        }
    }

    /**
     * Returns the stored name, or else the localised PUMP string followed by a space and the id;
     * for pump id 3 the fallback ends in " 3".
     */
    public String getPumpName(Context context) {
        if (this.name == null) {
            return StringHelper.getSimpleString(context, R.string.PUMP) + " " + this.pumpId;
        }

        return this.name;
    }
}
