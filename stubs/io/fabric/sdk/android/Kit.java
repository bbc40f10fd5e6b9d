// Stand-in for Fabric's Kit type (crash-reporting SDK that no registry here serves), written for this app.
package io.fabric.sdk.android;

/**
 * A service that Fabric starts.
 */
public abstract class Kit {
}
