/*
 * Unchecked exception that carries only a message and has no constructor taking a cause.
 */
package oobj.nfe.negocio.envionfe;

public class CstatUndefinedException extends RuntimeException {

	private static final long serialVersionUID = 8372601631849109550L;

	public CstatUndefinedException(String msg)
	{
		super(msg);
	}

}
