/*
 * Device-side base for the Monitor2 service, version 2, in the midaza.org domain. It covers
 * runtime and context control, status queries, named property access, package management and log
 * reads. A subclass calls enableProperty* for each state variable it publishes, setProperty* to
 * change their values, and enableAction* for each action it serves. Each enableAction* registers
 * the action name, its input and output argument specs, and a lambda. When the action is invoked,
 * the lambda takes the string inputs in declared order, converts them where needed, calls the
 * matching abstract handler and wraps the handler's result as the output array. A concrete
 * subclass must implement every abstract handler, whether or not it enables that action.
 */
package org.midaza.ohnet;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;

/**
 * The midaza.org Monitor2:2 service that a runtime publishes. A subclass enables what it
 * serves and implements the handlers of the enabled actions.
 */
public abstract class DvProviderMidazaOrgMonitor22 extends DvProvider {

    protected DvProviderMidazaOrgMonitor22(DvDevice aDevice) {
        super(aDevice, "midaza.org", "Monitor2", 2);
    }

    public void enablePropertyAllContextStatus() {
        enableProperty("AllContextStatus", "string");
    }

    public void enablePropertyAllComponentStatus() {
        enableProperty("AllComponentStatus", "string");
    }

    public void enablePropertyPropertyUpdates() {
        enableProperty("PropertyUpdates", "string");
    }

    /**
     * LogDataLength is declared on this Monitor2 service with the same name and ui4 type as in the
     * Log2 provider.
     */
    public void enablePropertyLogDataLength() {
        enableProperty("LogDataLength", "ui4");
    }

    /**
     * This two-argument setProperty is the inherited DvProvider method. The four-argument abstract
     * setProperty further down is a separate overload used by the SetProperty action, so the two
     * calls resolve differently and do not clash.
     */
    public boolean setPropertyAllContextStatus(String aValue) {
        return setProperty("AllContextStatus", aValue);
    }

    public boolean setPropertyAllComponentStatus(String aValue) {
        return setProperty("AllComponentStatus", aValue);
    }

    public boolean setPropertyPropertyUpdates(String aValue) {
        return setProperty("PropertyUpdates", aValue);
    }

    /**
     * Takes a long so that ui4 values up to 4294967295 fit without turning negative.
     */
    public boolean setPropertyLogDataLength(long aValue) {
        return setProperty("LogDataLength", aValue);
    }

    protected void enableActionStartContext() {
        // ContextName has no type suffix, so the lambda passes aArgs[0] to the handler as a plain
        // string without parsing it.
        enableAction("StartContext", new String[] {"ContextName"}, new String[] {},
            (aInvocation, aArgs) -> {
                startContext(aInvocation, aArgs[0]);
                // Returns an empty array to match the empty output list declared for this action.
                // The same pattern is used in every action below that has no outputs.
                return new Object[0];
            });
    }

    protected void enableActionStopContext() {
        enableAction("StopContext", new String[] {"ContextName"}, new String[] {},
            (aInvocation, aArgs) -> {
                stopContext(aInvocation, aArgs[0]);
                return new Object[0];
            });
    }

    /**
     * StopRuntime declares no inputs and no outputs, so the lambda ignores aArgs and only runs the
     * handler.
     */
    protected void enableActionStopRuntime() {
        enableAction("StopRuntime", new String[] {}, new String[] {},
            (aInvocation, aArgs) -> {
                stopRuntime(aInvocation);
                return new Object[0];
            });
    }

    protected void enableActionRelaunchRuntime() {
        enableAction("RelaunchRuntime", new String[] {}, new String[] {},
            (aInvocation, aArgs) -> {
                relaunchRuntime(aInvocation);
                return new Object[0];
            });
    }

    /**
     * The single output is whatever string getAllContextStatus returns, sent back under the name
     * ContextStatusList.
     */
    protected void enableActionGetAllContextStatus() {
        enableAction("GetAllContextStatus", new String[] {}, new String[] {"ContextStatusList"},
            (aInvocation, aArgs) -> new Object[] {getAllContextStatus(aInvocation)});
    }

