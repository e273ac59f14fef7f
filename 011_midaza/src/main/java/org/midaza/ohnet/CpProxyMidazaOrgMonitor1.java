/*
 * Wraps the actions of a remote runtime's Monitor service, so that a watcher can control contexts,
 * the runtime and packages, and can read status, properties and log data. Most actions come in
 * three forms. syncX calls invoke, beginX hands the same action and a listener to beginInvoke, and
 * endX passes a handle to endInvoke. Inputs go as alternating name and value arguments, in the
 * order the method takes them. Where an action returns text, the result is the first output
 * string. Evented properties are read through getProperty and watched through setPropertyChanged.
 */
package org.midaza.ohnet;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;

/**
 * Proxy of the midaza.org Monitor:1 service of a remote runtime.
 */
public class CpProxyMidazaOrgMonitor1 extends CpProxy {

    /**
     * Uses the service type Monitor at version 1; the midaza.org domain is fixed by the protected
     * constructor.
     */
    public CpProxyMidazaOrgMonitor1(CpDevice aDevice) {
        this(aDevice, "Monitor", 1);
    }

    /**
     * Lets a subclass reuse every action below under another service type or version, while
     * keeping the midaza.org domain.
     */
    protected CpProxyMidazaOrgMonitor1(CpDevice aDevice, String aType, int aVersion) {
        super(aDevice, "midaza.org", aType, aVersion);
    }

    /**
     * Void sync actions like this one drop the output array that invoke returns; ContextName is
     * the only input.
     */
    public void syncStartContext(String aContextName) {
        invoke("StartContext", "ContextName", aContextName);
    }

    /**
     * The listener goes first to beginInvoke, ahead of the action name, while the inputs keep the
     * same name and value order as in the sync form.
     */
    public void beginStartContext(String aContextName, ICpProxyListener aListener) {
        beginInvoke(aListener, "StartContext", "ContextName", aContextName);
    }

