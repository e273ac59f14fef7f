package org.midaza;

/** Shows an exception that the log reports.
 *
 */
public interface LogExceptionHandler {
	void displayException (Throwable t);
}
