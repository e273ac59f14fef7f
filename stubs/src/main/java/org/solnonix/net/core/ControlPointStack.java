/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.IOException;

/**
 * The stack that finds devices and receives their events, started by Library.startCp.
 */
public class ControlPointStack extends Stack {

    ControlPointStack(Library library) throws IOException {
        super(library, 0);
    }
}
