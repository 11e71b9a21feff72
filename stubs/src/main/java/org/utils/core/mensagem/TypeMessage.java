/*
 * Stand-in for org.utils.core.mensagem.TypeMessage (outside utility library): the kind of a message shown to the user.
 */
package org.utils.core.mensagem;

public enum TypeMessage {
	ALERTA
}
