/*
 * Checked exception with the four standard constructors. It extends Exception directly, apart from
 * DFEException, so catching one never catches the other.
 */
package oobj.nfe.negocio.envionfe;

public class NFEException extends Exception {

	private static final long serialVersionUID = 1950707621245635810L;

	public NFEException() { }

	public NFEException(String message, Throwable cause) {
		super(message, cause);
	}

	public NFEException(String message) {
		super(message);
	}

	public NFEException(Throwable cause) {
		super(cause);
	}
}
