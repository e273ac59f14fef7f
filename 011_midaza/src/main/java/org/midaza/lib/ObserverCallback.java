/*
 * Receives each RuntimeProxy monitor as it is added or removed.
 */
package org.midaza.lib;

import org.midaza.RuntimeProxy;

/**
 * Subscriber to an Observer.
 */
public interface ObserverCallback {
    void monitorAdded(RuntimeProxy monitor);

    void monitorRemoved(RuntimeProxy monitor);
}
