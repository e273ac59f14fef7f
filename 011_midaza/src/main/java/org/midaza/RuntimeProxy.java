/*
 * Declares the operations a client uses to drive a runtime of named contexts and components. These
 * cover starting and stopping contexts or the whole runtime, string-valued status and info
 * queries, per-context and per-package properties, and package checks, installs and removals. They
 * also cover paged reads of log data, event listener registration and scheduling of Runnable
 * actions. Control, info and package operations declare RuntimeErrorException, while the status,
 * log, listener and scheduling methods declare no checked exception.
 */
package org.midaza;

public interface RuntimeProxy {

	// control methods
	
	void startContext(String name) throws RuntimeErrorException;
	void stopContext(String name) throws RuntimeErrorException;
	void stopRuntime() throws RuntimeErrorException;
	void relaunchRuntime() throws RuntimeErrorException;
	
	// status methods
	
	String getAllContextStatus();
	String getAllComponentStatus();
	String getContextStatus(String name);
	String getComponentStatus(String name);
	String getContextComponentStatusList(String contextName);
	String getComponentContextStatus(String contextName);
	String getHostAndPort();
	
	// info methods
	String getAboutInfo() throws RuntimeErrorException;
	String getErrorInfo() throws RuntimeErrorException;
	String getProperty(String contextName, String name) throws RuntimeErrorException;
	String setProperty(String contextName, String name, String value) throws RuntimeErrorException;
	String saveProperty(String contextName, String name, String value) throws RuntimeErrorException;
	String getRuntimeVersion() throws RuntimeErrorException;
	String getAllModuleStatus() throws RuntimeErrorException;
	String getModuleStatus(String moduleVersion) throws RuntimeErrorException;
	String getAllPackageStatus() throws RuntimeErrorException;
	String getPackageStatus(String packageName) throws RuntimeErrorException;
	String getAllPackageProperties(String name) throws RuntimeErrorException;
	String getPackageProperty(String packageName, String propertyName) throws RuntimeErrorException;
	String getPackageAboutInfo(String packageName) throws RuntimeErrorException;
	void checkPackage(String packageUri, String packageVersion, String packageType) throws RuntimeErrorException;
    void checkPackageLicenseType(String packageName, String licenseType) throws RuntimeErrorException;
	/**
	 * The four-argument overload takes the pinned jar names packed into one String rather than a
	 * collection.
	 */
	void installPackage(String packageUri, String packageVersion, String packageType) throws RuntimeErrorException;
	void installPackage(String packageUri, String packageVersion, String packageType, String pinnedJarNamesString) throws RuntimeErrorException;
	void removePackage(String packageName) throws RuntimeErrorException;
	void undoPackage(String packageName) throws RuntimeErrorException;
	/**
	 * Log access is positional: getLogDataLength and getLogStart expose int positions, and
	 * getLogData takes a start position as its first argument.
	 */
	int getLogDataLength();
	String getLogData(int logStart, int ms);
	int getLogStart();
	void setLogStart(int logStart);
	void setLogUpdates(boolean logUpdate);
	String getLogLevel();
	
	// event listener methods
	boolean addEventListener(RuntimeEvents listener);
	boolean removeEventListener(RuntimeEvents listener);
	
	// internal controller
	void runAction(Runnable action);
	void runAction(Runnable action, long delay);
	void runAsync(Runnable task);
	void runAsync(Runnable task, long delay);
	void cancelAction(Runnable action);
	boolean isShutdown();
	boolean isRefreshing();
    void setRefreshing(boolean refresh);

}
