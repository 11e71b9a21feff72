/*
 * Keeps a registry of NF-e 2.00 facades that is built once, when the class is initialized. There
 * is one facade per state and environment for which NFE2AmbienteFactory returns a configuration,
 * plus SVC-RS and SVC-AN facades and a separate national-environment facade for each environment.
 * Callers get a facade through getFacade or getFacadeAmbienteNacional and call its operations, and
 * each operation forwards to the NComunicacaoNFE2_00 that the facade owns. setFacadeConfig keeps
 * the facade's IMEFacadeConfig and the communication object's config in step, and getFacadeSVC
 * goes back to the registry to find the SVC facade named by the ambient configuration.
 */
package br.com.zenmeren.nfe2_00.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteFactory;
import br.com.zenmeren.nfe2_00.negocio.NComunicacaoNFE2_00;
import br.com.zenmeren.nfe2_00.negocio.NFE2_00FacadeDefaultConfig;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe2_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

@Deprecated
public class NFE2_00Facade extends AbstractFacade {

	/**
	 * Keyed by montarChave(id, environment), where id is either a UF sigla or the literal SVCRS or
	 * SVCAN; it is filled during class initialization and read by getFacade.
	 */
	private static Map<String, NFE2_00Facade> facades;
	/**
	 * The national-environment facades are kept outside the map, so getFacade with a state or SVC
	 * id never returns them.
	 */
	private static NFE2_00Facade facadeAmbiNacionalHom;
	private static NFE2_00Facade facadeAmbiNacionalProd;

	private final NComunicacaoNFE2_00 ncomunicacao;
	private IMEFacadeConfig meFacadeConfig;

	/**
	 * Static initializers run in textual order, so this instance already exists when the static
	 * block below fills the registry; the production state facades and all four SVC facades share
	 * it.
	 */
	private static IMEFacadeConfig defaultConfig = new NFE2_00FacadeDefaultConfig();

	static {
		// Runs during class initialization, which the JVM serializes, so the registry is complete
		// before any static method of this class can read it.
		if (facades == null) {
			synchronized (NFE2_00Facade.class) {
				if (facades == null) {
					inicializaFacades();
				}
			}
		}
	}

	private static void inicializaFacades() {
		facades = new HashMap<>(30);
		final UF[] ufs = UF.values();

		TIPO_AMBIENTE amb = null;
		NFE2AmbienteConfig ambienteConfig = null;
		NFE2_00Facade facade = null;

		//Para cada UF

		for (int i = 0; i < ufs.length; i++) {
			//Ambiente de produção
			amb = TIPO_AMBIENTE.PRODUCAO;
			ambienteConfig = NFE2AmbienteFactory.getAmbiente(ufs[i], amb);
			// A state with no configuration for an environment gets no entry, and getFacade then
			// returns null for it. Production facades receive the shared defaultConfig, while
			// homologation facades use the two-argument constructor and so each gets its own fresh
			// default.
			if (ambienteConfig != null) {
				facade = new NFE2_00Facade(amb, ambienteConfig, defaultConfig, Boolean.valueOf(false));
				facades.put(montarChave(ufs[i].getSigla(), amb), facade);
			}

			//Ambiente de homologação
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambienteConfig = NFE2AmbienteFactory.getAmbiente(ufs[i], TIPO_AMBIENTE.HOMOLOGACAO);
			if (ambienteConfig != null) {
				facade = new NFE2_00Facade(amb, ambienteConfig);
				facades.put(montarChave(ufs[i].getSigla(), TIPO_AMBIENTE.HOMOLOGACAO), facade);
			}
		}

		//Facade de Homologação

		amb = TIPO_AMBIENTE.HOMOLOGACAO;

		//Ambiente Nacional

		facadeAmbiNacionalHom = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbienteNacional(amb));

		//SVC-RS

