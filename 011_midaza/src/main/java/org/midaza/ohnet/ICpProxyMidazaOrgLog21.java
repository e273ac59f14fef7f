/*
 * Control-point contract for the Log2 service, version 1. It has blocking calls for the five
 * actions, a change listener for each of the three evented properties, and latest-value getters
 * for two of those properties.
 */
package org.midaza.ohnet;

import org.solnonix.net.controlpoint.ICpProxy;
import org.solnonix.net.controlpoint.IPropertyChangeListener;

/**
 * The midaza.org Log2:1 service of a remote runtime.
 */
public interface ICpProxyMidazaOrgLog21 extends ICpProxy
{
    public long syncGetLogDataLength();

    /**
     * Start and Length are longs so that ui4 values above Integer.MAX_VALUE stay positive.
     */
    public String syncGetLogData(long aStart, long aLength);

    public long syncGetLogStart();

    public void syncSetLogStart(long aStartPosition);

    public String syncGetLogLevel();

    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aListener);

    public void setPropertyLogStartChanged(IPropertyChangeListener aListener);

    public void setPropertyLogLevelChanged(IPropertyChangeListener aListener);

    public long getPropertyLogDataLength();

    public String getPropertyLogLevel();
}
