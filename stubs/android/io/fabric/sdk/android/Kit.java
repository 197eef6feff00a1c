/*
 * Stand-in for Fabric, a crash-reporting service that cannot be had here: the base of the kits
 * that Fabric.with starts. See README.md, "Stand-ins".
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
