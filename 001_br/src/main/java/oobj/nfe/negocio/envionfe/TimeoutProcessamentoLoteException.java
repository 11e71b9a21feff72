/*
 * Gives one failure its own DFEException subtype so callers can catch it apart; each of the four
 * constructors only passes message and cause upward.
 */
package oobj.nfe.negocio.envionfe;

public class TimeoutProcessamentoLoteException extends DFEException {

	private static final long serialVersionUID = 2385499324355915541L;

	public TimeoutProcessamentoLoteException() {
		super();
	}

	public TimeoutProcessamentoLoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimeoutProcessamentoLoteException(String message) {
		super(message);
	}

	public TimeoutProcessamentoLoteException(Throwable cause) {
		super(cause);
	}
}
