package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.negocio.NEmpresa;

import java.util.Hashtable;

/**
 * Rodizio de certificados sobre o cadastro de empresas ({@link NEmpresa}) e os parametros do {@link MEConfig}.
 */
public class RoundRobinLimitingSSLSocketFactory extends AbstractRoundRobinLimitingSSLSocketFactory {

	/**
	 * Binds the base factory to the NEmpresa and MEConfig singletons and passes the attributes
	 * through unchanged.
	 */
	public RoundRobinLimitingSSLSocketFactory(Hashtable attributes) {
		super(attributes, NEmpresa.getInstance(), MEConfig.getInstance());
	}
}
