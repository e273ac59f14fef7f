/*
 * Declares the callbacks through which a listener hears of being added or removed, of runtime
 * startup and exit, of state changes of contexts and components, of property updates and of
 * changes to the log. ConsoleService implements every one of these methods with an empty body.
 */
package org.midaza;

/** Listener for runtime, context, component, property and log events.
 *
 */
public interface RuntimeEvents {
	/**
	 * Two overloads of listenerAdded, one taking RuntimeActions and the other RuntimeProxy; an
	 * implementer has to define both.
	 */
	void listenerAdded (RuntimeActions runtimeActions);
	void listenerAdded (RuntimeProxy runtimeProxy);
	void listenerRemoved ();
	void startupComplete ();
	void runtimeExit ();
	void propertyUpdated (String componentName, String propertyName);
	void logUpdate (int dataLen);
	void logUpdateStart (int start);
	void logUpdateLevel (String level);
	void contextStarting (String contextName);
	void contextRunning (String contextName);
	void contextStopping (String contextName);
	void contextStopped (String contextName);
	void contextFailed (String contextName);
	/**
	 * Component callbacks carry the component's name and type and the name of the context it
	 * belongs to.
	 */
	void componentStarting (String componentName, String componentType, String contextName);
	void componentStarted (String componentName, String componentType, String contextName);
	void componentRunning (String componentName, String componentType, String contextName);
	void componentStopping (String componentName, String componentType, String contextName);
	void componentStopped (String componentName, String componentType, String contextName);
	void componentFailed (String componentName, String componentType, String contextName);
	void componentError (String componentName, String componentType, String contextName);
	void componentRemoved (String componentName, String componentType, String contextName);
}
