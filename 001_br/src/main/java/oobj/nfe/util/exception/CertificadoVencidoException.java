/*
 * Unchecked exception that carries the certificate's expiry date next to the message, so code
 * catching it from LocalizadorCertCliente can report when the certificate lapsed.
 */
package oobj.nfe.util.exception;

import java.util.Date;

/**
 * O certificado do cliente est&aacute; vencido.
 */
public class CertificadoVencidoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Date dataVencimentoCertificado;

	public CertificadoVencidoException(String message, Date dataVencimentoCertificado) {
		super(message);
		this.dataVencimentoCertificado = dataVencimentoCertificado;
	}

	public Date getDataVencimentoCertificado() {
		return dataVencimentoCertificado;
	}
}
