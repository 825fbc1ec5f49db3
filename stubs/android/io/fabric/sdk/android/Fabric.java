// Stand-in for Fabric's io.fabric.sdk.android.Fabric (fabric), which no registry we reach serves.
// Fabric.with only keeps the kits it is given; nothing is started and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the kits the app starts with.
 */
public class Fabric {

    private final List<Kit> mKits;

    private Fabric(Kit[] kits) {
        this.mKits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Each call makes a new one. Fabric's own keeps one singleton.
        return new Fabric(kits == null ? new Kit[0] : kits);
    }

}
