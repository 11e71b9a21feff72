/*
 * Rejection exception whose code is always the Mensagem from
 * MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), so callers supply only a message, a cause
 * or reason details. It extends RejeicaoNFEException and satisfies RejeicaoException through
 * getMotivo and getDhRecbto.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.Date;

public class ErroNaoCatalogadoException extends RejeicaoNFEException implements
		RejeicaoException {

	private static final long serialVersionUID = -4177118197565036623L;

	/**
	 * These two fields are set only by the three-argument constructor. The other four constructors
	 * leave both null, so getMotivo and getDhRecbto return null for exceptions built that way.
	 */
	private String motivo;
	private Date dhRecbto;

	public ErroNaoCatalogadoException(String message, Throwable cause) {
		super(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), message, cause);
	}

	public ErroNaoCatalogadoException(String message) {
		super(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), message);
	}

	public ErroNaoCatalogadoException(Throwable cause) {
		super(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), cause);
	}

	public ErroNaoCatalogadoException() {
		super(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado());
	}

	public ErroNaoCatalogadoException(String message, String xMotivo, Date dhRecbto) {
		super(MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(), message);
		this.motivo = xMotivo;
		this.dhRecbto = dhRecbto;
	}

	@Override
	public String getMotivo() { return this.motivo; }

	@Override
	public Date getDhRecbto() { return this.dhRecbto; }
}