		facade = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.valueOf(true));
		// SVC facades are built with svc set to true, unlike the state and national ones.
		facades.put(montarChave("SVCRS", amb), facade);

		//SVC-AN
		facade = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbiente("SVCAN", amb), defaultConfig, Boolean.valueOf(true));
		facades.put(montarChave("SVCAN", amb), facade);

		//Facade de Produção

		amb = TIPO_AMBIENTE.PRODUCAO;

		//Ambiente Nacional

		facadeAmbiNacionalProd = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbienteNacional(amb));

		//SVC-RS

		facade = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.valueOf(true));
		// The SVCRS and SVCAN ids are reused here, so these keys differ from the homologation SVC
		// entries only by environment.
		facades.put(montarChave("SVCRS", amb), facade);

		//SVC-AN
		facade = new NFE2_00Facade(amb, NFE2AmbienteFactory.getAmbiente("SVCAN", amb), defaultConfig, Boolean.valueOf(true));
		facades.put(montarChave("SVCAN", amb), facade);
	}

	/**
	 * A null uf fails with NullPointerException on getSigla before any lookup.
	 */
	public static NFE2_00Facade getFacade(final UF uf, final TIPO_AMBIENTE ambiente) {
		return getFacade(uf.getSigla(), ambiente);
	}

	public static NFE2_00Facade getFacade(String id, final TIPO_AMBIENTE ambiente) {
		// Returns null when nothing was registered for the pair, for example a state whose factory
		// configuration was null for that environment.
		return facades.get(montarChave(id, ambiente));
	}

	public static NFE2_00Facade getFacadeAmbienteNacional(final TIPO_AMBIENTE ambiente) {
		if(ambiente == TIPO_AMBIENTE.HOMOLOGACAO){
			return facadeAmbiNacionalHom;
		}
		else if(ambiente == TIPO_AMBIENTE.PRODUCAO){
			return facadeAmbiNacionalProd;
		}
		// Reached for null or any environment other than homologation and production.
		throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
	}

	public NFE2_00Facade(final TIPO_AMBIENTE amb, final NFE2AmbienteConfig ambConfig) {
		this(amb, ambConfig, null, Boolean.valueOf(false));
	}

	/**
	 * conf is handed to NComunicacaoNFE2_00 as given, even when null, while the four-argument
	 * constructor below substitutes a default for the facade, so the two can hold different
	 * configurations until setFacadeConfig aligns them.
	 */
	public NFE2_00Facade(final TIPO_AMBIENTE amb, final NFE2AmbienteConfig ambienteConfig, final IMEFacadeConfig conf, final Boolean svc) {
		this(new NComunicacaoNFE2_00(amb, ambienteConfig, conf), conf, svc);
	}

	public NFE2_00Facade(final NComunicacaoNFE2_00 ncom) {
		this(ncom, null, Boolean.valueOf(false));
	}

	public NFE2_00Facade(final NComunicacaoNFE2_00 ncom, final IMEFacadeConfig meFacadeConfig, final Boolean svc) {
		// The svc flag is handed to AbstractFacade; only the SVC registry entries pass true.
		super(svc);
		this.ncomunicacao = ncom;
		this.meFacadeConfig = meFacadeConfig == null ? new NFE2_00FacadeDefaultConfig() : meFacadeConfig;
	}

	public RetEnviNFeDocument enviarLote(final String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		// This and every operation below delegate straight to ncomunicacao, with no conversion,
		// retry or exception handling added, so the communication layer's results and exceptions
		// reach the caller unchanged.
		return this.ncomunicacao.enviarLote(strLote);
	}

	/**
	 * Método para receber resposta a partir do número de recibo.
	 * 
	 * @param protReci número do recibo
	 * @return Retorno do Service do lote, com a situação do retorno caso tenha sido processado
	 */
	public RetConsReciNFeDocument buscarRespostaLote(final long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci);
	}
	/**
	 * Método para receber resposta a partir do número de recibo, informando a UF.
	 * 
	 * @param protReci número do recibo
	 * @param uf UF
	 * @return Retorno do Service do lote, com a situação do retorno caso tenha sido processado
	 */
	public RetConsReciNFeDocument buscarRespostaLote(final long protReci, final UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci, uf);
	}

	/**
	 * Método para consultar NFe através da <i>Chave de acesso da NFe</i>.
	 * 
	 * @param chaveAcesso Chave de acesso da NFe
	 * @return Retorno da consulta feita, com a situação da NFe
	 */
	public RetConsSitNFeDocument consultar(final ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultar(chaveAcesso);
	}

	public ProcEventoNFeDocument registrarEventoNFe(final EEventoNFe eEvento, final AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEventoNFe(eEvento, assinador);
	}

	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEventoNFeXmlPronto(xml);
	}

	public ProcCancNFeDocument cancelar(final ECancelamento cancelamento, final AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.cancelar(cancelamento, assinador);
	}

	public IXmlRetConsCadContribuinte consultarCadastro(final UF uf, final ARGS_CONS_CAD tipoArg, final String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultarCadastro(uf, tipoArg, argumento);
	}

	@Override
	public String distribuicaoDFe(final DistDFe distDFe) throws FalhaComunicacaoException {
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}

	public ProcCancNFeDocument cancelarXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.cancelarXmlPronto(xml);
	}

	/**
	 * <b>ATENÇÃO:</b> <i>O cancelamento feito através da representação grafica
	 * da <code>ProcEventoNFe</code>.</i>
	 */
	public ProcEventoNFeDocument cancelarXmlProntoAsEvento(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.cancelarXmlProntoAsEvento(xml);
	}

	public ProcInutNFeDocument inutilizar(final Inut einut, final AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.inutilizar(einut, assinador);
	}

	public ProcInutNFeDocument inutilizarXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.inutilizarXmlPronto(xml);
	}

	public RetConsStatServDocument consultarStatusServico(final UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultarStatusServico(uf);
	}

	@Override
	public NComunicacaoNFE2_00 getNcomunicacao() {
		return this.ncomunicacao;
	}

	public void setFacadeConfig(final IMEFacadeConfig meFacadeConfig) {
		// A null argument yields a fresh default rather than the static defaultConfig. The chosen
		// config is then pushed to ncomunicacao, so both sides use the same object.
		this.meFacadeConfig = (meFacadeConfig == null ? new NFE2_00FacadeDefaultConfig() : meFacadeConfig);
		if (this.ncomunicacao != null)
			this.ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
	}
	public static void setDefaultConfig(IMEFacadeConfig config) {
		// defaultConfig is read only while the registry is being built, and class initialization
		// finishes before this method can run, so replacing it does not change any registered
		// facade.
		NFE2_00Facade.defaultConfig = config;
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.ncomunicacao.getAmbienteConfig();
	}

	@Override
	public NFE2_00Facade getFacadeSVC() {
		if (isFacadeSvc()) {
			return this;
		}
		// Looks up the registry by the SVC id from the ambient configuration and the communication
		// layer's environment. For example, SVCAN with PRODUCAO yields the production SVC-AN
		// facade, and a key that is absent gives null.
		return getFacade(getAmbienteConfig().getSvc(), getNcomunicacao().getAmbiente());
	}
}
