package org.midaza.ohnet;

import org.solnonix.net.controlpoint.ICpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;

public interface ICpProxyMidazaOrgMonitor22 extends ICpProxy
{
    /**
     * Synchronously start a context
     * 
     * Start the context
     * 
     * @param aContextName
     *
     * <p>Note that the action may complete immediately..
     */
    public void syncStartContext(String aContextName);

    /**
     * Asynchronously start a context
     * 
     * Start the context
     * 
     * @param aContextName
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginStartContext(String aContextName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endStartContext(long aAsyncHandle);

    /**
     * Synchronously stop a context
     * 
     * Stop the context
     * 
     * @param aContextName
     *
     * <p>Note that the action may complete immediately..
     */
    public void syncStopContext(String aContextName);

    /**
     * Asynchronously stop a context
     * 
     * Stop the context
     * 
     * @param aContextName
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginStopContext(String aContextName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endStopContext(long aAsyncHandle);

    /**
     * Synchronously stop the runtime
     * 
     * Stop the runtime.  This needs to be discussed.  If the monitor usually
     *  launches the runtime then hwill the runtime restart
     *
     * <p>Note that the action may complete immediately..
     */
    public void syncStopRuntime();

    /**
     * Asynchronously stop the runtime
     * 
     * Stop the runtime.  This needs to be discussed.  If the monitor usually
     *  launches the runtime then hwill the runtime restart
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginStopRuntime(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endStopRuntime(long aAsyncHandle);

    /**
     * Synchronously Relaunch runtime
     * 
     * A relaunch will normally occur if the mosmonitor has not launched the runtime.  OTherwise mosmonitor needs to wait for
     * MCM to destroy the mosruntime process, at which point mosmonitor can launch mosruntime again.
     *
     * <p>Note that the action may complete immediately..
     */
    public void syncRelaunchRuntime();

    /**
     * Asynchronously Relaunch runtime
     * 
     * A relaunch will normally occur if the mosmonitor has not launched the runtime.  OTherwise mosmonitor needs to wait for
     * MCM to destroy the mosruntime process, at which point mosmonitor can launch mosruntime again.
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginRelaunchRuntime(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endRelaunchRuntime(long aAsyncHandle);

    /**
     * Synchronously Get AllContextStatus
     * 
     * All Context Status of running Contexts.
     *
     * D/STRING:   Aggregated information about all currently expected or active versions of contexts
     * about currently expected or active versions
     * The returned data is a count N indicating the number of context
     * blocks contained, followed by a list  of N context blocks.
     *
     * Each context block consists of a tag followed by 5 strings, each
     * separated by | characters (the ASCII pipe character, 0x7c). These strings contain:
     * - name         = the name of the context
     * - version      = "latest" to indicate the current active version of a context
     * - tag          = tag name for context version being specified or "latest"
     * - status       = Active: 0, Inactive: 1
     * - errorMessage = Text description of context error condition
     * <context name>|<version>|<tag>|<status>|<error message>[9C]
     * context - in a running or failed state with a corresponding context manifest and packages installed
     *
     * The returned status is a char which is '*' for a context non-existent or failed, 'v' for installed and valid,
     * 'r' for running correctly
     *
     * @return  String return value. 
     */
    public String syncGetAllContextStatus();

