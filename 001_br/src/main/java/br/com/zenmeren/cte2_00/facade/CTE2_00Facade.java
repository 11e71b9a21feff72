/*
 * Keeps a static registry of CT-e 2.00 facades keyed by a UF sigla or SVC id plus environment. The
 * registry is filled once during class initialization from `CTeAmbienteFactory`, alongside two
 * national-environment facades held in their own fields. Each instance forwards every operation to
 * its `NComunicacaoCTE2_00`, which carries the environment and configuration. The facade itself
 * only adjusts EPEC events and resolves its SVC counterpart. `setDefaultConfig` pushes a new
 * configuration to every registered facade and to both national ones. The field initializer for
 * `defaultConfig` must precede the static block, because static initializers run in textual order.
 */
package br.com.zenmeren.cte2_00.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteFactory;
import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte2_00.negocio.NComunicacaoCTE2_00;
import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte2_00.RetEnviCteDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

public class CTE2_00Facade extends AbstractFacade {

	/**
	 * Registry of per-UF and SVC facades. Keys come from `montarChave(id, ambiente)`, so the same
	 * id has separate entries for production and homologation.
	 */
	private static Map<String, CTE2_00Facade> facades;

	/**
	 * National-environment facades are kept outside the map and are reached only through
	 * `getFacadeAmbienteNacional`.
	 */
	private static CTE2_00Facade facadeAmbiNacionalHom;
	private static CTE2_00Facade facadeAmbiNacionalProd;

	// Must be initialized before the static block, which uses it
	private static IMEFacadeConfig defaultConfig = new CTEFacadeDefaultConfig();

	static {
		if (facades == null) {
			synchronized (CTE2_00Facade.class) {
				if (facades == null) {
					// Runs during class initialization, so the map and the national facades exist
					// before any static getter or `setDefaultConfig` can run.
					inicializaCteFacades();
				}
			}
		}
	}

	private static void inicializaCteFacades() {
		facades = new HashMap<String, CTE2_00Facade>(30);

		UF[] ufs = UF.values();

		TIPO_AMBIENTE amb = null;
		CTeAmbienteConfig cteAmbienteConfig = null;
		CTE2_00Facade facade = null;

		// A facade is registered only where the factory returns a configuration. A UF/environment
		// pair without one gets no entry, and `getFacade` returns null for it.
		for (int i = 0; i < ufs.length; i++) {
			// TipoAmbiente Producao
			amb = TIPO_AMBIENTE.PRODUCAO;
			cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i], amb);
			if (cteAmbienteConfig != null) {
				// Per-UF facades share the current `defaultConfig` instance and are marked as
				// non-SVC.
				facade = new CTE2_00Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}

