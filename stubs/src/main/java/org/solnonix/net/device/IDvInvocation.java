/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

/**
 * What an action handler may learn about the call it serves.
 */
public interface IDvInvocation {

    /**
     * @return The service version the caller asked for.
     */
    int getVersion();

    /**
     * @return The IPv4 address the call came in on, packed big-endian.
     */
    int getAdapter();

    /**
     * @return The URI that the device's resources have below them, on the adapter of the call.
     */
    String getResourceUriPrefix();

    /**
     * @return The caller's IPv4 address, packed big-endian.
     */
    int getClientAddress();

    int getClientPort();

    String getClientUserAgent();
}
