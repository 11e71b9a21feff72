/*
 * Checked subtype of DFEException with the four standard constructors and no state of its own. A
 * handler for DFEException therefore also receives it.
 */
package oobj.nfe.negocio.envionfe;

public class FalhaComunicacaoException extends DFEException {

	private static final long serialVersionUID = -8459673806682790024L;

	public FalhaComunicacaoException() { }

	public FalhaComunicacaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaComunicacaoException(String message) {
		super(message);
	}

	public FalhaComunicacaoException(Throwable cause) {
		super(cause);
	}

}
