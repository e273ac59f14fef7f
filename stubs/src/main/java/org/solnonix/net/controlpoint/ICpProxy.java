/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

public interface ICpProxy {

    void subscribe();

    void unsubscribe();

    /**
     * @param listener Told when the first event of a subscription has set every property.
     */
    void setPropertyInitialEvent(IPropertyChangeListener listener);
}
