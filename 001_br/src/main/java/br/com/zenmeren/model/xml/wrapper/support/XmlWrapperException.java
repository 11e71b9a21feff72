package br.com.zenmeren.model.xml.wrapper.support;

/**
 * Falha ao ler um XML de resposta para o seu wrapper.
 */
public class XmlWrapperException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so an unreadable response has to be handled by the caller.
	 */
	public XmlWrapperException(String message) {
		super(message);
	}

	public XmlWrapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
