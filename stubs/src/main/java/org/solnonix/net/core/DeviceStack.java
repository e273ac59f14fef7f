/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.IOException;

/**
 * The stack that publishes devices, started by Library.startDv.
 */
public class DeviceStack extends Stack {

    DeviceStack(Library library, int port) throws IOException {
        super(library, port);
    }
}
