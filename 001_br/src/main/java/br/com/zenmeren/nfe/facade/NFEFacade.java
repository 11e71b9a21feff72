/*
 * Extends the generic MEFacade contract, typed to itself, with a DFe distribution call that takes
 * a DistDFe and returns a RetDistDFe. The call fails with communication or invalid-response
 * exceptions.
 */
package br.com.zenmeren.nfe.facade;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

public interface NFEFacade extends MEFacade<NFEFacade> {

	RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException;

}
