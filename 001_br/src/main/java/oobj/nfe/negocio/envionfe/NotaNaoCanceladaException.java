/*
 * Adds a ProcCancNFeDocument to the rejection code and access key kept by
 * OperacaoNaoRealizadaNFEException, exposed through getProcCanc. Every constructor takes that
 * document as its first argument and stores it after calling the parent. The field is therefore
 * assigned on every path, though it holds null when the caller passes null.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;

public class NotaNaoCanceladaException extends OperacaoNaoRealizadaNFEException {

	private static final long serialVersionUID = -8520574445162699214L;

	/**
	 * Stores the reference it was given; the constructors make no copy of the document.
	 */
	private final ProcCancNFeDocument retCancNFe;

	public NotaNaoCanceladaException(
			ProcCancNFeDocument ret,
			Mensagem codigo,
			String chaveAcesso,
			String message,
			Throwable cause) {
		super(codigo, chaveAcesso, message, cause);
		this.retCancNFe = ret;
	}

	public NotaNaoCanceladaException(
			ProcCancNFeDocument ret,
			Mensagem codigo,
			String chaveAcesso,
			String message) {
		super(codigo, chaveAcesso, message);
		this.retCancNFe = ret;
	}

	public NotaNaoCanceladaException(
			ProcCancNFeDocument ret,
			Mensagem codigo,
			String chaveAcesso,
			Throwable cause) {
		super(codigo, chaveAcesso, cause);
		this.retCancNFe = ret;
	}

	public NotaNaoCanceladaException(
			ProcCancNFeDocument ret,
			Mensagem codigo,
			String chaveAcesso) {
		super(codigo, chaveAcesso);
		this.retCancNFe = ret;
	}

	/**
	 * Named differently from the field retCancNFe but returns that same reference.
	 */
	public ProcCancNFeDocument getProcCanc() {
		return retCancNFe;
	}

}
