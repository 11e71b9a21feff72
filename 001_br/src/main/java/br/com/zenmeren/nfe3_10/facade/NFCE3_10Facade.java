package br.com.zenmeren.nfe3_10.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.nfe3_10.client.ambiente.NFCE3_10AmbienteFactory;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig;
import br.com.zenmeren.nfe3_10.negocio.NComunicacaoNFE3_10;
import br.com.zenmeren.nfe3_10.negocio.NFE3_10FacadeDefaultConfig;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe3_10.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_10.RetEnviNFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class NFCE3_10Facade extends AbstractFacade {

	// facades de cada Unidade Federativa, indexadas por UF e ambiente
	private static Map<String, NFCE3_10Facade> facades;
	// facade para o ambiente nacional
	private static NFCE3_10Facade facadeAmbiNacionalHom;
	private static NFCE3_10Facade facadeAmbiNacionalProd;

	private final NComunicacaoNFE3_10 ncomunicacao;
	private IMEFacadeConfig meFacadeConfig;
	private static IMEFacadeConfig defaultConfig;

	static {
		// Must be set before the facades are built: each one built here takes this config.
		defaultConfig = new NFE3_10FacadeDefaultConfig();

		// The static block runs once under the JVM's class-initialization lock, so this check and
		// the lock around it never see another thread; the map is filled before any static method
		// can be called.
		if (facades == null) {
			// Double Checked Locking
			synchronized (NFCE3_10Facade.class) {
				if (facades == null) {
					inicializaFacades();
				}
			}
		}
	}

	/**
	 * Builds one facade per UF and environment for every pair the factory knows, plus the two
	 * national-environment facades. A UF/environment pair with no config gets no entry, so
	 * getFacade returns null for it.
	 */
	private static void inicializaFacades() {
		// Sized for 27 UFs times two environments would exceed 30 entries, so the map may resize
		// once; this affects only allocation, not lookups.
		facades = new HashMap<String, NFCE3_10Facade>(30);

		UF[] ufs = UF.values();
		TIPO_AMBIENTE amb = null;
		NFE3_10AmbienteConfig ambienteConfig = null;
		NFCE3_10Facade facade = null;
		for (int i = 0; i < ufs.length; i++) {
			// PRODUCAO
			amb = TIPO_AMBIENTE.PRODUCAO;
			ambienteConfig = NFCE3_10AmbienteFactory.getAmbiente(ufs[i], amb);
			if (ambienteConfig != null) {
				// Every facade built here gets SVC set to false, so none of them is a contingency
				// facade.
				facade = new NFCE3_10Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}

			// HOMOLOGACAO
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambienteConfig = NFCE3_10AmbienteFactory.getAmbiente(ufs[i], amb);
			if (ambienteConfig != null) {
				facade = new NFCE3_10Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
		}

		amb = TIPO_AMBIENTE.HOMOLOGACAO;
		// Unlike the UF facades, these pass no config and are not skipped when the factory returns
		// null, so they fall back to the default config the constructor creates.
		facadeAmbiNacionalHom = new NFCE3_10Facade(amb, NFCE3_10AmbienteFactory.getAmbienteNacional(amb));
		amb = TIPO_AMBIENTE.PRODUCAO;
		facadeAmbiNacionalProd = new NFCE3_10Facade(amb, NFCE3_10AmbienteFactory.getAmbienteNacional(amb));
	}

	public static NFCE3_10Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
		return getFacade(uf.getSigla(), ambiente);
	}

	/**
	 * Lookup goes through the same key built by montarChave in addFacade, so an id must be passed
	 * exactly as it was registered, e.g. the UF sigla.
	 */
	public static NFCE3_10Facade getFacade(String id, TIPO_AMBIENTE ambiente) {
		return facades.get(montarChave(id, ambiente));
	}

	/**
	 * Replaces any facade already stored under the same id and environment; the map is a plain
	 * HashMap, so calls racing with getFacade from other threads are not synchronized.
	 */
	public static void addFacade(String id, TIPO_AMBIENTE ambiente, NFCE3_10Facade facade) {
		facades.put(montarChave(id, ambiente), facade);
	}

	/**
	 * Only HOMOLOGACAO and PRODUCAO are accepted; any other value, including null, ends in
	 * IllegalArgumentException.
	 */
	public static NFCE3_10Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
		if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
			return facadeAmbiNacionalHom;
		} else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
			return facadeAmbiNacionalProd;
		} else {
			throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
		}
	}

	public NFCE3_10Facade(TIPO_AMBIENTE amb, NFE3_10AmbienteConfig ambConfig) {
		this(amb, ambConfig, null, Boolean.FALSE);
	}

	public NFCE3_10Facade(TIPO_AMBIENTE amb, NFE3_10AmbienteConfig ambienteConfig, IMEFacadeConfig conf, Boolean svc) {
		this(new NComunicacaoNFE3_10(amb, ambienteConfig, conf), conf, svc);
	}

	public NFCE3_10Facade(NComunicacaoNFE3_10 ncom) {
		this(ncom, null, Boolean.FALSE);
	}

	/**
	 * A null config is replaced with a fresh default, so meFacadeConfig is never null after
	 * construction. The communication object is stored as given; the config is not pushed into it
	 * here.
	 */
	public NFCE3_10Facade(NComunicacaoNFE3_10 ncom, IMEFacadeConfig meFacadeConfig, Boolean svc) {
		super(svc);
		this.ncomunicacao = ncom;
		this.meFacadeConfig = meFacadeConfig == null? new NFE3_10FacadeDefaultConfig(): meFacadeConfig;
	}

	/**
	 * <pre>
	 * Faz um pedido de Recepção Lote ás Unidades Federativas.
	 * </pre>
	 * 
	 * @param strLote
	 *            uma String bem formada que contém o XML do Lote.
	 * 
	 * @return Recepcao Lote
	 * @throws FalhaComunicacaoException
	 * @throws FalhaTransmissaoException
	 *             Ocorre uma falha ao transmitir o lote ao servidor SEFAZ.
	 * @throws LoteRejeitadoException
	 * @throws ErroNaoCatalogadoException
	 * @throws RespostaInvalidaException
	 */
	public RetEnviNFeDocument enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		return ncomunicacao.enviarLote(strLote);
	}

	/**
	 * <pre>
	 * Faz um pedido de Consulta Recepção Lote ás Unidades Federativas.
	 * </pre>
	 * 
	 * @param protReci
	 *            Número do protocolo do lote enviado
	 * 
	 * @return Consulta Recepção Lote
	 * 
	 * @throws LoteRejeitadoException
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 * @throws TimeoutProcessamentoLoteException
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return ncomunicacao.buscarRespostaLote(protReci);
	}
	
	/**
	 * <pre>
	 * Faz um pedido de Consulta Recepção Lote ás Unidades Federativas.
	 * </pre>
	 * 
	 * @param protReci
	 *            Número do protocolo do lote enviado
	 * @param uf
	 *            Identificação da Unidade Federativa
	 * 
	 * @return Consulta Recepção Lote
	 * 
	 * @throws LoteRejeitadoException
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 * @throws TimeoutProcessamentoLoteException
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return ncomunicacao.buscarRespostaLote(protReci, uf);
	}

	/**
	 * <pre>
	 * Solicita a consulta da situação da NFe na Base de dados do Portal
	 * </pre>
	 * 
	 * @param chaveAcesso
	 *            Chave de Acesso da NF-e
	 * 
	 * @return RetConsSit
	 * 
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return ncomunicacao.consultar(chaveAcesso);
	}

	/**
	 * <pre>
	 * Registra na SEFAZ o evento informado, assinando-o com o assinador.
	 * </pre>
	 * 
	 * @param eEvento
	 *            Evento gerado
	 * @param assinador
	 *            Instância da configuração da assinatura digital
	 * @return Evento processado
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncomunicacao.registrarEventoNFe(eEvento, assinador);
	}

	/**
	 * <pre>
	 * Registra na SEFAZ o evento a partir de um XML pronto.
	 * </pre>
	 * 
	 * @param xml
	 *            XML completo e assinado do evento
	 * @return Evento processado
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return ncomunicacao.registrarEventoNFeXmlPronto(xml);
	}

	/**
	 * Envia um pedido de cancelamento, assinando-o com o assinador.
	 * 
	 * @param cancelamento Pedido de cancelamento
	 * @param assinador Configuração da assinatura
	 * 
	 * @return Retorno do cancelamento
	 * 
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncomunicacao.cancelar(cancelamento, assinador);
	}

	/**
	 * Envia um pedido de cancelamento a partir de um XML pronto e assinado.
	 * 
	 * @param xml Pedido de cancelamento
	 * 
	 * @return Retorno do cancelamento
	 * 
	 * @throws FalhaComunicacaoException 
	 * @throws RespostaInvalidaException 
	 */
	public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncomunicacao.cancelarXmlPronto(xml);
	}

	/**
	 * <pre>
	 * Realiza uma solicitação de inutilização de faixa de Números de NF-e que não foram 
	 * utilizados.
	 * </pre>
	 * 
	 * @param einut
	 *            configuração da inutilização
	 * @param assinador
	 *            configuração da assinatura
	 * @return Domínio “Res. Inutilização de Número da NF-e”
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return ncomunicacao.inutilizar(einut, assinador);
	}

	/**
	 * <pre>
	 * Realiza uma solicitação de inutilização de faixa de Números de NF-e que não foram 
	 * utilizados.
	 * </pre>
	 * 
	 * @param xml A inutilização como um XML completo e assinado
	 * 
	 * @return Domínio “Res. Inutilização de Número da NF-e”
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return ncomunicacao.inutilizarXmlPronto(xml);
	}

	/**
	 * <pre>
	 * Consulta se o servidor está disponível ou não para novos processamentos. 
	 * </pre>
	 * 
	 * @param uf
	 *            Unidade Federativa consultada
	 * @return Retorno De status de serviço
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public RetConsStatServDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return ncomunicacao.consultarStatusServico(uf);
	}

	/**
	 * Null again falls back to a fresh default, and the result is also handed to the communication
	 * object so both keep the same config.
	 */
	public void setFacadeConfig(IMEFacadeConfig meFacadeConfig) {
		this.meFacadeConfig = meFacadeConfig == null? new NFE3_10FacadeDefaultConfig(): meFacadeConfig;
		if (this.ncomunicacao != null) {
			ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
		}
	}
	
	/**
	 * Also applied to the facades already built (map and national environment).
	 */
	public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
		defaultConfig = meFacadeConfig;
		for (NFCE3_10Facade facade : facades.values()) {
			facade.setFacadeConfig(meFacadeConfig);
		}
		facadeAmbiNacionalHom.setFacadeConfig(meFacadeConfig);
		facadeAmbiNacionalProd.setFacadeConfig(meFacadeConfig);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ncomunicacao.getAmbienteConfig();
	}

	/**
	 * NFC-e 3.10 has no SVC facade; every call throws.
	 */
	@Override
	public NFCE3_10Facade getFacadeSVC() {
		throw new NotImplementedException("SVC n\u00e3o implementado para esta vers\u00e3o do NFC-e");
	}

	@Override
	public NComunicacao getNcomunicacao() {
		return ncomunicacao;
	}
}
