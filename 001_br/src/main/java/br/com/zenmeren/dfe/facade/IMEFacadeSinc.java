/*
 * Synchronous send contract whose default enviarDfe throws NotImplementedException naming the
 * concrete class. Only implementers that override it, such as AbstractDfeFacadeAdapter, can reach
 * the synchronous service.
 */
package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetEnvi;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;

import org.apache.commons.lang3.NotImplementedException;

public interface IMEFacadeSinc {
	
	default RetEnvi enviarDfe(String strLote, IChaveAcesso chaveAcesso)
			throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException,
			ErroNaoCatalogadoException{
		throw new NotImplementedException("Classe (" + this.getClass() + ") não possui "
				+ "implementação para comunicação com o serviço síncrono da SEFAZ.");
	}

}
