/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

public interface IThreadExitListener {

    void threadExit();
}