			// TipoAmbiente Homologacao
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i], amb);
			if (cteAmbienteConfig != null) {
				facade = new CTE2_00Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
		}

		// Adiciona ambientes nacionais e SVC
		amb = TIPO_AMBIENTE.HOMOLOGACAO;
		// The two-argument constructor passes a null config and `false`, so each national facade
		// gets its own fresh `CTEFacadeDefaultConfig` rather than `defaultConfig`.
		facadeAmbiNacionalHom = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbienteNacional(amb));
		// `SVCRS` and `SVCSP` are registered under these literal ids with the SVC flag set, in
		// both environments. `getFacadeSVC` looks them up later.
		facade = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCRS", amb, facade);
		facade = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCSP", amb, facade);

		amb = TIPO_AMBIENTE.PRODUCAO;
		facadeAmbiNacionalProd = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbienteNacional(amb));
		facade = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCRS", amb, facade);
		facade = new CTE2_00Facade(amb, CTeAmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCSP", amb, facade);
	}

	public static CTE2_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
		// Any other value, including null, falls through to the `IllegalArgumentException`.
		if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
			return facadeAmbiNacionalHom;
		} else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
			return facadeAmbiNacionalProd;
		}
		throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
	}

	public static CTE2_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
		return getFacade(uf.getSigla(), ambiente);
	}

	public static CTE2_00Facade getFacade(String id, TIPO_AMBIENTE ambiente) {
		// Returns null when no facade was registered for this id and environment.
		return facades.get(montarChave(id, ambiente));
	}

	public static void addFacade(String id, TIPO_AMBIENTE ambiente, CTE2_00Facade facade) {
		// A later call with the same id and environment replaces the earlier facade.
		facades.put((montarChave(id, ambiente)), facade);
	}

	private final NComunicacaoCTE2_00 ncom;

	/**
	 * Never null after construction or `setCTeFacadeConfig`, since null is replaced by a new
	 * `CTEFacadeDefaultConfig`.
	 */
	private IMEFacadeConfig meFacadeConfig;

	public CTE2_00Facade(TIPO_AMBIENTE amb, CTeAmbienteConfig ambConfig) {
		this(amb, ambConfig, null, false);
	}

	public CTE2_00Facade(TIPO_AMBIENTE amb, CTeAmbienteConfig cteAmbienteConfig,
	        IMEFacadeConfig conf, Boolean svc) {
		// The communication object receives `conf` exactly as passed, even if it is null. Only the
		// facade's own field substitutes a default.
		this(new NComunicacaoCTE2_00(amb, cteAmbienteConfig, conf), conf, svc);
	}

	public CTE2_00Facade(NComunicacaoCTE2_00 ncom) {
		this(ncom, null, false);
	}

	public CTE2_00Facade(NComunicacaoCTE2_00 ncom, IMEFacadeConfig meFacadeConfig, Boolean svc) {
		// The SVC flag is kept by `AbstractFacade` and read back through `isFacadeSvc` in
		// `getFacadeSVC`.
		super(svc);
		this.ncom = ncom;
		this.meFacadeConfig = meFacadeConfig == null ? new CTEFacadeDefaultConfig() : meFacadeConfig;
	}

	public RetEnviCteDocument enviarLote(String strLoteCTEs)
	        throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException,
	        ErroNaoCatalogadoException, RespostaInvalidaException {
		return ncom.enviarLote(strLoteCTEs);
	}

	public RetConsReciCTeDocument buscarRespostaLote(long protReci, String versao)
	        throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	        TimeoutProcessamentoLoteException {
		return ncom.buscarRespostaLote(protReci, versao);
	}
	
	public RetConsReciCTeDocument buscarRespostaLote(long protReci, String versao, UF uf)
	        throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	        TimeoutProcessamentoLoteException {
		return ncom.buscarRespostaLote(protReci, versao, uf);
	}

	public RetConsSitCTeDocument consultar(ChaveAcesso chaveAcesso)
	        throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.consultarCTe(chaveAcesso);
	}

	public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador)
	        throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.inutilizar(einut, assinador);
	}

	public ProcInutCTeDocument inutilizarXmlPronto(String xml)
	        throws RespostaInvalidaException, FalhaComunicacaoException {
		return ncom.inutilizarXmlPronto(xml);
	}

	public ProcEventoCTeDocument registrarEventoNFe(EEventoDFe eEvento, AssinaturaME assinador)
	        throws FalhaComunicacaoException, RespostaInvalidaException {
		
		// For EPEC events, the issuing body is overwritten in place before sending. A facade whose
		// environment sigla is `SVCSP` sets `SAO_PAULO`, and every other sigla sets
		// `RIO_GRANDE_DO_SUL`.
		if (eEvento.getTipoEvento() == TIPO_EVENTO_DFE.EPEC_CTE) {
			eEvento.setCodOrgao(getAmbienteConfig().getSigla().equals("SVCSP") ? UF.SAO_PAULO : UF.RIO_GRANDE_DO_SUL);
		}
		return ncom.registrarEvento(eEvento, assinador);
	}

	public ProcEventoCTeDocument registrarEventoNFeXmlPronto(String xml)
	        throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.registrarEventoXmlPronto(xml);
	}

	public RetConsStatServCteDocument consultarStatusServico(UF uf)
	        throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.consultarStatusServico(uf);
	}

	public String distribuicaoDFe(IXmlDistDFe distDFe)
	        throws FalhaComunicacaoException {
		return ncom.distribuicaoDFe(distDFe);
	}

	@Override
	public NComunicacaoCTE2_00 getNcomunicacao() {
		return ncom;
	}

	public void setCTeFacadeConfig(IMEFacadeConfig meFacadeConfig) {
		this.meFacadeConfig = meFacadeConfig == null ? new CTEFacadeDefaultConfig() : meFacadeConfig;
		// The same resolved config is also handed to the communication object, so the facade and
		// `ncom` use one instance.
		if (ncom != null) {
			ncom.setNComunicacaoCTEConfig(this.meFacadeConfig);
		}
	}

	/**
	 * Also applied to the facades already built (map and national environment).
	 */
	public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
		// Each facade receives the value through `setCTeFacadeConfig`. A null argument gives each
		// facade its own new default, while this static field keeps the null.
		CTE2_00Facade.defaultConfig = meFacadeConfig;
		for (CTE2_00Facade facade : facades.values()) {
			facade.setCTeFacadeConfig(meFacadeConfig);
		}
		facadeAmbiNacionalHom.setCTeFacadeConfig(meFacadeConfig);
		facadeAmbiNacionalProd.setCTeFacadeConfig(meFacadeConfig);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ncom.getAmbienteConfig();
	}

	@Override
	public CTE2_00Facade getFacadeSVC() {
		if (isFacadeSvc()) {
			return this;
		}
		// A non-SVC facade resolves its counterpart from its config's SVC id and its `ncom`
		// environment. For example, a UF whose config names `SVCRS` in homologation gets the
		// homologation `SVCRS` facade registered at startup. The result is null if no such pair
		// was registered.
		return CTE2_00Facade.getFacade(getAmbienteConfig().getSvc(), getNcomunicacao().getAmbiente());
	}
}
