/*
 * Keeps a static registry of prebuilt MDF-e 1.00 facades, one for each state and environment, plus
 * one for each environment for the national service. Each service call is forwarded to the wrapped
 * NComunicacaoMDFe1_00. The static block sets the default config before it fills the registry, so
 * every prebuilt facade starts with that default. The registry and the two national facades are
 * shared by all callers. setDefaultConfig changes the config of all of them, while setFacadeConfig
 * changes only one facade and its communication object.
 */
package br.com.zenmeren.mdfe1_00.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.IFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteConfig;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteFactory;
import br.com.zenmeren.mdfe1_00.negocio.NComunicacaoMDFe1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe.RetEnviMDFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class MDFE1_00Facade extends AbstractFacade {

	/**
	 * Keyed by montarChave(state code, environment). It holds only the pairs for which the
	 * environment factory returned a config.
	 */
	private static Map<String, MDFE1_00Facade> facades;
	private static MDFE1_00Facade facadeAmbiNacionalHom;
	private static MDFE1_00Facade facadeAmbiNacionalProd;

	private final NComunicacaoMDFe1_00 ncomunicacao;
	private IMEFacadeConfig meFacadeConfig;

	/**
	 * The fallback used when a facade is built or reconfigured with a null config.
	 */
	private static IMEFacadeConfig defaultConfig;

	static {
		// Must run before inicializaFacades, because every prebuilt facade is passed this value
		// and would otherwise get a null config.
		defaultConfig = new MDFE1_00FacadeDefaultConfig();
		if (facades == null) {
			// duplo-checking
			synchronized (MDFE1_00Facade.class) {
				if (facades == null) {
					inicializaFacades();
				}
			}
		}
	}

	private static void inicializaFacades() {
		facades = new HashMap<>(30);

		UF[] ufs = UF.values();

		TIPO_AMBIENTE amb = null;
		MDFE1_00AmbienteConfig ambienteConfig = null;
		MDFE1_00Facade facade = null;

		// Each state gets up to two entries. When the factory returns null for a state and
		// environment, no facade is stored, and getFacade later returns null for that pair.
		for (int i = 0; i < ufs.length; i++) {
			// prod
			amb = TIPO_AMBIENTE.PRODUCAO;
			ambienteConfig = MDFE1_00AmbienteFactory.getAmbiente(ufs[i], amb);
			if (ambienteConfig != null) {
				facade = new MDFE1_00Facade(amb, ambienteConfig, defaultConfig);
				addFacade(ufs[i].getSigla(), amb, facade);
			}

			// hom
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambienteConfig = MDFE1_00AmbienteFactory.getAmbiente(ufs[i], amb);
			if (ambienteConfig != null) {
				facade = new MDFE1_00Facade(amb, ambienteConfig, defaultConfig);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
		}

		// soh tem uma facade pra cada ambiente nacional
		amb = TIPO_AMBIENTE.HOMOLOGACAO;
		// The national facades live outside the map, so getFacade never returns them;
		// getFacadeAmbienteNacional is the only way to reach them.
		facadeAmbiNacionalHom = new MDFE1_00Facade(amb, MDFE1_00AmbienteFactory.getAmbienteNacional(amb), defaultConfig);

		amb = TIPO_AMBIENTE.PRODUCAO;
		facadeAmbiNacionalProd = new MDFE1_00Facade(amb, MDFE1_00AmbienteFactory.getAmbienteNacional(amb), defaultConfig);
	}

	public static MDFE1_00Facade getFacade(final UF uf, final TIPO_AMBIENTE ambiente) {
		return getFacade(uf.getSigla(), ambiente);
	}

	public static MDFE1_00Facade getFacade(final String id, final TIPO_AMBIENTE ambiente) {
		// Returns null when the pair is not registered, for example a state whose factory lookup
		// gave no production config.
		return facades.get(montarChave(id, ambiente));
	}

	public static void addFacade(final String id, final TIPO_AMBIENTE ambiente, final MDFE1_00Facade facade) {
		// Replaces any facade already stored under the same key, including a prebuilt one. Because
		// the map is static, every later caller sees the replacement.
		facades.put(montarChave(id, ambiente), facade);
	}

	public static MDFE1_00Facade getFacadeAmbienteNacional(final TIPO_AMBIENTE ambiente) {
		// The environment is compared by identity, so every other TIPO_AMBIENTE value, and null as
		// well, falls through to the exception; with null the message ends in "null".
		if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
			return facadeAmbiNacionalHom;
		} else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
			return facadeAmbiNacionalProd;
		} else {
			throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
		}
	}

	public MDFE1_00Facade(final TIPO_AMBIENTE amb, final IAmbienteConfig ambConfig) {
		this(amb, ambConfig, null);
	}

	public MDFE1_00Facade(final TIPO_AMBIENTE amb, final IAmbienteConfig ambienteConfig, final IMEFacadeConfig conf) {
		// The communication object receives conf exactly as passed, even null, while this facade's
		// own field falls back to defaultConfig in the constructor it delegates to.
		this(new NComunicacaoMDFe1_00(amb, ambienteConfig, conf), conf);
	}

	public MDFE1_00Facade(final NComunicacaoMDFe1_00 ncom) {
		this(ncom, null);
	}

	public MDFE1_00Facade(final NComunicacaoMDFe1_00 ncom, final IMEFacadeConfig meFacadeConfig) {
		super(Boolean.FALSE);
		this.ncomunicacao = ncom;
		// A null config falls back to the default in effect at construction time.
		this.meFacadeConfig = meFacadeConfig == null ? defaultConfig : meFacadeConfig;
	}

	/**
	 * This method and the service methods below only forward to the wrapped communication object,
	 * and they pass its checked exceptions through unchanged.
	 */
	public RetEnviMDFeDocument enviarLote(final String strLote)
			throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		return this.ncomunicacao.enviarLote(strLote);
	}

	public RetConsReciMDFeDocument buscarRespostaLote(final long protReci)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci);
	}

	public RetConsReciMDFeDocument buscarRespostaLote(final long protReci, final UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci, uf);
	}

	public RetConsSitMDFeDocument consultar(final ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultar(chaveAcesso);
	}

	public String consultarNaoEncerradas(final ConsMDFeNaoEnc consMDFeNaoEnc) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultarNaoEncerradas(consMDFeNaoEnc);
	}

	public ProcEventoMDFeDocument registrarEvento(final EEventoDFe eEvento, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEvento(eEvento, assinador);
	}

	public ProcEventoMDFeDocument registrarEventoXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEventoXmlPronto(xml);
	}

	public RetConsStatServMDFeDocument consultarStatusServico(final UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultarStatusServico(uf);
	}

	public String distribuicaoDFe(final IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}

	public void setFacadeConfig(final IMEFacadeConfig meFacadeConfig) {
		this.meFacadeConfig = meFacadeConfig == null ? defaultConfig : meFacadeConfig;
		// The value pushed to the communication object is the resolved one, not the raw argument,
		// so a null argument leaves both holding the same default.
		if (this.ncomunicacao != null) {
			this.ncomunicacao.setComunicacaoConfig(this.meFacadeConfig);
		}
	}

	public static void setDefaultConfig(final IMEFacadeConfig meFacadeConfig) {
		// Also applied to the facades already built in the static block. A null here makes later
		// null-config facades end up with null.
		defaultConfig = meFacadeConfig;
		// Walks the shared map, so facades registered through addFacade are updated along with the
		// prebuilt ones; the two national facades are outside the map and are set just after.
		for (MDFE1_00Facade facade : facades.values()) {
			facade.setFacadeConfig(meFacadeConfig);
		}
		facadeAmbiNacionalHom.setFacadeConfig(meFacadeConfig);
		facadeAmbiNacionalProd.setFacadeConfig(meFacadeConfig);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.ncomunicacao.getAmbienteConfig();
	}

	@Override
	public NComunicacao getNcomunicacao() {
		return this.ncomunicacao;
	}

	@Override
	public IFacade getFacadeSVC() {
		// No SVC facade exists for MDF-e, so this always throws.
		throw new NotImplementedException("SVC não implemntado para MDF-e");
	}

}
