package org.midaza.launch;

/**
 * A launcher step failed; the message says which.
 */
public class LauncherException extends Exception {

	public LauncherException(String message) {
		super(message);
	}
}