    protected void enableActionGetAllComponentStatus() {
        enableAction("GetAllComponentStatus", new String[] {}, new String[] {"ComponentStatusList"},
            (aInvocation, aArgs) -> new Object[] {getAllComponentStatus(aInvocation)});
    }

    protected void enableActionGetContextStatus() {
        // A single input and a single output: aArgs[0] is ContextName, and the handler's string
        // becomes ContextStatus.
        enableAction("GetContextStatus", new String[] {"ContextName"}, new String[] {"ContextStatus"},
            (aInvocation, aArgs) -> new Object[] {getContextStatus(aInvocation, aArgs[0])});
    }

    protected void enableActionGetComponentStatus() {
        enableAction("GetComponentStatus", new String[] {"ComponentName"}, new String[] {"ComponentStatus"},
            (aInvocation, aArgs) -> new Object[] {getComponentStatus(aInvocation, aArgs[0])});
    }

    protected void enableActionGetContextComponentStatusList() {
        enableAction("GetContextComponentStatusList", new String[] {"ContextName"}, new String[] {"ComponentStatusList"},
            (aInvocation, aArgs) -> new Object[] {getContextComponentStatusList(aInvocation, aArgs[0])});
    }

    protected void enableActionGetComponentContextStatus() {
        enableAction("GetComponentContextStatus", new String[] {"ComponentName"}, new String[] {"ContextStatus"},
            (aInvocation, aArgs) -> new Object[] {getComponentContextStatus(aInvocation, aArgs[0])});
    }

    protected void enableActionGetHostAndPort() {
        enableAction("GetHostAndPort", new String[] {}, new String[] {"HostAndPort"},
            (aInvocation, aArgs) -> new Object[] {getHostAndPort(aInvocation)});
    }

    protected void enableActionGetAboutInfo() {
        enableAction("GetAboutInfo", new String[] {}, new String[] {"AboutInfo"},
            (aInvocation, aArgs) -> new Object[] {getAboutInfo(aInvocation)});
    }

    protected void enableActionGetErrorInfo() {
        enableAction("GetErrorInfo", new String[] {}, new String[] {"ErrorInfo"},
            (aInvocation, aArgs) -> new Object[] {getErrorInfo(aInvocation)});
    }

    protected void enableActionGetProperty() {
        // Inputs map by position, with aArgs[0] as ContextName and aArgs[1] as Name. Reordering
        // the name array without changing the lambda would swap the two values the handler
        // receives.
        enableAction("GetProperty", new String[] {"ContextName", "Name"}, new String[] {"PropertyValue"},
            (aInvocation, aArgs) -> new Object[] {getProperty(aInvocation, aArgs[0], aArgs[1])});
    }

    protected void enableActionSetProperty() {
        // SetProperty has both inputs and an output. aArgs[0..2] are ContextName, Name and Value,
        // and the handler's returned string is sent back as ErrorMsg.
        enableAction("SetProperty", new String[] {"ContextName", "Name", "Value"}, new String[] {"ErrorMsg"},
            (aInvocation, aArgs) -> new Object[] {setProperty(aInvocation, aArgs[0], aArgs[1], aArgs[2])});
    }

    protected void enableActionSaveProperty() {
        // Same input and output layout as SetProperty, but routed to the saveProperty handler.
        enableAction("SaveProperty", new String[] {"ContextName", "Name", "Value"}, new String[] {"ErrorMsg"},
            (aInvocation, aArgs) -> new Object[] {saveProperty(aInvocation, aArgs[0], aArgs[1], aArgs[2])});
    }

    protected void enableActionGetRuntimeVersion() {
        enableAction("GetRuntimeVersion", new String[] {}, new String[] {"RuntimeVersion"},
            (aInvocation, aArgs) -> new Object[] {getRuntimeVersion(aInvocation)});
    }

    protected void enableActionGetAllModuleStatus() {
        enableAction("GetAllModuleStatus", new String[] {}, new String[] {"ModuleStatusList"},
            (aInvocation, aArgs) -> new Object[] {getAllModuleStatus(aInvocation)});
    }

    protected void enableActionGetModuleStatus() {
        enableAction("GetModuleStatus", new String[] {"ModuleName"}, new String[] {"ModuleStatus"},
            (aInvocation, aArgs) -> new Object[] {getModuleStatus(aInvocation, aArgs[0])});
    }

