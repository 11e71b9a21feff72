/*
 * Extends RejeicaoNFEException with the access key of the document whose operation was rejected.
 * Each constructor passes the Mensagem and any message or cause to the parent, then stores the
 * key. getMessage combines both into one text.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

public class OperacaoNaoRealizadaNFEException extends RejeicaoNFEException {

	private static final long serialVersionUID = -6115200727136304710L;

	private final String chaveAcesso;

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public OperacaoNaoRealizadaNFEException(
			Mensagem msg,
			String chaveAcesso) {
		super(msg);
		this.chaveAcesso = chaveAcesso;
	}

	public OperacaoNaoRealizadaNFEException(
			Mensagem msg,
			String chaveAcesso,
			String message,
			Throwable cause) {
		super(msg, message, cause);
		this.chaveAcesso = chaveAcesso;
	}

	public OperacaoNaoRealizadaNFEException(
			Mensagem msg,
			String chaveAcesso,
			String message) {
		super(msg, message);
		this.chaveAcesso = chaveAcesso;
	}

	public OperacaoNaoRealizadaNFEException(
			Mensagem msg,
			String chaveAcesso,
			Throwable cause) {
		super(msg, cause);
		this.chaveAcesso = chaveAcesso;
	}

	/**
	 * Builds the text from the parent's mensagem code and the key every time, ignoring any message
	 * given to a constructor. A null key shows as "null" in the text. A null mensagem makes
	 * getCodigo throw NullPointerException.
	 */
	@Override
	public String getMessage() {
		return "O NFE retornou o codigo de rejeicao "
				+ "para a operacao (codigo/nota): "
				+ mensagem.getCodigo()
				+ "/"
				+ chaveAcesso;
	}

}
