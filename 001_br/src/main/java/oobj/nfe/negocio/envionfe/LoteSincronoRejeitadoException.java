/*
 * Adds no state to LoteRejeitadoException and offers two of its four constructor forms: the full
 * one, and reason, date and code only. A LoteRejeitadoException handler also catches it.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public class LoteSincronoRejeitadoException extends LoteRejeitadoException {

	private static final long serialVersionUID = -5304268101141198429L;

	public LoteSincronoRejeitadoException(String xMotivo, Date dhRecbto,
			Mensagem codigo, String message, Throwable cause) {
		super(xMotivo, dhRecbto, codigo, message, cause);
	}

	public LoteSincronoRejeitadoException(String xMotivo, Date dhRecbto,
			Mensagem cStat) {
		super(xMotivo, dhRecbto, cStat);
	}
}
