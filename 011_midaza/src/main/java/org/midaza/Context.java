package org.midaza;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** This is the interface for component contexts.
 */
public interface Context {
	void addComponent (Component component);
	void startComponent (Component component);
	void stopComponent (Component component);
	void removeComponent (Component component);
	void componentStarted (Component component);
	void componentError (Component component, Throwable ex);
	void reportComponentError (Component component, Throwable ex);
	void componentFatal (Component component, Throwable ex);
	void reportComponentFailure (Component component, Throwable ex);
	String getComponentName (Component component);
	String getName ();
	boolean isStopping ();
	boolean isShutdown ();
	<T> T getService (String name, Class<T> svcClass);
	/**
	 * The alias list must be a concrete ArrayList, so a caller holding another List type has to
	 * copy it first.
	 */
	Component createComponent (ArrayList<String> alias, Class<?> componentClass);
	/**
	 * This overload also passes constructor arguments. Because argTypes is a raw Class array, the
	 * compiler does not check its element types against args.
	 */
	Component createComponent (ArrayList<String> alias, Class<?> componentClass, Object[] args, Class[] argTypes);
	String getProperty (String name, Component component);
	// get non-null application default property value
	String getPropertyDefault (String name, Component component);
	// get current profile value
	String getLocalProperty (String name, Component component);
	String setProperty (String name, String value, Component component);
	void setLocalProperty (String name, String value, Component component);
	String saveProperty (String name, String value, Component component);
	void saveLocalProperty (String name, String value, Component component);
	// get a system property
	String getSystemProperty (String name);
	void addEventListener (RuntimeEvents runtimeEvents);
	void setServiceError (LogErrorException e);
	LogErrorException getServiceError (String serviceProperty);
	String getLaunchError ();
	void restartService (String serviceProperty);
	// get/set general user-defined property data object
	Object getPropertyObject (String name, Component component);
	/**
	 * The value is stored as a plain Object, so whoever reads it back through getPropertyObject
	 * must cast it to the type that was stored.
	 */
	void setPropertyObject (String name, Object value, Component component);
	// add/remove listener for property updated events
	boolean addPropertyListener (PropertyListener pl, String name, Component component);
	boolean removePropertyListener (PropertyListener pl, String name, Component component);
	// register default property names
	void setDefaultPropertyNames (String[] propertyNames, Component component);
	// get component by its reference name
	Component getComponent (String refName);
	// register names of properties to save to profile directory
	void setProfilePropertyNames (String[] profilePropertyNames, Component component);
	// register names of properties that must be set in starter profile
	void setStarterPropertyNames (String[] starterPropertyNames, Component component);
	// register required non-null property value for starter profile
	void setDefaultPropertyValue (String propertyName, String defaultValue, Component component);
	// register alternative non-starter property default value
	void setNonStarterDefault (String propertyName, String defaultValue, Component component);
	// set directory from which profiles are loaded
	void setProfilesDirectory (Path profileDir);
	// get names of available profiles
	String listProfiles (boolean showCurrent);
	// create a new profile
	String createProfile (String profileName, Component component);
	// load named profile properties into component profile data
	String selectProfile (String profileName, Component component, List<String> importNames, String... nameOptions);
	// check profile properties in map are valid for starting the application
	String checkStarterProfile (String defaultName, Map<String, String> profileMap, Component profileComponent, String... nameOptions);
	// check profile string properties in string data are valid for starting the application
	String checkStarterProfileData (String defaultName, String profileName, Map<String, String> profileMap, Component profileComponent, String... nameOptions);
	// delete named profile file
	String deleteProfile (String profileName);
	// rename profile file
	String renameProfile (String oldName, String newName, Component component);
	// reset active profile name to none
	String resetActiveProfile (String... nameOptions);
	// read profile properties from file data
	String readProfile (String profileName, StringBuilder rb, boolean allowInclude, boolean ignoreApiVersion);
	// get the API version for current profile data
	String getProfileVersion ();
	// set the API version for creating a new profile
	String setProfileVersion (String apiVersion);
	// save current profile data to file
	String saveProfile (String profileName);
	// check profile data is valid, returns error message if not
	String checkProfile (String profileData, String optionName);
	// import a profile
	String importProfile (String platformProfileName, String profileName, Component component, String... xs);
	String formatPropertyValue (String s);
	String parsePropertyValue (String s);
	String getModuleVersion (String src);
	/**
	 * This returns an int, not a boolean, so callers can order two version strings and not only
	 * test them for equality.
	 */
	int compareVersion (String s, String t);
}