    /**
     * endInvoke is called for the handle, but its result is dropped because StartContext returns
     * nothing to the caller.
     */
    public void endStartContext(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    public void syncStopContext(String aContextName) {
        invoke("StopContext", "ContextName", aContextName);
    }

    public void beginStopContext(String aContextName, ICpProxyListener aListener) {
        beginInvoke(aListener, "StopContext", "ContextName", aContextName);
    }

    public void endStopContext(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * StopRuntime and RelaunchRuntime take no inputs, so invoke gets only the action name.
     */
    public void syncStopRuntime() {
        invoke("StopRuntime");
    }

    public void beginStopRuntime(ICpProxyListener aListener) {
        beginInvoke(aListener, "StopRuntime");
    }

    public void endStopRuntime(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * Differs from syncStopRuntime only in the action name it sends.
     */
    public void syncRelaunchRuntime() {
        invoke("RelaunchRuntime");
    }

    public void beginRelaunchRuntime(ICpProxyListener aListener) {
        beginInvoke(aListener, "RelaunchRuntime");
    }

    public void endRelaunchRuntime(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * Takes index 0 of the array that invoke returns; an empty output array would throw
     * ArrayIndexOutOfBoundsException here, and the same holds for every method in this class that
     * indexes a result.
     */
    public String syncGetAllContextStatus() {
        return invoke("GetAllContextStatus")[0];
    }

    /**
     * Hands the listener to beginInvoke; the text is read with endGetAllContextStatus, which takes
     * a handle instead of the listener.
     */
    public void beginGetAllContextStatus(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAllContextStatus");
    }

    /**
     * Reads the first output string that endInvoke returns for aAsyncHandle, matching index 0 in
     * the sync form.
     */
    public String endGetAllContextStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    public String syncGetAllComponentStatus() {
        return invoke("GetAllComponentStatus")[0];
    }

    public void beginGetAllComponentStatus(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAllComponentStatus");
    }

    public String endGetAllComponentStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Narrows the query to one ContextName; the result is the raw first output string, with no
     * parsing done here.
     */
    public String syncGetContextStatus(String aContextName) {
        return invoke("GetContextStatus", "ContextName", aContextName)[0];
    }

    public void beginGetContextStatus(String aContextName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetContextStatus", "ContextName", aContextName);
    }

    public String endGetContextStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Same shape as GetContextStatus, but keyed by ComponentName instead of ContextName.
     */
    public String syncGetComponentStatus(String aComponentName) {
        return invoke("GetComponentStatus", "ComponentName", aComponentName)[0];
    }

    public void beginGetComponentStatus(String aComponentName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetComponentStatus", "ComponentName", aComponentName);
    }

    public String endGetComponentStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Keyed by ContextName; the result comes back as one unparsed string, and splitting it is left
     * to the caller.
     */
    public String syncGetContextComponentStatusList(String aContextName) {
        return invoke("GetContextComponentStatusList", "ContextName", aContextName)[0];
    }

    public void beginGetContextComponentStatusList(String aContextName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetContextComponentStatusList", "ContextName", aContextName);
    }

    public String endGetContextComponentStatusList(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Takes a ComponentName where GetContextComponentStatusList takes a ContextName; both return
     * the first output unparsed.
     */
    public String syncGetComponentContextStatus(String aComponentName) {
        return invoke("GetComponentContextStatus", "ComponentName", aComponentName)[0];
    }

    public void beginGetComponentContextStatus(String aComponentName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetComponentContextStatus", "ComponentName", aComponentName);
    }

    public String endGetComponentContextStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Returns the GetHostAndPort output as one string, which this class neither splits nor parses.
     */
    public String syncGetHostAndPort() {
        return invoke("GetHostAndPort")[0];
    }

    public void beginGetHostAndPort(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetHostAndPort");
    }

    public String endGetHostAndPort(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    public String syncGetAboutInfo() {
        return invoke("GetAboutInfo")[0];
    }

    public void beginGetAboutInfo(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAboutInfo");
    }

    public String endGetAboutInfo(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Like GetAboutInfo, takes no inputs and returns the first output as text.
     */
    public String syncGetErrorInfo() {
        return invoke("GetErrorInfo")[0];
    }

    public void beginGetErrorInfo(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetErrorInfo");
    }

    public String endGetErrorInfo(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Both inputs are sent as name and value pairs, ContextName first and then Name.
     */
    public String syncGetProperty(String aContextName, String aName) {
        return invoke("GetProperty", "ContextName", aContextName, "Name", aName)[0];
    }

    public void beginGetProperty(String aContextName, String aName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetProperty", "ContextName", aContextName, "Name", aName);
    }

    public String endGetProperty(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Unlike the void control actions, SetProperty returns its first output string to the caller,
     * as SaveProperty does below.
     */
    public String syncSetProperty(String aContextName, String aName, String aValue) {
        return invoke("SetProperty", "ContextName", aContextName, "Name", aName, "Value", aValue)[0];
    }

    public void beginSetProperty(String aContextName, String aName, String aValue, ICpProxyListener aListener) {
        beginInvoke(aListener, "SetProperty", "ContextName", aContextName, "Name", aName, "Value", aValue);
    }

    public String endSetProperty(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Takes the same three inputs as SetProperty in the same order; only the action name sent
     * differs.
     */
    public String syncSaveProperty(String aContextName, String aName, String aValue) {
        return invoke("SaveProperty", "ContextName", aContextName, "Name", aName, "Value", aValue)[0];
    }

    public void beginSaveProperty(String aContextName, String aName, String aValue, ICpProxyListener aListener) {
        beginInvoke(aListener, "SaveProperty", "ContextName", aContextName, "Name", aName, "Value", aValue);
    }

    public String endSaveProperty(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Returns the version text as received; nothing here compares or parses it.
     */
    public String syncGetRuntimeVersion() {
        return invoke("GetRuntimeVersion")[0];
    }

    public void beginGetRuntimeVersion(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetRuntimeVersion");
    }

    public String endGetRuntimeVersion(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Module and package queries follow the pattern of the context and component ones: an All form
     * with no inputs and a single form keyed by name.
     */
    public String syncGetAllModuleStatus() {
        return invoke("GetAllModuleStatus")[0];
    }

    public void beginGetAllModuleStatus(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAllModuleStatus");
    }

    public String endGetAllModuleStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Keyed by ModuleName; the result is the first output string.
     */
    public String syncGetModuleStatus(String aModuleName) {
        return invoke("GetModuleStatus", "ModuleName", aModuleName)[0];
    }

    public void beginGetModuleStatus(String aModuleName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetModuleStatus", "ModuleName", aModuleName);
    }

    public String endGetModuleStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    public String syncGetAllPackageStatus() {
        return invoke("GetAllPackageStatus")[0];
    }

    public void beginGetAllPackageStatus(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAllPackageStatus");
    }

    public String endGetAllPackageStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Keyed by PackageName, the same input name that the other package actions below send.
     */
    public String syncGetPackageStatus(String aPackageName) {
        return invoke("GetPackageStatus", "PackageName", aPackageName)[0];
    }

    public void beginGetPackageStatus(String aPackageName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetPackageStatus", "PackageName", aPackageName);
    }

    public String endGetPackageStatus(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    public String syncGetAllPackageProperties(String aPackageName) {
        return invoke("GetAllPackageProperties", "PackageName", aPackageName)[0];
    }

    public void beginGetAllPackageProperties(String aPackageName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetAllPackageProperties", "PackageName", aPackageName);
    }

    public String endGetAllPackageProperties(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Sends PackageName before PropertyName; because names and values are paired by position,
     * swapping the arguments in this call would send each value under the wrong name.
     */
    public String syncGetPackageProperty(String aPackageName, String aPropertyName) {
        return invoke("GetPackageProperty", "PackageName", aPackageName, "PropertyName", aPropertyName)[0];
    }

    public void beginGetPackageProperty(String aPackageName, String aPropertyName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetPackageProperty", "PackageName", aPackageName, "PropertyName", aPropertyName);
    }

    public String endGetPackageProperty(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Package counterpart of GetAboutInfo, with PackageName as its one input.
     */
    public String syncGetPackageAboutInfo(String aPackageName) {
        return invoke("GetPackageAboutInfo", "PackageName", aPackageName)[0];
    }

    public void beginGetPackageAboutInfo(String aPackageName, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetPackageAboutInfo", "PackageName", aPackageName);
    }

    public String endGetPackageAboutInfo(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * CheckPackage and InstallPackage send the same three inputs (name, URI and type) and differ
     * only in the action name.
     */
    public void syncCheckPackage(String aPackageName, String aPackageUri, String aPackageType) {
        invoke("CheckPackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType);
    }

    public void beginCheckPackage(String aPackageName, String aPackageUri, String aPackageType, ICpProxyListener aListener) {
        beginInvoke(aListener, "CheckPackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType);
    }

    public void endCheckPackage(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * Returns nothing; any output from InstallPackage is dropped, as it is for CheckPackage.
     */
    public void syncInstallPackage(String aPackageName, String aPackageUri, String aPackageType) {
        invoke("InstallPackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType);
    }

    public void beginInstallPackage(String aPackageName, String aPackageUri, String aPackageType, ICpProxyListener aListener) {
        beginInvoke(aListener, "InstallPackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType);
    }

    public void endInstallPackage(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * The only action here with four inputs: the three package inputs, followed by ReplaceName.
     */
    public void syncReplacePackage(String aPackageName, String aPackageUri, String aPackageType, String aReplaceName) {
        invoke("ReplacePackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType, "ReplaceName", aReplaceName);
    }

    public void beginReplacePackage(String aPackageName, String aPackageUri, String aPackageType, String aReplaceName, ICpProxyListener aListener) {
        beginInvoke(aListener, "ReplacePackage", "PackageName", aPackageName, "PackageUri", aPackageUri, "PackageType", aPackageType, "ReplaceName", aReplaceName);
    }

    public void endReplacePackage(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * RemovePackage and UndoPackage take only PackageName and drop any output.
     */
    public void syncRemovePackage(String aPackageName) {
        invoke("RemovePackage", "PackageName", aPackageName);
    }

    public void beginRemovePackage(String aPackageName, ICpProxyListener aListener) {
        beginInvoke(aListener, "RemovePackage", "PackageName", aPackageName);
    }

    public void endRemovePackage(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    public void syncUndoPackage(String aPackageName) {
        invoke("UndoPackage", "PackageName", aPackageName);
    }

    public void beginUndoPackage(String aPackageName, ICpProxyListener aListener) {
        beginInvoke(aListener, "UndoPackage", "PackageName", aPackageName);
    }

    public void endUndoPackage(long aAsyncHandle) {
        endInvoke(aAsyncHandle);
    }

    /**
     * An action form beside getPropertyPropertyUpdates, which reads the evented property of the
     * same name through getProperty.
     */
    public String syncGetPropertyUpdates() {
        return invoke("GetPropertyUpdates")[0];
    }

    public void beginGetPropertyUpdates(ICpProxyListener aListener) {
        beginInvoke(aListener, "GetPropertyUpdates");
    }

    public String endGetPropertyUpdates(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Its inputs are FirstEntry and EntryCount, not the Start and Length that the Log service
     * proxy sends for its own GetLogData.
     */
    public String syncGetLogData(long aFirstEntry, long aEntryCount) {
        return invoke("GetLogData", "FirstEntry", aFirstEntry, "EntryCount", aEntryCount)[0];
    }

    public void beginGetLogData(long aFirstEntry, long aEntryCount, ICpProxyListener aListener) {
        beginInvoke(aListener, "GetLogData", "FirstEntry", aFirstEntry, "EntryCount", aEntryCount);
    }

    public String endGetLogData(long aAsyncHandle) {
        return endInvoke(aAsyncHandle)[0];
    }

    /**
     * Each setProperty...Changed method registers one listener for one evented property name
     * through setPropertyChanged.
     */
    public void setPropertyAllContextStatusChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("AllContextStatus", aListener);
    }

    public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("AllComponentStatus", aListener);
    }

    public void setPropertyPropertyUpdatesChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("PropertyUpdates", aListener);
    }

    /**
     * LogDataLength is also evented by the Log service proxy, which registers its listener the
     * same way.
     */
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aListener) {
        setPropertyChanged("LogDataLength", aListener);
    }

    /**
     * Returns the raw property text; LogDataLength is the only property this class converts to a
     * number.
     */
    public String getPropertyAllContextStatus() {
        return getProperty("AllContextStatus");
    }

    public String getPropertyAllComponentStatus() {
        return getProperty("AllComponentStatus");
    }

    public String getPropertyPropertyUpdates() {
        return getProperty("PropertyUpdates");
    }

    /**
     * Long.parseLong throws NumberFormatException when the property text is null or not a decimal
     * number; for example, "1024" gives 1024L.
     */
    public long getPropertyLogDataLength() {
        return Long.parseLong(getProperty("LogDataLength"));
    }
}
