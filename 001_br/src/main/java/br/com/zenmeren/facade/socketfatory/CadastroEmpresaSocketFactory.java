/*
 * Axis JSSE socket factory that builds its SSL socket factory from the certificate of the default
 * transmitting company. It finds that company through a CadastroEmpresaSocketFactoryUtil backed by
 * the NEmpresa instance.
 */
package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.nfe.negocio.NEmpresa;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.security.cert.CertificateExpiredException;

import org.apache.axis.components.net.JSSESocketFactory;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.log4j.Logger;

/**
 * SocketFactory SSL do Axis que utiliza o certificado da empresa transmissora padrao.
 */

public class CadastroEmpresaSocketFactory extends JSSESocketFactory implements SecureSocketFactory {
	private static Logger log = Logger.getLogger(CadastroEmpresaSocketFactory.class);
	private CadastroEmpresaSocketFactoryUtil socketFactoryUtil = new CadastroEmpresaSocketFactoryUtil(NEmpresa.getInstance());
	
	public CadastroEmpresaSocketFactory(Hashtable<String, String> attributes) {
		super(attributes);
		log.info(CadastroEmpresaSocketFactory.class.getSimpleName() + " instanciado");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initFactory() throws IOException {
		// The override may only throw IOException, so security and expiry errors are wrapped
		// unchecked; the result is stored in the inherited sslFactory field.
		try {
			SSLContext context = socketFactoryUtil.getContext(socketFactoryUtil.recuperarEmpresaCertificadoTransmissorPadrao(), attributes);
			sslFactory = context.getSocketFactory();
		}
		catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (CertificateExpiredException e) {
			throw new RuntimeException(e);
		}
	}
}
