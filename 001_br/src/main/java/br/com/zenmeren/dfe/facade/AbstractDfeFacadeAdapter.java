/*
 * Adapts an IFacade to the synchronous ME send contract. It forwards the lot to the facade and
 * wraps the returned IXmlRetDfe, together with the access key, in an ERetDfe.
 */
package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.dfe.ERetDfe;
import br.com.zenmeren.dfe.IFacade;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetEnvi;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;

public abstract class AbstractDfeFacadeAdapter implements IMEFacadeSinc {

	private final IFacade facade;

	public AbstractDfeFacadeAdapter(IFacade facade) {
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarDfe(String strLote, IChaveAcesso chaveAcesso)
			throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException,
			ErroNaoCatalogadoException {
		// Exceptions from the facade propagate unchanged, and no status check is done here, so any
		// validation of the reply is left to ERetDfe or the caller.
		return new ERetDfe(this.facade.enviarDfe(strLote), chaveAcesso);
	}
}
