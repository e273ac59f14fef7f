package org.midaza;

/** A logged error that stops the launch.
 *
 */
public class LaunchErrorException extends LogErrorException {
	public LaunchErrorException(String message) {
		super(message);
	}
}
