/*
 * Base facade that keeps an SVC flag and an optional NComunicacao, and forwards DFe lot sending to
 * that communicator. distribuicaoDFe returns null here unless a subclass overrides it. The
 * one-argument constructor leaves the communicator null, so build with both arguments before
 * calling enviarDfe, which dereferences it.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;

import org.apache.commons.lang3.BooleanUtils;

public abstract class AbstractFacade implements IFacade {
	
	private final Boolean svc;
	private NComunicacao nComunicacao;
	
	public AbstractFacade(Boolean svc) {
		this.svc = svc;
	}
	
	public AbstractFacade(Boolean svc, NComunicacao nComunicacao) {
		this(svc);
		this.nComunicacao = nComunicacao;
	}

	@Override
	public Boolean isFacadeSvc() {
		// A null flag counts as false, so only Boolean.TRUE marks this facade as SVC.
		return BooleanUtils.isTrue(svc);
	}
	
	public static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// Appends the environment's value to the id with no separator, and dereferences ambiente.
		return id + ambiente.getValue();
	}
	
	@Override
	public String distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException {
		return null;
	}
	
	@Override
	public IXmlRetDfe enviarDfe(String strLote)
			throws FalhaComunicacaoException, FalhaTransmissaoException {
		return this.nComunicacao.enviarDfe(strLote);

	}

}
