package org.midaza;

/** Error reported by a runtime or a remote runtime monitor, with its error code.
 *
 */
public class RuntimeErrorException extends RuntimeException {
	private final int code;

	public RuntimeErrorException(String message, int code) {
		super(message);
		this.code = code;
	}

	public RuntimeErrorException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
