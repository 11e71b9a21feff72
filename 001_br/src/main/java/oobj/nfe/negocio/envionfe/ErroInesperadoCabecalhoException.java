/*
 * Unchecked exception whose only constructor requires both a message and a cause.
 */
package oobj.nfe.negocio.envionfe;

public class ErroInesperadoCabecalhoException extends RuntimeException {

	public ErroInesperadoCabecalhoException(String message, Throwable cause) {
		super(message, cause);
	}
}
