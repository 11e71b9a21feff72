/*
 * Unchecked counterpart of XbeanParseException; it offers only the message-and-cause constructor.
 */
package br.com.zenmeren.me.negocio;

/**
 * Vers&atilde;o n&atilde;o verificada de {@link XbeanParseException}.
 */
public class XbeanParseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XbeanParseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
