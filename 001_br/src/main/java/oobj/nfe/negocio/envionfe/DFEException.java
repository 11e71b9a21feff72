/*
 * Checked base exception with the four usual constructors. FalhaComunicacaoException and
 * FalhaTransmissaoException extend it, so catching it covers both.
 */
package oobj.nfe.negocio.envionfe;

public class DFEException extends Exception {

	private static final long serialVersionUID = 1950707621245635810L;

	public DFEException() { }

	public DFEException(String message, Throwable cause) {
		super(message, cause);
	}

	public DFEException(String message) {
		super(message);
	}

	public DFEException(Throwable cause) {
		super(cause);
	}
}
