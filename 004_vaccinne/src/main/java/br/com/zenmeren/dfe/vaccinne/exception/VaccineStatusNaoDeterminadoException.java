package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Excecao que sera lancada caso o vaccine request ainda nao pode ser
 * classificado
 */
public class VaccineStatusNaoDeterminadoException extends Exception {
	private static final long serialVersionUID = -3577678776735880783L;
}
