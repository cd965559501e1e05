/*
 * Checked exception that carries only a message, a cause, or both; it adds no state or behaviour,
 * so its type alone tells callers which failure occurred.
 */
package ch.renvilia.idbrowser.exceptions;

public class WrongClientCertificatePasswordException extends Exception {

	private static final long serialVersionUID = 3000600464183947472L;

	public WrongClientCertificatePasswordException(String message) {
		super(message);
	}

	public WrongClientCertificatePasswordException(Throwable cause) {
		super(cause);
	}

	public WrongClientCertificatePasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
