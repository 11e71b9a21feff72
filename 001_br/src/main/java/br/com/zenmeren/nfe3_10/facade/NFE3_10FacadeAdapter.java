/*
 * Adapts an NFE3_10Facade to the NFEFacade interface. Each method calls the wrapped facade and
 * either wraps the returned document in the matching 3.10 entity class, or parses the returned XML
 * text for the distribution queries. Cancellation is not offered through this interface, and the
 * contingency lookup is done by the wrapped facade, with the result put in a new adapter.
 */
package br.com.zenmeren.nfe3_10.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.mde.MDeXBeanFactory;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.dist.V101.XmlWrapperDistNFeFactoryV101;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe3_10.entidade.xbean.EProcInutNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsReciNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsSitNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsStatServ_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetEnviNFe_3_10;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * NFEFacade para versao 3.10.
 */
public class NFE3_10FacadeAdapter implements NFEFacade {

	/**
	 * Every service call, as well as getAmbienteConfig and getTipoAmbiente, goes through this one
	 * facade.
	 */
	private final NFE3_10Facade facade;
	
	/**
	 * Construtor. Recebe a NFE3_10Facade.
	 */
	public NFE3_10FacadeAdapter(NFE3_10Facade facade) {
		this.facade = facade;
	}
	
	@Override
	public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		return new ERetEnviNFe_3_10(this.facade.enviarLote(strLote));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_3_10(this.facade.buscarRespostaLote(protReci));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_3_10(this.facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// The versao argument is not used; the call is the same as the two-argument overload.
		return new ERetConsReciNFe_3_10(this.facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Done before the facade call, so the registration of this adapter and the CONSULTA_NF
		// service is in place when the request is made; no other method in this class does this.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
		// Unlike the other wrappers, this one takes the inner RetConsSitNFe element from the
		// returned document rather than the document itself.
		return new ERetConsSitNFe_3_10(this.facade.consultar(chaveAcesso).getRetConsSitNFe());
	}

	@Override
	@Deprecated
	public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws, so the wrapped facade's cancelar is never reached through this interface.
		throw new NotImplementedException("Cancelamento de NFE n\u00e3o suportado na vers\u00e3o 3.10");
	}

	@Override
	@Deprecated
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Likewise always throws; the facade's cancelarXmlPronto is not reached from here.
		throw new NotImplementedException("Cancelamento de NFE n\u00e3o suportado na vers\u00e3o 3.10");
	}
	
	@Override
	public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_3_10(this.facade.inutilizar(inutilizacao, assinador));
	}
	
	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new ERetConsStatServ_3_10(this.facade.consultarStatusServico(uf));
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_3_10(this.facade.inutilizarXmlPronto(xml));
	}
	

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Any event that is not an EEventoNFe fails at runtime with ClassCastException.
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFe((EEventoNFe) evento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The result is wrapped in the 2.00 event entity, matching the nfe2_00
		// ProcEventoNFeDocument type that the facade returns.
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFeXmlPronto(xml));
	}
	
	@Override
	@Deprecated
	public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Only XbeanParseException from parsing becomes RespostaInvalidaException;
		// FalhaComunicacaoException from the facade call passes through unchanged.
		try {
			String xmlRet = this.facade.distribuicaoDFe(distDFe);
			// The reply text is parsed together with the interested party's CNPJ taken from the
			// request.
			return MDeXBeanFactory.getInstance().getRetDistDFe(distDFe.getCnpjInteressado(), xmlRet);
		} catch (XbeanParseException e) {
			throw new RespostaInvalidaException(e);
		}
	}
	
	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Kept outside the try, so communication failures propagate as FalhaComunicacaoException
		// and only wrapper-building errors below become RespostaInvalidaException.
		String xmlRet = this.facade.distribuicaoDFe(distDFe);
		
		try {
			// The reply is read with the document type and version taken from the request, so the
			// request decides how its answer is parsed.
			return XmlWrapperDistNFeFactoryV101.getInstance().getXmlRetDistDFe(
					distDFe.getDocumentoInteressadoType(), 
					distDFe.getVersaoType(), 
					xmlRet);
		} catch (XmlWrapperException ex) {
			throw new RespostaInvalidaException(ex);
		}
	}
	
	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Returned without wrapping, because the facade already yields the interface type.
		return this.facade.consultarCadastro(uf, tipoArg, argumento);
	}

	
	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// Reads the environment from the communication object, not from the environment config.
		return this.facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public NFE3_10Facade getFacade() {
		return this.facade;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// versao is ignored; this resolves to the one-argument overload, which passes no UF.
		return this.buscarRespostaLote(protReci);
	}

	@Override
	public MEFacade<?> getFacadeSVC() {
		// The returned adapter wraps the SVC facade. When no SVC facade is registered, null is
		// returned.
		NFE3_10Facade facadeSVC = this.facade.getFacadeSVC();
		return facadeSVC == null ? null : new NFE3_10FacadeAdapter(facadeSVC);
	}

	

}
