/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

/**
 * Bits that select the stack's trace messages.
 */
public enum DebugLevel {
    Network(0x1), Timer(0x2), SsdpMulticast(0x4), Http(0x8), Device(0x10), Service(0x20), Event(0x40),
    All(0x7F);

    private final long value;

    DebugLevel(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
