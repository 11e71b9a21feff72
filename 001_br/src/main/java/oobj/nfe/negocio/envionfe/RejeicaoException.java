/*
 * Accessors describing a rejection: its Mensagem, a motive text, a receipt date and the underlying
 * cause.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public interface RejeicaoException {

	public abstract Mensagem getMensagemNFE();

	public abstract String getMotivo();

	public abstract Date getDhRecbto();

	public abstract Throwable getCause();

}
