/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

/**
 * The value of a device attribute; null if the device has none.
 */
public class CpAttribute {

    private final String value;

    CpAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
