package org.midaza;

/** A component that the runtime starts in its own context and hands out by type name.
 *
 */
public interface Service {
	// the object handed to callers of getService
	Object getService ();
	String getComponentName ();
	String getContextName ();
	void disable ();
}
