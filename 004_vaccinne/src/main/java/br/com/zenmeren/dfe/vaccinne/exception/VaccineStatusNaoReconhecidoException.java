package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso o Status nao foi encontrado no enumerado de
 * status.
 */
public class VaccineStatusNaoReconhecidoException extends Exception {
	private static final long serialVersionUID = 4549381130410018160L;

	public VaccineStatusNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}
}
