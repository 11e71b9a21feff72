/*
 * Unchecked exception carrying only a text message, so callers need not declare or catch it.
 */
package oobj.nfe.negocio.envionfe;

public class NumeroProtocoloVazioException extends
		RuntimeException {

	public NumeroProtocoloVazioException(String msg) {
		super(msg);
	}
}
