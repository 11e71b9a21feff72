/*
 * Rejection exception that only forwards a caller-chosen Mensagem code, plus an optional message
 * and cause, to RejeicaoNFEException. Unlike ErroNaoCatalogadoException, it has no fixed code and
 * does not implement RejeicaoException.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

public class FaixaNaoInutilizadaException extends RejeicaoNFEException {

	private static final long serialVersionUID = 6945483048678774263L;

	public FaixaNaoInutilizadaException(Mensagem codigo, String message,
			Throwable cause) {
		super(codigo, message, cause);
	}

	public FaixaNaoInutilizadaException(Mensagem codigo, String message) {
		super(codigo, message);
	}

	public FaixaNaoInutilizadaException(Mensagem codigo, Throwable cause) {
		super(codigo, cause);
	}

	public FaixaNaoInutilizadaException(Mensagem codigo) {
		super(codigo);
	}

}
