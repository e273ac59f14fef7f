/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

/**
 * Thrown by Library.startDv when the device stack's server port is taken.
 */
public class ErrorNetworkAddressInUse extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