    protected void enableActionGetAllPackageStatus() {
        enableAction("GetAllPackageStatus", new String[] {}, new String[] {"PackageStatusList"},
            (aInvocation, aArgs) -> new Object[] {getAllPackageStatus(aInvocation)});
    }

    protected void enableActionGetPackageStatus() {
        enableAction("GetPackageStatus", new String[] {"PackageName"}, new String[] {"PackageStatus"},
            (aInvocation, aArgs) -> new Object[] {getPackageStatus(aInvocation, aArgs[0])});
    }

    protected void enableActionGetAllPackageProperties() {
        enableAction("GetAllPackageProperties", new String[] {"PackageName"}, new String[] {"PackagePropertyList"},
            (aInvocation, aArgs) -> new Object[] {getAllPackageProperties(aInvocation, aArgs[0])});
    }

    protected void enableActionGetPackageProperty() {
        enableAction("GetPackageProperty", new String[] {"PackageName", "PropertyName"}, new String[] {"PropertyValue"},
            (aInvocation, aArgs) -> new Object[] {getPackageProperty(aInvocation, aArgs[0], aArgs[1])});
    }

    protected void enableActionGetPackageAboutInfo() {
        enableAction("GetPackageAboutInfo", new String[] {"PackageName"}, new String[] {"PackageAboutInfo"},
            (aInvocation, aArgs) -> new Object[] {getPackageAboutInfo(aInvocation, aArgs[0])});
    }

    protected void enableActionCheckPackage() {
        // Three string inputs map to aArgs[0..2] in the order PackageName, PackageUri,
        // PackageType. The action declares no outputs, so no value is sent back.
        enableAction("CheckPackage", new String[] {"PackageName", "PackageUri", "PackageType"}, new String[] {},
            (aInvocation, aArgs) -> {
                checkPackage(aInvocation, aArgs[0], aArgs[1], aArgs[2]);
                return new Object[0];
            });
    }

    protected void enableActionCheckPackageLicenseType() {
        // Two inputs, PackageName and PackageUri with no PackageType, and no declared outputs.
        enableAction("CheckPackageLicenseType", new String[] {"PackageName", "PackageUri"}, new String[] {},
            (aInvocation, aArgs) -> {
                checkPackageLicenseType(aInvocation, aArgs[0], aArgs[1]);
                return new Object[0];
            });
    }

    protected void enableActionInstallPackage() {
        enableAction("InstallPackage", new String[] {"PackageName", "PackageUri", "PackageType"}, new String[] {},
            (aInvocation, aArgs) -> {
                installPackage(aInvocation, aArgs[0], aArgs[1], aArgs[2]);
                return new Object[0];
            });
    }

    protected void enableActionReplacePackage() {
        // ReplacePackage is the only action here with four inputs. aArgs[3] carries ReplaceName
        // after the same three package fields used by InstallPackage.
        enableAction("ReplacePackage", new String[] {"PackageName", "PackageUri", "PackageType", "ReplaceName"}, new String[] {},
            (aInvocation, aArgs) -> {
                replacePackage(aInvocation, aArgs[0], aArgs[1], aArgs[2], aArgs[3]);
                return new Object[0];
            });
    }

    protected void enableActionRemovePackage() {
        // RemovePackage and UndoPackage below share the same single PackageName input and the same
        // empty output list.
        enableAction("RemovePackage", new String[] {"PackageName"}, new String[] {},
            (aInvocation, aArgs) -> {
                removePackage(aInvocation, aArgs[0]);
                return new Object[0];
            });
    }

    protected void enableActionUndoPackage() {
        enableAction("UndoPackage", new String[] {"PackageName"}, new String[] {},
            (aInvocation, aArgs) -> {
                undoPackage(aInvocation, aArgs[0]);
                return new Object[0];
            });
    }

    protected void enableActionGetPropertyUpdates() {
        enableAction("GetPropertyUpdates", new String[] {}, new String[] {"PropertyUpdatesList"},
            (aInvocation, aArgs) -> new Object[] {getPropertyUpdates(aInvocation)});
    }

