/*
 * Unchecked wrapper for failures while preparing outgoing XML in this package.
 */
package br.com.zenmeren.cte4_00.negocio;

class NComunicacaoCte4_00GenericException extends RuntimeException {

	NComunicacaoCte4_00GenericException(String message, Throwable cause) {
		super(message, cause);
	}

}
