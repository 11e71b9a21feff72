/*
 * Base exception holding the Mensagem that a rejection was reported with. Subclasses read it
 * through the protected field, as OperacaoNaoRealizadaNFEException does in its getMessage.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

public class RejeicaoNFEException extends DFEException {

	private static final long serialVersionUID = -3415035479843173671L;

	protected final Mensagem mensagem;

	public RejeicaoNFEException(Mensagem msg) {
		this.mensagem = msg;
	}

	public RejeicaoNFEException(
			Mensagem msg,
			String message,
			Throwable cause) {
		super(message, cause);
		this.mensagem = msg;
	}

	public RejeicaoNFEException(
			Mensagem msg,
			String message) {
		super(message);
		this.mensagem = msg;
	}

	public RejeicaoNFEException(
			Mensagem msg,
			Throwable cause) {
		super(cause);
		this.mensagem = msg;
	}

	public Mensagem getMensagemNFE() {
		return mensagem;
	}

	/**
	 * A non-null message from the parent is returned as is. Only a null one is replaced by fixed
	 * text followed by the Mensagem's string form, so the Mensagem shows only when no message text
	 * exists.
	 */
	@Override
	public String getMessage() {
		String msg = super.getMessage();
		return msg == null ? "O ME retornou o codigo de rejeicao " + mensagem
				: msg;
	}

}
