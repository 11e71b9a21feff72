package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso um status de um Vaccine Request nao foi
 * encontrado no enumerado de status
 */
public class VaccineRequestStatusNaoReconhecidoException extends Exception {
	private static final long serialVersionUID = 1554946094516421012L;

	public VaccineRequestStatusNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}

}
