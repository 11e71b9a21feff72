/*
 * Stand-in for org.utils.core.exceptions.RegraNegocioException (outside utility library): a failure of a business rule
 * that carries the message for the user; getMessage gives that message's text.
 */
package org.utils.core.exceptions;

import org.utils.core.mensagem.Mensagem;

public class RegraNegocioException extends Exception {

	private static final long serialVersionUID = 1L;

	private Mensagem mensagem;

	public RegraNegocioException(Mensagem mensagem, Throwable cause) {
		super(cause);
		this.mensagem = mensagem;
	}

	public Mensagem getMensagem() {
		return mensagem;
	}

	public void setMensagem(Mensagem mensagem) {
		this.mensagem = mensagem;
	}

	@Override
	public String getMessage() {
		return mensagem == null ? super.getMessage() : mensagem.getTexto();
	}
}
