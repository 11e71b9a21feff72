/*
 * DFEException subtype that can keep the raw response text alongside the cause.
 */
package oobj.nfe.negocio.envionfe;

public class RespostaInvalidaException extends DFEException {

	private static final long serialVersionUID = -8087125922430635910L;

	/**
	 * Only the (cause, resposta) constructor assigns this, so getResposta returns null for every
	 * other constructor.
	 */
	private String resposta;

	public RespostaInvalidaException() {
		super();
	}

	public RespostaInvalidaException(
			String message,
			Throwable cause) {
		super(message, cause);
	}

	public RespostaInvalidaException(String s) {
		super(s);
	}

	public RespostaInvalidaException(Throwable cause) {
		super(cause);
	}

	public RespostaInvalidaException(
			Throwable cause,
			String resposta) {
		super(cause);
		this.resposta = resposta;
	}

	public String getResposta() {
		return resposta;
	}

}
