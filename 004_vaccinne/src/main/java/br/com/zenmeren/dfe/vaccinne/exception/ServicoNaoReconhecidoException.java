/*
 * Checked exception that carries only a message and no cause.
 */
package br.com.zenmeren.dfe.vaccinne.exception;

public class ServicoNaoReconhecidoException extends Exception {
	private static final long serialVersionUID = 1971119692747155974L;

	public ServicoNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}
}
