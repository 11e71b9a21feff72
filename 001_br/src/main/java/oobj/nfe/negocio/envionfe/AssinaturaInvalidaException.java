/*
 * Checked exception with the four standard constructors. Because it extends Exception rather than
 * RuntimeException, callers must catch or declare it.
 */
package oobj.nfe.negocio.envionfe;

public class AssinaturaInvalidaException extends Exception {

	private static final long serialVersionUID = 4175189911136150326L;

	public AssinaturaInvalidaException() { }

	public AssinaturaInvalidaException(String message, Throwable cause) {
		super(message, cause);
	}

	public AssinaturaInvalidaException(String message) {
		super(message);
	}

	public AssinaturaInvalidaException(Throwable cause) {
		super(cause);
	}
}
