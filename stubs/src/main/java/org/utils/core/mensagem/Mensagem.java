/*
 * Stand-in for org.utils.core.mensagem.Mensagem (outside utility library): a message for the user, its text and kind.
 */
package org.utils.core.mensagem;

import java.io.Serializable;

public class Mensagem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String texto;
	private final TypeMessage tipo;

	public Mensagem(String texto, TypeMessage tipo) {
		this.texto = texto;
		this.tipo = tipo;
	}

	public String getTexto() {
		return texto;
	}
}
