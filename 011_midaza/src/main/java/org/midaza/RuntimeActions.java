package org.midaza;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

/** This is the interface for runtime actions.
 *
 */
public interface RuntimeActions {
	void startContext (String contextName) throws RuntimeActionException;
	void stopContext (String contextName) throws RuntimeActionException;
	void stopRuntime ();
	void relaunchRuntime ();
	String getAllContextStatus ();
	String getAllComponentStatus ();
	String getContextStatus (String contextName);
	String getComponentStatus (String componentName);
	String getContextComponentStatusList (String contextName);
	String getComponentContextStatus (String componentName);
	String getHostAndPort ();
	String getAboutInfo () throws RuntimeActionException;
	String getErrorInfo ();
	String getLaunchError ();
	String getLicenseError ();
	String getProperty (String propertyName, String contextName);
	String setProperty (String propertyName, String propertyValue, String contextName);
	String saveProperty (String propertyName, String propertyValue, String contextName);
	// callback passing updated property value to listeners
	void propertyUpdated (String propertyName, String propertyValue);
	
	// get the current runtime version string
	String getRuntimeVersion ();
	
	// get status of all installed modules
	String getAllModuleStatus () throws RuntimeActionException;
	// get status of a single module
	String getModuleStatus (String resource) throws RuntimeActionException;
	
	// get list of package status as string
	String getAllPackageStatus () throws RuntimeActionException;
	// get status of single package
	String getPackageStatus (String source) throws RuntimeActionException;
	// get package properties map as string
	String getAllPackageProperties (String source) throws RuntimeActionException;
	// get property of single package
	String getPackageProperty (String source, String name) throws RuntimeActionException;
	// get about info for package
	String getPackageAboutInfo (String source) throws RuntimeActionException;
	// check package can be installed
	void checkPackage (String source, String authCode, String message) throws RuntimeActionException;
	// check package license type
	void checkPackageLicenseType (String source, String authCode) throws RuntimeActionException;
	/**
	 * The form without update is a separate abstract method, so every implementation must supply
	 * both overloads.
	 */
	void installPackage (String source, String authCode, String message) throws RuntimeActionException;
	void installPackage (String source, String authCode, String message, String update) throws RuntimeActionException;
	void removePackage (String source) throws RuntimeActionException;
	void undoPackage (String source) throws RuntimeActionException;
	void disablePackage (String source) throws RuntimeActionException;
	void enablePackage (String source) throws RuntimeActionException;
	// return true if the package update is disabled
	boolean isUpdateDisabled (String source);
	// get length of runtime log data in characters
	int getLogDataLength ();
	// get runtime log data starting from given position upto specified length
	String getLogData (int pos, int len);
	// get start position of log section
	int getLogStart ();
	// set start position of log section
	void setLogStart (int start);
	// set flag to enable/disable log update messages
	void setLogUpdates (boolean disable);
	// get current log level
	String getLogLevel ();
	// add listener to receive runtime event notifications
	boolean addEventListener (RuntimeEvents events);
	// remove listener from receiving runtime event notifications
	boolean removeEventListener (RuntimeEvents events);
	// start given asynchronous request action to be run and cleared
	void runAction (Runnable r);
	// schedule given asynchronous request action to be run after given delay
	void runAction (Runnable r, long ms);
	// submit asynchronous action to be run without being cleared or queued
	void runAsync (Runnable r);
	// schedule asynchronous action to be run after given delay without being cleared or queued
	void runAsync (Runnable r, long ms);
	// cancel the given action
	void cancelAction (Runnable r);
	// set flag to indicate long-running operations should be aborted
	void setAbortFlag (boolean abort);
	// set stopping started flag
	void setStopping (boolean stopping);
	// return true if service is stopping
	boolean isStopping ();
	// return true if application is shutdown
	boolean isShutdown ();
	// return true if refresh in progress for remote resources
	boolean isRefreshing ();
	// set property refresh flag to indicate refresh in progress for remote resources
	void setRefreshing (boolean refreshing);
	// load property map from given file path or URL
	String urlLoadProperties (String src, Properties propMap, String profileName);
	// make HTTP connection 
	void urlConnect (HttpURLConnection connection) throws IOException;
	long netMillis ();

}
