package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Exception que sera lancada se o provider informado nao estiver presente nas
 * configuracoes.
 */
public class ProviderNaoConfiguradoException extends Exception {
	private static final long serialVersionUID = -4934773937677155763L;

	public ProviderNaoConfiguradoException(String mensagem) {
		super(mensagem);
	}
}