    /**
     * Asynchronously Get AllContextStatus
     * 
     * All Context Status of running Contexts.
     *
     * D/STRING:   Aggregated information about all currently expected or active versions of contexts
     * about currently expected or active versions
     * The returned data is a count N indicating the number of context
     * blocks contained, followed by a list  of N context blocks.
     *
     * Each context block consists of a tag followed by 5 strings, each
     * separated by | characters (the ASCII pipe character, 0x7c). These strings contain:
     * - name         = the name of the context
     * - version      = "latest" to indicate the current active version of a context
     * - tag          = tag name for context version being specified or "latest"
     * - status       = Active: 0, Inactive: 1
     * - errorMessage = Text description of context error condition
     * <context name>|<version>|<tag>|<status>|<error message>[9C]
     * context - in a running or failed state with a corresponding context manifest and packages installed
     *
     * The returned status is a char which is '*' for a context non-existent or failed, 'v' for installed and valid,
     * 'r' for running correctly
     *
     * After calling beginGetAllContextStatus() above, call this method to retrieve return values
     */
    public void beginGetAllContextStatus(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAllContextStatus(long aAsyncHandle);

    /**
     * Synchronously Get AllComponentStatus
     * 
     * All Component Status of running Components.
     *
     * // Information exported from the runtime
     * // The output returned will have a sequence of components grouped by context
     * //    <count>[9B]
     * //      delimited list of component blocks
     * //          <component block>
     * //          <component block>
     * //
     * //    <count>[9A]
     * //      delimited list of component blocks
     * //          <component block>
     * //          <component block>
     * // Each block is delimited by [9A]
     * // Each block consists of 2 parts, separated by [9C]
     * // First part <component groupname>:<attribute>
     * // and Second part <attribute>:<value> pairs separated by [9C]
     * //
     * //<count>[9A] (this is the percentage of data that has been matched and tagged - unmatched data is dropped)
     * //MODULE_1_FASTMODBUS_SERVER1:ID:1042[9C]Class:MODULE_1_FASTMODBUS_SERVER1[9C]Status:1[9C]Type:service[9C]Health:0
     * MODULE_1_FASTMODBUS_SERVER1:CONTEXT:CONTEXT_1.0[9C]State:0[9C]Variables: var1=val1[9C]Health:4
     *
     * @return  String return value. 
     */
    public String syncGetAllComponentStatus();

    /**
     * Asynchronously Get AllComponentStatus
     * 
     * All Component Status of running Components.
     *
     * // Information exported from the runtime
     * // The output returned will have a sequence of components grouped by context
     * //    <count>[9B]
     * //      delimited list of component blocks
     * //          <component block>
     * //          <component block>
     * //
     * //    <count>[9A]
     * //      delimited list of component blocks
     * //          <component block>
     * //          <component block>
     * // Each block is delimited by [9A]
     * // Each block consists of 2 parts, separated by [9C]
     * // First part <component groupname>:<attribute>
     * // and Second part <attribute>:<value> pairs separated by [9C]
     * //
     * //<count>[9A] (this is the percentage of data that has been matched and tagged - unmatched data is dropped)
     * //MODULE_1_FASTMODBUS_SERVER1:ID:1042[9C]Class:MODULE_1_FASTMODBUS_SERVER1[9C]Status:1[9C]Type:service[9C]Health:0
     * MODULE_1_FASTMODBUS_SERVER1:CONTEXT:CONTEXT_1.0[9C]State:0[9C]Variables: var1=val1[9C]Health:4
     *
     * After calling beginGetAllComponentStatus() above, call this method to retrieve return values
     */
    public void beginGetAllComponentStatus(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAllComponentStatus(long aAsyncHandle);

    /**
     * Synchronously Get Context Status
     * 
     * Get the status of a context.
     *
     * D/STRING:   Aggregated information about all the running versions of specified context.
     *
     * @param aContextName The context name
     * @return  String return value. 
     */
    public String syncGetContextStatus(String aContextName);

    /**
     * Asynchronously Get Context Status
     * 
     * Get the status of a context.
     *
     * D/STRING:   Aggregated information about all the running versions of specified context.
     *
     * After calling beginGetContextStatus() above, call this method to retrieve return values
     */
    public void beginGetContextStatus(String aContextName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetContextStatus(long aAsyncHandle);

    /**
     * Synchronously Get Component Status
     * 
     * Get the status of a component.
     *
     * D/STRING: The return information
     *
     * @param aComponentName The component name
     * @return  String return value. 
     */
    public String syncGetComponentStatus(String aComponentName);

    /**
     * Asynchronously Get Component Status
     * 
     * Get the status of a component.
     *
     * D/STRING: The return information
     *
     * After calling beginGetComponentStatus() above, call this method to retrieve return values
     */
    public void beginGetComponentStatus(String aComponentName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetComponentStatus(long aAsyncHandle);

    /**
     * Synchronously Get Context Component Status List
     * 
     * Get the status of component status of a specified context name.
     *
     * D/STRING: The return information
     *
     * @param aContextName The context name
     * @return  String return value. 
     */
    public String syncGetContextComponentStatusList(String aContextName);

    /**
     * Asynchronously Get Context Component Status List
     * 
     * Get the status of component status of a specified context name.
     *
     * D/STRING: The return information
     *
     * After calling beginGetContextComponentStatusList() above, call this method to retrieve return values
     */
    public void beginGetContextComponentStatusList(String aContextName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetContextComponentStatusList(long aAsyncHandle);

    /**
     * Synchronously Get Component Context Status
     * 
     * Get the context status of a component name.
     *
     * D/STRING: The return information
     *
     * @param aComponentName The component name
     * @return  String return value. 
     */
    public String syncGetComponentContextStatus(String aComponentName);

    /**
     * Asynchronously Get Component Context Status
     * 
     * Get the context status of a component name.
     *
     * D/STRING: The return information
     *
     * After calling beginGetComponentContextStatus() above, call this method to retrieve return values
     */
    public void beginGetComponentContextStatus(String aComponentName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetComponentContextStatus(long aAsyncHandle);

    /**
     * Synchronously GetHostAndPort
     * 
     * Get the Hostname and Port of the current OSGi REST interface.
     *
     * D/STRING:   Hostname and Port of REST interface in format &lt;host&gt;:&lt;port&gt;
     *
     * @return  String return value. 
     */
    public String syncGetHostAndPort();

    /**
     * Asynchronously GetHostAndPort
     * 
     * Get the Hostname and Port of the current OSGi REST interface.
     *
     * D/STRING:   Hostname and Port of REST interface in format &lt;host&gt;:&lt;port&gt;
     *
     * After calling beginGetHostAndPort() above, call this method to retrieve return values
     */
    public void beginGetHostAndPort(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetHostAndPort(long aAsyncHandle);

    /**
     * Synchronously Get About Info
     * 
     * Information about the Monitor area, including Monitor version, and runtime versions available in the system.
     *
     * D/STRING:   Information about the Monitor area
     * The information includes:
     * - Monitor package version
     * - Runtime version
     * - other TBD information
     *
     * @return  String return value. 
     */
    public String syncGetAboutInfo();

    /**
     * Asynchronously Get About Info
     * 
     * Information about the Monitor area, including Monitor version, and runtime versions available in the system.
     *
     * D/STRING:   Information about the Monitor area
     * The information includes:
     * - Monitor package version
     * - Runtime version
     * - other TBD information
     *
     * After calling beginGetAboutInfo() above, call this method to retrieve return values
     */
    public void beginGetAboutInfo(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAboutInfo(long aAsyncHandle);

    /**
     * Synchronously Get Error Info
     * 
     * Retrieve information about most recent error in the system.
     *
     * D/STRING:   Information about the most recent error in the system
     * The information includes:
     * - Error Number
     * - Error Type
     * - Error Component
     * - Error Message
     * - other TBD information
     * <text>
     *
     * @return  String return value. 
     */
    public String syncGetErrorInfo();

    /**
     * Asynchronously Get Error Info
     * 
     * Retrieve information about most recent error in the system.
     *
     * D/STRING:   Information about the most recent error in the system
     * The information includes:
     * - Error Number
     * - Error Type
     * - Error Component
     * - Error Message
     * - other TBD information
     * <text>
     *
     * After calling beginGetErrorInfo() above, call this method to retrieve return values
     */
    public void beginGetErrorInfo(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetErrorInfo(long aAsyncHandle);

    /**
     * Synchronously GetProperty
     * 
     * Gets a saved property value.
     *
     * D/STRING: The return information
     *
     * @param aContextName The context name.
     * @param aName The property name.
     * @return  String return value. 
     */
    public String syncGetProperty(String aContextName, String aName);

    /**
     * Asynchronously GetProperty
     * 
     * Gets a saved property value.
     *
     * D/STRING: The return information
     *
     * After calling beginGetProperty() above, call this method to retrieve return values
     */
    public void beginGetProperty(String aContextName, String aName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetProperty(long aAsyncHandle);

    /**
     * Synchronously SetProperty
     * 
     * SetsPropertyValue
     *
     * D/STRING: The return information
     *
     * @param aContextName The context name
     * @param aName The property name
     * @param aValue The property value
     * @return  String return value. 
     */
    public String syncSetProperty(String aContextName, String aName, String aValue);

    /**
     * Asynchronously SetProperty
     * 
     * SetsPropertyValue
     *
     * D/STRING: The return information
     *
     * After calling beginSetProperty() above, call this method to retrieve return values
     */
    public void beginSetProperty(String aContextName, String aName, String aValue, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endSetProperty(long aAsyncHandle);

    /**
     * Synchronously SaveProperty
     * 
     * Saves the property value to file
     *
     * D/STRING: The return information
     *
     * @param aContextName The context name.
     * @param aName The property name.
     * @param aValue The property value.
     * @return  String return value. 
     */
    public String syncSaveProperty(String aContextName, String aName, String aValue);

    /**
     * Asynchronously SaveProperty
     * 
     * Saves the property value to file
     *
     * D/STRING: The return information
     *
     * After calling beginSaveProperty() above, call this method to retrieve return values
     */
    public void beginSaveProperty(String aContextName, String aName, String aValue, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endSaveProperty(long aAsyncHandle);

    /**
     * Synchronously GetRuntimeVersion
     * 
     * Get the version(s) of Runtime
     *
     * D/STRING: Runtime version
     *
     * @return  String return value. 
     */
    public String syncGetRuntimeVersion();

    /**
     * Asynchronously GetRuntimeVersion
     * 
     * Get the version(s) of Runtime
     *
     * D/STRING: Runtime version
     *
     * After calling beginGetRuntimeVersion() above, call this method to retrieve return values
     */
    public void beginGetRuntimeVersion(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetRuntimeVersion(long aAsyncHandle);

    /**
     * Synchronously GetAllModuleStatus
     * 
     * Get the Statuses of all MODULE versions and their Packages
     *
     * D/STRING: Module Statuses
     *
     * @return  String return value. 
     */
    public String syncGetAllModuleStatus();

    /**
     * Asynchronously GetAllModuleStatus
     * 
     * Get the Statuses of all MODULE versions and their Packages
     *
     * D/STRING: Module Statuses
     *
     * After calling beginGetAllModuleStatus() above, call this method to retrieve return values
     */
    public void beginGetAllModuleStatus(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAllModuleStatus(long aAsyncHandle);

    /**
     * Synchronously GetModuleStatus
     * 
     * Get the Statuses of MODULE version matching tag and their Packages
     *
     * D/STRING: Module Status
     *
     * @param aModuleName Module name.
     * @return  String return value. 
     */
    public String syncGetModuleStatus(String aModuleName);

    /**
     * Asynchronously GetModuleStatus
     * 
     * Get the Statuses of MODULE version matching tag and their Packages
     *
     * D/STRING: Module Status
     *
     * After calling beginGetModuleStatus() above, call this method to retrieve return values
     */
    public void beginGetModuleStatus(String aModuleName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetModuleStatus(long aAsyncHandle);

    /**
     * Synchronously GetAllPackageStatus
     * 
     * Get all packages
     *
     * D/STRING: Names of packages in each module
     *
     * @return  String return value. 
     */
    public String syncGetAllPackageStatus();

    /**
     * Asynchronously GetAllPackageStatus
     * 
     * Get all packages
     *
     * D/STRING: Names of packages in each module
     *
     * After calling beginGetAllPackageStatus() above, call this method to retrieve return values
     */
    public void beginGetAllPackageStatus(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAllPackageStatus(long aAsyncHandle);

    /**
     * Synchronously GetPackageStatus
     * 
     * Get status of a package
     *
     * D/STRING: The return information
     *
     * @param aPackageName The package name.
     * @return  String return value. 
     */
    public String syncGetPackageStatus(String aPackageName);

    /**
     * Asynchronously GetPackageStatus
     * 
     * Get status of a package
     *
     * D/STRING: The return information
     *
     * After calling beginGetPackageStatus() above, call this method to retrieve return values
     */
    public void beginGetPackageStatus(String aPackageName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetPackageStatus(long aAsyncHandle);

    /**
     * Synchronously Get all Package Properties
     * 
     * Get all Package Properties
     *
     * D/STRING: The return information
     *
     * @param aPackageName The package name.
     * @return  String return value. 
     */
    public String syncGetAllPackageProperties(String aPackageName);

    /**
     * Asynchronously Get all Package Properties
     * 
     * Get all Package Properties
     *
     * D/STRING: The return information
     *
     * After calling beginGetAllPackageProperties() above, call this method to retrieve return values
     */
    public void beginGetAllPackageProperties(String aPackageName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetAllPackageProperties(long aAsyncHandle);

    /**
     * Synchronously Get Package Property
     * 
     * Get Package Property
     *
     * D/STRING: The return information
     *
     * @param aPackageName The package name.
     * @param aPropertyName The property name.
     * @return  String return value. 
     */
    public String syncGetPackageProperty(String aPackageName, String aPropertyName);

    /**
     * Asynchronously Get Package Property
     * 
     * Get Package Property
     *
     * D/STRING: The return information
     *
     * After calling beginGetPackageProperty() above, call this method to retrieve return values
     */
    public void beginGetPackageProperty(String aPackageName, String aPropertyName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetPackageProperty(long aAsyncHandle);

    /**
     * Synchronously GetPackageAboutInfo
     * 
     * Get information about package
     *
     * D/STRING: About information about specified package
     *
     * @param aPackageName The package name.
     * @return  String return value. 
     */
    public String syncGetPackageAboutInfo(String aPackageName);

    /**
     * Asynchronously GetPackageAboutInfo
     * 
     * Get information about package
     *
     * D/STRING: About information about specified package
     *
     * After calling beginGetPackageAboutInfo() above, call this method to retrieve return values
     */
    public void beginGetPackageAboutInfo(String aPackageName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetPackageAboutInfo(long aAsyncHandle);

    /**
     * Synchronously CheckPackage
     * 
     * Check package installation possibe
     *
     * @param aPackageName The package name.
     * @param aPackageUri The URI of the package.
     * @param aPackageType The package type.
     */
    public void syncCheckPackage(String aPackageName, String aPackageUri, String aPackageType);

    /**
     * Asynchronously CheckPackage
     * 
     * Check package installation possibe
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginCheckPackage(String aPackageName, String aPackageUri, String aPackageType, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endCheckPackage(long aAsyncHandle);

    /**
     * Synchronously CheckPackageLicenseType
     * 
     * Check package license type
     *
     * D/STRING:   The license type
     *
     * @param aPackageName The package name.
     * @param aPackageUri The URI of the package.
     */
    public void syncCheckPackageLicenseType(String aPackageName, String aPackageUri);

    /**
     * Asynchronously CheckPackageLicenseType
     * 
     * Check package license type
     *
     * D/STRING:   The license type
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginCheckPackageLicenseType(String aPackageName, String aPackageUri, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endCheckPackageLicenseType(long aAsyncHandle);

    /**
     * Synchronously InstallPackage
     * 
     * Install package.
     *
     * @param aPackageName The package name.
     * @param aPackageUri The URI of the package.
     * @param aPackageType The package type.
     */
    public void syncInstallPackage(String aPackageName, String aPackageUri, String aPackageType);

    /**
     * Asynchronously InstallPackage
     * 
     * Install package.
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginInstallPackage(String aPackageName, String aPackageUri, String aPackageType, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endInstallPackage(long aAsyncHandle);

    /**
     * Synchronously ReplacePackage
     * 
     * Replace package.
     *
     * @param aPackageName The package name.
     * @param aPackageUri The URI of the package.
     * @param aPackageType The package type.
     * @param aReplaceName The name of the package to replace.
     */
    public void syncReplacePackage(String aPackageName, String aPackageUri, String aPackageType, String aReplaceName);

    /**
     * Asynchronously ReplacePackage
     * 
     * Replace package.
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginReplacePackage(String aPackageName, String aPackageUri, String aPackageType, String aReplaceName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endReplacePackage(long aAsyncHandle);

    /**
     * Synchronously RemovePackage
     * 
     * Remove package.
     *
     * @param aPackageName The package name.
     */
    public void syncRemovePackage(String aPackageName);

    /**
     * Asynchronously RemovePackage
     * 
     * Remove package.
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginRemovePackage(String aPackageName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endRemovePackage(long aAsyncHandle);

    /**
     * Synchronously UndoPackage
     * 
     * Undo package.
     *
     * @param aPackageltName The package name.
     */
    public void syncUndoPackage(String aPackageltName);

    /**
     * Asynchronously UndoPackage
     * 
     * Undo package.
     *
     * This can be used with interruptActionAndWait to allow a call to be interrupted
     */
    public void beginUndoPackage(String aPackageltName, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has no return values.
     * 
     * 
     */
    public void endUndoPackage(long aAsyncHandle);

    /**
     * Synchronously Get Property Updates
     * 
     * Get changes to Component Variables
     *
     * D/STRING (byte array):   Property updates
     *
     * @return  String return value. 
     */
    public String syncGetPropertyUpdates();

    /**
     * Asynchronously Get Property Updates
     * 
     * Get changes to Component Variables
     *
     * D/STRING (byte array):   Property updates
     *
     * After calling beginGetPropertyUpdates() above, call this method to retrieve return values
     */
    public void beginGetPropertyUpdates(ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetPropertyUpdates(long aAsyncHandle);

    /**
     * Synchronously Get Log Data
     * 
     * Gets RU log information
     *
     * @param aFirstEntry Starting entry
     * @param aEntryCount Number of Entries
     * @return  String return value. 
     */
    public String syncGetLogData(long aFirstEntry, long aEntryCount);

    /**
     * Asynchronously Get Log Data
     * 
     * Gets RU log information
     *
     * After calling beginGetLogData() above, call this method to retrieve return values
     */
    public void beginGetLogData(long aFirstEntry, long aEntryCount, ICpProxyListener aListener);

    /**
     * Complete an asynchronously invoked action which has a return value.
     * 
     * 
     */
    public String endGetLogData(long aAsyncHandle);

    /**
     * Set a delegate to be run when the AllContextStatus  property changes.
     *
     * @param aListener  Delegate to run when the property changes
     */
    public void setPropertyAllContextStatusChanged(IPropertyChangeListener aListener);

    /**
     * The latest notified value of the AllContextStatus  property.
     * This property returns the aggregated information about all currently expected or active versions of context and components
     * about currently expected or active versions
     * 
     * 
     * @return  value of the property.
     */
    public String getPropertyAllContextStatus();

    /**
     * Set a delegate to be run when the AllComponentStatus  property changes.
     *
     * @param aListener  Delegate to run when the property changes
     */
    public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aListener);

    /**
     * The latest notified value of the AllComponentStatus  property.
     * This property returns the aggregated information about all components and Contexts in
     *  their various states
     * 
     * 
     * 
     * @return  value of the property.
     */
    public String getPropertyAllComponentStatus();

    /**
     * Set a delegate to be run when the PropertyUpdates  property changes.
     *
     * @param aListener  Delegate to run when the property changes
     */
    public void setPropertyPropertyUpdatesChanged(IPropertyChangeListener aListener);

    /**
     * The latest notified value of the PropertyUpdates  property.
     * This property returns the JSON String needed to update model variables
     * 
     * 
     * @return  value of the property.
     */
    public String getPropertyPropertyUpdates();

    /**
     * Set a delegate to be run when the LogDataLength  property changes.
     *
     * @param aListener  Delegate to run when the property changes
     */
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aListener);

    /**
     * The latest notified value of the LogDataLength  property.
     * This property returns the Total Length of log data held
     * 
     * 
     * 
     * @return  value of the property.
     */
    public long getPropertyLogDataLength();
}
