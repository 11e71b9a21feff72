package oobj.nfe.util.exception;

/**
 * O certificado do cliente n&atilde;o foi encontrado ou n&atilde;o est&aacute; configurado.
 */
public class CertificadoNaoLocalizadoException extends RuntimeException {

	/**
	 * Unchecked, so the interface can declare it only in Javadoc.
	 */
	private static final long serialVersionUID = 1L;

	public CertificadoNaoLocalizadoException(String message) {
		super(message);
	}

	public CertificadoNaoLocalizadoException(Throwable cause) {
		super(cause);
	}

	public CertificadoNaoLocalizadoException(String message, Throwable cause) {
		super(message, cause);
	}
}
