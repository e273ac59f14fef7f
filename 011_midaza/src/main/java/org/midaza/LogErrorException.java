package org.midaza;

/** Thrown by the log after it has logged an error it reports to the caller.
 *
 */
public class LogErrorException extends RuntimeException {
	public LogErrorException(String message) {
		super(message);
	}

	public LogErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public LogErrorException(Throwable cause) {
		super(cause);
	}
}
