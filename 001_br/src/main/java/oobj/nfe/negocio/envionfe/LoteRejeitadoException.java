/*
 * Rejection exception that passes a Mensagem code, with an optional message and cause, to
 * RejeicaoNFEException. It also keeps a reason text and a receipt date, which it returns through
 * the RejeicaoException getters.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public class LoteRejeitadoException extends RejeicaoNFEException implements RejeicaoException
{
	private static final long serialVersionUID = -4516926717655505312L;

	/**
	 * Both fields are final and assigned in every constructor, each of which takes xMotivo and
	 * dhRecbto as its first two arguments. Null values are stored exactly as given.
	 */
	private final String motivo;
	private final Date dhRecbto;

	public LoteRejeitadoException(String xMotivo, Date dhRecbto, Mensagem codigo, String message, Throwable cause) {
		super(codigo, message, cause);
		this.motivo = xMotivo;
		this.dhRecbto = dhRecbto;
	}

	public LoteRejeitadoException(String xMotivo, Date dhRecbto, Mensagem codigo, String message) {
		super(codigo, message);
		this.motivo = xMotivo;
		this.dhRecbto = dhRecbto;
	}

	public LoteRejeitadoException(String xMotivo, Date dhRecbto, Mensagem codigo, Throwable cause) {
		super(codigo, cause);
		this.motivo = xMotivo;
		this.dhRecbto = dhRecbto;
	}

	public LoteRejeitadoException(String xMotivo, Date dhRecbto, Mensagem codigo) {
		super(codigo);
		this.motivo = xMotivo;
		this.dhRecbto = dhRecbto;
	}

	@Override
	public String getMotivo() { return motivo; }

	@Override
	public Date getDhRecbto() { return dhRecbto; }
}
