package br.com.zenmeren.me.negocio;

/**
 * Falha ao ler um XML de retorno para o seu XMLBean.
 */
public class XbeanParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the given message together with the cause.
	 */
	public XbeanParseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public XbeanParseException(Throwable cause) {
		super(cause);
	}
}
