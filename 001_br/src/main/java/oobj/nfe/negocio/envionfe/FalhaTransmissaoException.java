/*
 * Checked sibling of FalhaComunicacaoException under DFEException. Catching it alone separates
 * this case from the other, while a DFEException handler covers both.
 */
package oobj.nfe.negocio.envionfe;

public class FalhaTransmissaoException extends DFEException {

	private static final long serialVersionUID = -6789441784488259446L;

	public FalhaTransmissaoException() { }

	public FalhaTransmissaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaTransmissaoException(String message) {
		super(message);
	}

	public FalhaTransmissaoException(Throwable cause) {
		super(cause);
	}
}
