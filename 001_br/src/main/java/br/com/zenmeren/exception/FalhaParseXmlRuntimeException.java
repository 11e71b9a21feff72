package br.com.zenmeren.exception;

/**
 * Ocorreu uma falha ao fazer o parse de um documento XML.
 */
public class FalhaParseXmlRuntimeException extends RuntimeException {

	/**
	 * Fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 2444922751520508556L;

	public FalhaParseXmlRuntimeException(Throwable cause) {
		super(cause);
	}

	public FalhaParseXmlRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Used when there is no underlying exception to chain.
	 */
	public FalhaParseXmlRuntimeException(String pMensagem) {
		super(pMensagem);
	}

}
