package org.midaza;

/** Listener for updates of a context's property values.
 *
 */
public interface PropertyListener {
	void propertyUpdate (String name, Component component);
}
