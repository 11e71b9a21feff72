package br.com.zenmeren.exception;

/**
 * Ocorreu uma falha na assinatura do documento XML.
 * 
 */
public class FalhaAssinaturaXmlRuntimeException extends RuntimeException {

	/**
	 * Keeps the original cause so the signing error stays visible in the stack trace.
	 */
	public FalhaAssinaturaXmlRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
