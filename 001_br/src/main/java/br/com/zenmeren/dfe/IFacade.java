/*
 * Contract for a facade. It reports whether it is SVC, and exposes its environment config, its
 * communicator and its SVC facade. It also performs DFe distribution and lot sending.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;

public interface IFacade {

	Boolean isFacadeSvc();
	
	IAmbienteConfig getAmbienteConfig();
	NComunicacao getNcomunicacao();
	IFacade getFacadeSVC();

	String distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException;
	
	IXmlRetDfe enviarDfe(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException;

	
}
