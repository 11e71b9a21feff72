/*
 * DFEException subtype with the four usual constructor forms, each passing its arguments straight
 * to the parent. It adds no state of its own.
 */
package oobj.nfe.negocio.envionfe;

public class NotaDivergenteConsultaException extends DFEException {

	private static final long serialVersionUID = -5992632074638323845L;

	public NotaDivergenteConsultaException() {
		super();
	}

	public NotaDivergenteConsultaException(
			String message,
			Throwable cause) {
		super(message, cause);
	}

	public NotaDivergenteConsultaException(String s) {
		super(s);
	}

	public NotaDivergenteConsultaException(Throwable cause) {
		super(cause);
	}

}
