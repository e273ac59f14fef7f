package org.midaza;

/** Exception thrown to stop update of a property value in a PropertyCallback
 *
 */
public class PropertyException extends Exception {
	/**
	 * This is a checked exception, so every caller of modifyProperty must catch or declare it.
	 */
	public PropertyException() {
		super();
	}

	public PropertyException(String message) {
		super(message);
	}

	public PropertyException(String message, Throwable cause) {
		super(message, cause);
	}

	public PropertyException(Throwable cause) {
		super(cause);
	}
}
