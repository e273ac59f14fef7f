package org.midaza;

/** Failure of an action that a runtime thread runs.
 *
 */
public class ActionException extends RuntimeException {
	public ActionException(Throwable cause) {
		super(cause);
	}
}
