/*
 * Business-rule exception for failed status queries that carries a Mensagem, which is both passed
 * to the superclass and explicitly set.
 */
package br.com.zenmeren.me.consulta;

import org.utils.core.exceptions.RegraNegocioException;
import org.utils.core.mensagem.Mensagem;

public class ConsultarException extends RegraNegocioException {

    private static final long serialVersionUID = 317855649217383243L;
    
    public ConsultarException(Mensagem message, Throwable cause) {
        super(message, cause);
        // The message is stored again through setMensagem so it is also available from the
        // accessor in the superclass.
        setMensagem(message);
    }

}
