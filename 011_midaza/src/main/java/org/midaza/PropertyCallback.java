package org.midaza;

/**
 * Only modifyProperty may throw PropertyException to reject a value; checkProperty rejects one by
 * returning a message instead.
 */
public interface PropertyCallback {
	// refresh property value from an external source, returns updated value or null to leave unchanged
	String refreshProperty (String name);
	// check proposed property update value, return an error message if not accepted
	String checkProperty (String name, String value);
	// modify property before setting the value, returning accepted new value or null to leave unchanged, or throw error
	String modifyProperty (String name, String value) throws PropertyException;
	// update an external source with new property value, if required, before storing the new value
	void updateProperty (String name, String value);
}
