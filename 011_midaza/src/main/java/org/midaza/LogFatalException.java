package org.midaza;

/** Thrown by the log after it has logged a fatal error it reports to the caller.
 *
 */
public class LogFatalException extends RuntimeException {
	public LogFatalException(String message) {
		super(message);
	}

	public LogFatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
