package br.com.zenmeren.nfe1_10.entidade.xbean;

/**
 * Falha ao ler um XML de retorno para o seu XMLBean; quem trata {@link br.com.zenmeren.me.negocio.XbeanParseException}
 * tamb&eacute;m a recebe.
 */
public class XbeanParseException extends br.com.zenmeren.me.negocio.XbeanParseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only the cause, so the original failure travels with it.
	 */
	public XbeanParseException(Throwable cause) {
		super(cause);
	}
}
