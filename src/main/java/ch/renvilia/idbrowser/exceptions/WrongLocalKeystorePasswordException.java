/*
 * Checked exception that carries only a message, a cause, or both; it adds no state or behaviour,
 * so its type alone tells callers which failure occurred.
 */
package ch.renvilia.idbrowser.exceptions;

public class WrongLocalKeystorePasswordException extends Exception {

	private static final long serialVersionUID = -6863550421099546874L;

	public WrongLocalKeystorePasswordException(String message) {
		super(message);
	}

	public WrongLocalKeystorePasswordException(Throwable cause) {
		super(cause);
	}

	public WrongLocalKeystorePasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
