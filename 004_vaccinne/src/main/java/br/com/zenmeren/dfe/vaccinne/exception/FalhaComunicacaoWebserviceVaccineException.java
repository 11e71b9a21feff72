package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso de alguma falha de comunicacao com o
 * webervice...
 * 
 */
public class FalhaComunicacaoWebserviceVaccineException extends Exception {
	private static final long serialVersionUID = -8367221614703609122L;

	public FalhaComunicacaoWebserviceVaccineException(String mensagem) {
		super(mensagem);
	}

	public FalhaComunicacaoWebserviceVaccineException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
