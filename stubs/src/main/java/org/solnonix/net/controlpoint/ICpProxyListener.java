/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

/**
 * Told when an action begun asynchronously has ended; its end method then gives the result.
 */
public interface ICpProxyListener {

    void callbackAsyncComplete(long asyncHandle);
}
