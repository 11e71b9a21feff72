package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso de alguma falha de comunicacao com o
 * webervice (no caso de um erro transiente).
 * 
 */
public class FalhaComunicacaoTemporariaWebserviceVaccineException extends Exception {
	/**
	 * It has the same value as FalhaComunicacaoWebserviceVaccineException.
	 */
	private static final long serialVersionUID = -8367221614703609122L;

	public FalhaComunicacaoTemporariaWebserviceVaccineException(String mensagem) {
		super(mensagem);
	}

	public FalhaComunicacaoTemporariaWebserviceVaccineException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
