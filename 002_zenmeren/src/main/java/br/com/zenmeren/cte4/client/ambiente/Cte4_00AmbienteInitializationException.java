/*
 * Unchecked wrapper for any failure while the factory loads its endpoint XML.
 */
package br.com.zenmeren.cte4.client.ambiente;

class Cte4_00AmbienteInitializationException extends RuntimeException {

	Cte4_00AmbienteInitializationException(final Throwable cause) {
		super(cause);
	}

}
