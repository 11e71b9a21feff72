/*
 * Checked exception whose sole constructor always requires both a message and a cause.
 */
package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao generica do Vaccine
 */
public class VaccineException extends Exception {
	private static final long serialVersionUID = 7928956061894857751L;

	public VaccineException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