    protected void enableActionGetLogData() {
        // FirstEntry and EntryCount are the only Monitor2 inputs with a :ui4 suffix, and they are
        // parsed with Long.parseLong. Inputs "100" and "20" reach the handler as 100L and 20L. A
        // non-numeric value throws NumberFormatException before the handler runs.
        enableAction("GetLogData", new String[] {"FirstEntry:ui4", "EntryCount:ui4"}, new String[] {"LogData"},
            (aInvocation, aArgs) -> new Object[] {getLogData(aInvocation, Long.parseLong(aArgs[0]), Long.parseLong(aArgs[1]))});
    }

    /**
     * Handlers for actions without outputs return void, and the registering lambda supplies the
     * empty result array.
     */
    protected abstract void startContext(IDvInvocation aInvocation, String aContextName);

    protected abstract void stopContext(IDvInvocation aInvocation, String aContextName);

    protected abstract void stopRuntime(IDvInvocation aInvocation);

    protected abstract void relaunchRuntime(IDvInvocation aInvocation);

    /**
     * Handlers for single-output actions return that one value, and the registering lambda places
     * it alone in the output array.
     */
    protected abstract String getAllContextStatus(IDvInvocation aInvocation);

    protected abstract String getAllComponentStatus(IDvInvocation aInvocation);

    protected abstract String getContextStatus(IDvInvocation aInvocation, String aContextName);

    protected abstract String getComponentStatus(IDvInvocation aInvocation, String aComponentName);

    protected abstract String getContextComponentStatusList(IDvInvocation aInvocation, String aContextName);

    protected abstract String getComponentContextStatus(IDvInvocation aInvocation, String aComponentName);

    protected abstract String getHostAndPort(IDvInvocation aInvocation);

    protected abstract String getAboutInfo(IDvInvocation aInvocation);

    protected abstract String getErrorInfo(IDvInvocation aInvocation);

    protected abstract String getProperty(IDvInvocation aInvocation, String aContextName, String aName);

    /**
     * This overload serves the SetProperty action and returns the ErrorMsg text. It neither
     * overrides nor replaces the inherited two-argument setProperty used by the setProperty*
     * methods above.
     */
    protected abstract String setProperty(IDvInvocation aInvocation, String aContextName, String aName, String aValue);

    protected abstract String saveProperty(IDvInvocation aInvocation, String aContextName, String aName, String aValue);

    protected abstract String getRuntimeVersion(IDvInvocation aInvocation);

    protected abstract String getAllModuleStatus(IDvInvocation aInvocation);

    protected abstract String getModuleStatus(IDvInvocation aInvocation, String aModuleName);

    protected abstract String getAllPackageStatus(IDvInvocation aInvocation);

    protected abstract String getPackageStatus(IDvInvocation aInvocation, String aPackageName);

    protected abstract String getAllPackageProperties(IDvInvocation aInvocation, String aPackageName);

    protected abstract String getPackageProperty(IDvInvocation aInvocation, String aPackageName, String aPropertyName);

    protected abstract String getPackageAboutInfo(IDvInvocation aInvocation, String aPackageName);

    protected abstract void checkPackage(IDvInvocation aInvocation, String aPackageName, String aPackageUri, String aPackageType);

    protected abstract void checkPackageLicenseType(IDvInvocation aInvocation, String aPackageName, String aPackageUri);

    protected abstract void installPackage(IDvInvocation aInvocation, String aPackageName, String aPackageUri, String aPackageType);

    /**
     * The parameter order matches the ReplacePackage input list, so aReplaceName comes from
     * aArgs[3].
     */
    protected abstract void replacePackage(IDvInvocation aInvocation, String aPackageName, String aPackageUri, String aPackageType, String aReplaceName);

    protected abstract void removePackage(IDvInvocation aInvocation, String aPackageName);

    protected abstract void undoPackage(IDvInvocation aInvocation, String aPackageName);

    protected abstract String getPropertyUpdates(IDvInvocation aInvocation);

    /**
     * The parameter names differ from those of the Log2 provider's getLogData, but the shape is
     * the same: two longs parsed from ui4 inputs and a string returned as LogData.
     */
    protected abstract String getLogData(IDvInvocation aInvocation, long aFirstEntry, long aEntryCount);
}
