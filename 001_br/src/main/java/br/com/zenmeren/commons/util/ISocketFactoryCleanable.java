package br.com.zenmeren.commons.util;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Fabrica de sockets que guarda o certificado de cada empresa e o descarta quando ele muda.
 */
public interface ISocketFactoryCleanable {

	/**
	 * Descarta o certificado guardado da empresa e o carrega de novo.
	 */
	void clearSocketFactory(UCpfCnpj cnpjBase);
}
