/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

/**
 * Thrown when a control point reads a property whose value has not arrived by an event.
 */
public class PropertyError extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
