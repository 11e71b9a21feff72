package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso o provider nao seja reconhecido.
 * 
 */
public class ProviderNaoReconhecidoException extends Exception {
	private static final long serialVersionUID = 4431993231947828828L;

	public ProviderNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}
}
