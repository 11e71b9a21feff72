/*
 * Communicator contract that exposes the environment config and environment type. It sends a lot
 * string and returns the wrapped DFe response, or raises transmission or communication failures.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;

public interface NComunicacao {
	
	IAmbienteConfig getAmbienteConfig();
	TIPO_AMBIENTE getAmbiente();
	
	IXmlRetDfe enviarDfe(String strLote)
			throws FalhaComunicacaoException, FalhaTransmissaoException;


}
