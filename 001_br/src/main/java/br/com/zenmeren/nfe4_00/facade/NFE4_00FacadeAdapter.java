/*
 * Adapts a version 4.00 NF-e facade to the NFEFacade interface. Most methods forward the call to
 * the wrapped facade and wrap the XML document it returns in the matching 4.00 entity class.
 * enviarLote first rewrites a duplicate rejection that carries the access key but has no protocol,
 * so callers see an authorization-style reply. Distribution replies arrive as raw XML strings and
 * are parsed here, with parse errors turned into RespostaInvalidaException. The two cancellation
 * methods always throw, and getFacadeSVC wraps the fallback facade in a new adapter when one
 * exists.
 */
package br.com.zenmeren.nfe4_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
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
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.dist.V101.XmlWrapperDistNFeFactoryV101;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe4_00.entidade.xbean.EProcInutNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsReciNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsSitNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsStatServ_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetEnviNFe_4_00;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetEnviNFe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class NFE4_00FacadeAdapter implements NFEFacade {

	/**
	 * Every operation goes through this facade; the constructor does not check it for null, so a
	 * null value only fails on the first call.
	 */
	private final NFE4_00Facade facade;

	/**
	 * Construtor padrão.
	 */
	public NFE4_00FacadeAdapter(NFE4_00Facade facade) {
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

		RetEnviNFeDocument doc = facade.enviarLote(strLote);
		// The document is changed in place before it is wrapped, so the returned entity already
		// shows the rewritten status and the added protocol.
		adaptarProtDuplicidade(doc);
		return new ERetEnviNFe_4_00(doc);
	}

	void adaptarProtDuplicidade(RetEnviNFeDocument doc) {
		TRetEnviNFe retEnviNFe = doc.getRetEnviNFe();

		// Obtendo o core da mensagem de retorno
		String motivo = retEnviNFe.getXMotivo();
		// A new Pattern is compiled on each call, and find() takes the first run of 44 digits. For
		// example, a motive that embeds a 44-digit access key yields that key as group 1, while
		// one with only 43 consecutive digits gives no match and leaves the reply unchanged.
		Matcher mat = Pattern.compile("(\\d{44})").matcher(motivo);

		if (mat.find()) {
			// Obtendo a chave de acesso
			String chaveAcesso = mat.group(1);

			// Obtendo o código de status
			String cStat = retEnviNFe.getCStat();

			// Caso haja duplicidade, mas a NFe não tenha sido devidamente protocolada na resposta
			if (!retEnviNFe.isSetProtNFe() && isRejeicaoDuplicidade(cStat)) {
				adicionarProtNfe(retEnviNFe, motivo, chaveAcesso, cStat);
			}
		}
	}

	/**
	 * Adiciona um protocolo de autorização artificial à resposta de duplicidade.
	 */
	void adicionarProtNfe(TRetEnviNFe retEnviNFe, String motivo, String chaveAcesso, String cStat) {
		// The lot status becomes "104", but the protocol built below keeps the original rejection
		// cStat and motive. tpAmb, verAplic and dhRecbto are copied from the lot reply, and the
		// version is the 4.00 schema version.
		retEnviNFe.setCStat("104");
		TProtNFe tProtNFe = retEnviNFe.addNewProtNFe();
		tProtNFe.setVersao(VERSAO_ME.NFE_4_00.getVersao());
		TProtNFe.InfProt infProt = tProtNFe.addNewInfProt();
		infProt.setTpAmb(retEnviNFe.getTpAmb());
		infProt.setVerAplic(retEnviNFe.getVerAplic());
		infProt.setDhRecbto(retEnviNFe.getDhRecbto());
		infProt.setChNFe(chaveAcesso);
		infProt.setXMotivo(motivo);
		infProt.setCStat(cStat);
	}

	boolean isRejeicaoDuplicidade(String cStat) {
		// Which status codes count as a duplicate rejection is decided entirely by CstatImpl.
		return CstatImpl.isRejeicaoDuplicidade(cStat);
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Queries the lot result by its receipt number and wraps the returned document.
		return new ERetConsReciNFe_4_00(facade.buscarRespostaLote(protReci));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_4_00(facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// The versao argument is not passed on, so the query always runs through the 4.00 facade
		// with only the receipt and the state.
		return new ERetConsReciNFe_4_00(facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The adapter and the CONSULTA_NF service are registered with the socket factory support
		// before the query is sent. Among these methods, only consultar does this.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this,
				NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
		// Only the inner retConsSitNFe element of the returned document is wrapped.
		return new ERetConsSitNFe_4_00(facade.consultar(chaveAcesso).getRetConsSitNFe());
	}

	@Override
	@Deprecated
	public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// No request is sent; every call ends with NotImplementedException.
		throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.10");
	}

	@Override
	@Deprecated
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.10");
	}

	@Override
	public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_4_00(this.facade.inutilizar(inutilizacao, assinador));
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {

		return new ERetConsStatServ_4_00(this.facade.consultarStatusServico(uf));
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {

		return new EProcInutNFe_4_00(this.facade.inutilizarXmlPronto(xml));
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// A value that is not an EEventoNFe fails here with ClassCastException.
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFe((EEventoNFe) evento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {

		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFeXmlPronto(xml));
	}

	@Override
	@Deprecated
	public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Communication failures from the facade pass through unchanged. Only XbeanParseException
		// is converted, into RespostaInvalidaException.
		try {
			String xmlRet = this.facade.distribuicaoDFe(distDFe);
			// The reply is parsed with the CNPJ of the interested party taken from the request.
			return MDeXBeanFactory.getInstance().getRetDistDFe(distDFe.getCnpjInteressado(), xmlRet);
		} catch (XbeanParseException e) {
			throw new RespostaInvalidaException(e);
		}
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {

		// This call sits outside the try, so only XmlWrapperException from parsing is converted
		// below.
		String xmlRet = facade.distribuicaoDFe(distDFe);
		try {
			// The request's document type and version choose how the reply XML is read.
			return XmlWrapperDistNFeFactoryV101.getInstance().getXmlRetDistDFe(distDFe.getDocumentoInteressadoType(),
					distDFe.getVersaoType(), xmlRet);
		} catch (XmlWrapperException ex) {
			throw new RespostaInvalidaException(ex);
		}
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {

		// The facade's result is returned as it is, with no 4.00 entity wrapper.
		return this.facade.consultarCadastro(uf, tipoArg, argumento);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// Read from the facade's communication object, not from getAmbienteConfig.
		return this.facade.getNcomunicacao().getAmbiente();
	}
	
	@Override
	public NFE4_00Facade getFacade() {
		return facade;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		// The versao argument is dropped, and the call goes to the single-argument overload.
		return buscarRespostaLote(protReci);
	}

	@Override
	public MEFacade<?> getFacadeSVC() {
		NFE4_00Facade facadeSVC = facade.getFacadeSVC();
		// A new adapter is created on each call, so two calls return different objects. When the
		// facade has no SVC counterpart, the result is null.
		return facadeSVC == null ? null : new NFE4_00FacadeAdapter(facadeSVC);
	}
}
