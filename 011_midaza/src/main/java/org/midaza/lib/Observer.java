package org.midaza.lib;

/**
 * Finds the runtime monitors on the network and hands each one to its subscribers.
 */
public interface Observer {
    void start();

    void stop();

    boolean isStarted();

    boolean subscribe(ObserverCallback callback);

    boolean unsubscribe(ObserverCallback callback);

    void refresh();

    void setWatchUDN(String udn);
}
