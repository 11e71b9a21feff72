/*
 * Specialises OperacaoNaoRealizadaNFEException without adding fields. Its four constructors
 * forward the Mensagem, the access key and any message or cause unchanged. So getMessage and
 * getChaveAcesso behave exactly as in the parent, reporting the Mensagem code and the key.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

public class NotaNaoAutorizadaException extends OperacaoNaoRealizadaNFEException {

	private static final long serialVersionUID = -7342020827196004855L;

	public NotaNaoAutorizadaException(
			Mensagem codigo,
			String chaveAcesso,
			String message,
			Throwable cause) {
		super(codigo, chaveAcesso, message, cause);
	}

	public NotaNaoAutorizadaException(
			Mensagem codigo,
			String chaveAcesso,
			String message) {
		super(codigo, chaveAcesso, message);
	}

	public NotaNaoAutorizadaException(
			Mensagem codigo,
			String chaveAcesso,
			Throwable cause) {
		super(codigo, chaveAcesso, cause);
	}

	public NotaNaoAutorizadaException(
			Mensagem codigo,
			String chaveAcesso) {
		super(codigo, chaveAcesso);
	}

}
