/*
 * Wraps a remote runtime's log service: its actions become blocking calls, and its evented
 * properties become getters and change listeners. Each call passes invoke the action name, then
 * any inputs as alternating name and value arguments, and returns the first output string. Length
 * and start values are parsed into long.
 */
package org.midaza.ohnet;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.IPropertyChangeListener;

/**
 * Proxy of the midaza.org Log:1 service of a remote runtime.
 */
public class CpProxyMidazaOrgLog1 extends CpProxy {

    public CpProxyMidazaOrgLog1(CpDevice aDevice) {
        this(aDevice, "Log", 1);
    }

    /**
     * Protected so that a subclass can choose another service type; CpProxyMidazaOrgLog21 passes
     * Log2 and version 1 and inherits every action here unchanged.
     */
    protected CpProxyMidazaOrgLog1(CpDevice aDevice, String aType, int aVersion) {
        super(aDevice, "midaza.org", aType, aVersion);
    }

    public long syncGetLogDataLength() {
        return Long.parseLong(invoke("GetLogDataLength")[0]);
    }

    /**
     * The two inputs go as name and value pairs, Start before Length, and the log text is returned
     * unparsed.
     */
    public String syncGetLogData(long aStart, long aLength) {
        return invoke("GetLogData", "Start", aStart, "Length", aLength)[0];
    }

    public long syncGetLogStart() {
        return Long.parseLong(invoke("GetLogStart")[0]);
    }

    public void syncSetLogStart(long aStartPosition) {
        invoke("SetLogStart", "StartPosition", aStartPosition);
    }

    public String syncGetLogLevel() {
        return invoke("GetLogLevel")[0];
    }

    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("LogDataLength", aListener);
    }

    public void setPropertyLogStartChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("LogStart", aListener);
    }

    public void setPropertyLogLevelChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("LogLevel", aListener);
    }

    /**
     * Long.parseLong throws NumberFormatException when the text is null or not a decimal number;
     * for example, "512" gives 512L.
     */
    public long getPropertyLogDataLength() {
        return Long.parseLong(getProperty("LogDataLength"));
    }

    public String getPropertyLogLevel() {
        return getProperty("LogLevel");
    }
}
