// Stand-in for Fabric's io.fabric.sdk.android.Kit (fabric), which no registry we reach serves.
// The base type of what Fabric.with starts; it does nothing.
package io.fabric.sdk.android;

/**
 * A component handed to Fabric.with.
 */
public abstract class Kit {
}
