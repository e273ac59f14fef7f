/*
 * Device-side base for the Log2 service, version 1, in the midaza.org domain. A subclass calls
 * enableProperty* for each state variable it publishes, setProperty* to change their values, and
 * enableAction* for each action it serves. Each enableAction* registers the action's input and
 * output argument specs and a lambda. When the action is invoked, the lambda converts the string
 * inputs, calls the matching abstract handler and wraps the handler's result as the output array.
 */
package org.midaza.ohnet;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;

/**
 * The midaza.org Log2:1 service that a runtime publishes. A subclass enables what it
 * serves and implements the handlers of the enabled actions.
 */
public abstract class DvProviderMidazaOrgLog21 extends DvProvider {

    protected DvProviderMidazaOrgLog21(DvDevice aDevice) {
        super(aDevice, "midaza.org", "Log2", 1);
    }

    public void enablePropertyLogDataLength() {
        enableProperty("LogDataLength", "ui4");
    }

    public void enablePropertyLogStart() {
        enableProperty("LogStart", "ui4");
    }

    public void enablePropertyLogLevel() {
        enableProperty("LogLevel", "string");
    }

    /**
     * Returns the boolean from the inherited setProperty unchanged. A long is used so that ui4
     * values above Integer.MAX_VALUE stay positive.
     */
    public boolean setPropertyLogDataLength(long aValue) {
        return setProperty("LogDataLength", aValue);
    }

    public boolean setPropertyLogStart(long aValue) {
        return setProperty("LogStart", aValue);
    }

    public boolean setPropertyLogLevel(String aValue) {
        return setProperty("LogLevel", aValue);
    }

    protected void enableActionGetLogDataLength() {
        enableAction("GetLogDataLength", new String[] {}, new String[] {"DataLength:ui4"},
            (aInvocation, aArgs) -> new Object[] {getLogDataLength(aInvocation)});
    }

    protected void enableActionGetLogData() {
        // Inputs arrive as strings in declared order, so aArgs[0] is Start and aArgs[1] is Length.
        // Long.parseLong covers the whole ui4 range: 4294967295 fits in a long but not in an int.
        // A non-numeric value throws NumberFormatException before getLogData runs.
        enableAction("GetLogData", new String[] {"Start:ui4", "Length:ui4"}, new String[] {"LogData"},
            (aInvocation, aArgs) -> new Object[] {getLogData(aInvocation, Long.parseLong(aArgs[0]), Long.parseLong(aArgs[1]))});
    }

    protected void enableActionGetLogStart() {
        enableAction("GetLogStart", new String[] {}, new String[] {"StartPosition:ui4"},
            (aInvocation, aArgs) -> new Object[] {getLogStart(aInvocation)});
    }

    protected void enableActionSetLogStart() {
        enableAction("SetLogStart", new String[] {"StartPosition:ui4"}, new String[] {},
            (aInvocation, aArgs) -> {
                setLogStart(aInvocation, Long.parseLong(aArgs[0]));
                // Returns an empty array because SetLogStart declares no outputs.
                return new Object[0];
            });
    }

    protected void enableActionGetLogLevel() {
        enableAction("GetLogLevel", new String[] {}, new String[] {"Level"},
            (aInvocation, aArgs) -> new Object[] {getLogLevel(aInvocation)});
    }

    /**
     * Each handler receives the IDvInvocation of the current call. A handler with a return value
     * supplies the action's single output.
     */
    protected abstract long getLogDataLength(IDvInvocation aInvocation);

    protected abstract String getLogData(IDvInvocation aInvocation, long aStart, long aLength);

    protected abstract long getLogStart(IDvInvocation aInvocation);

    protected abstract void setLogStart(IDvInvocation aInvocation, long aStartPosition);

    protected abstract String getLogLevel(IDvInvocation aInvocation);
}
