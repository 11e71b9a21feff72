/*
 * Chooses and returns the MEFacade for a document version, issuing state and environment. NFe/NFCe
 * and CTe/CTe-OS requests go to their per-model factories, and to that facade's SVC counterpart
 * when SVC contingency applies. A process-wide static flag, set through setFakeFacade, sends every
 * call that reaches the six-argument getFacade to per-version fake facades instead. The overloads
 * that take an access key take the state and series from the key and delegate to that same method.
 * setDefaultFacadeConfig pushes one shared config into several versioned facade classes.
 */
package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte.facade.CTEFacadeFactory;
import br.com.zenmeren.cte1_04.facade.FakeCTE1_04Facade;
import br.com.zenmeren.cte2_00.facade.CTE2_00Facade;
import br.com.zenmeren.cte3_00.facade.FakeCte300Facade;
import br.com.zenmeren.cte4_00.facade.FakeCte400Facade;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mdfe.facade.MDFEFacadeFactory;
import br.com.zenmeren.mdfe1_00.facade.MDFE1_00Facade;
import br.com.zenmeren.mdfe3_00.facade.FakeMDFE3_00Facade;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe.facade.NFEFacadeFactory;
import br.com.zenmeren.nfe2_00.facade.FakeNFE2_00Facade;
import br.com.zenmeren.nfe3_10.facade.FakeNFE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFE3_10Facade;
import br.com.zenmeren.nfe4_00.facade.FakeNFE400Facade;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class MEFacadeFactory {

	private static final Logger LOGGER = Logger.getLogger(MEFacadeFactory.class);
	/**
	 * Static state read on each six-argument getFacade call. It starts false, so real facades are
	 * returned until setFakeFacade(true) is called.
	 */
	private static boolean isFakeFacade = false;

	/**
	 * Delegates with forcarFacadeSVC false, so an SVC facade is returned only when emissao itself
	 * reports SVC contingency.
	 */
	public static MEFacade<?> getFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie,
			TIPO_EMISSAO emissao) {
		return getFacade(versao, uf, ambiente, serie, emissao, false);
	}

	/**
	 * The choice depends only on the version; the other arguments are accepted but unused.
	 * Versions listed together share one fake, so CTE_2_00 gets the 1.04 fake and MDFE_1_00 the
	 * 3.00 fake. Any unlisted version throws IllegalArgumentException.
	 */
	private static MEFacade<?> getFakeFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie,
			TIPO_EMISSAO emissao, boolean forcarFacadeSVC) {
		LOGGER.debug("FakeFacade ativo. As acoes nao serao realizadas nos webservices da SEFAZ.");
		switch (versao) {
		case NFE_1_10:
		case NFE_2_00:
		case NFE_EVENTO_1_00:
			return new FakeNFE2_00Facade();
		case NFE_3_00:
		case NFE_3_10:
		case NFCE_3_00:
		case NFCE_3_10:
		case NFCE_EVENTO_1_00:
			return new FakeNFE3_10Facade();
		case NFE_4_00:
		case NFCE_4_00:
			return new FakeNFE400Facade();
		case CTE_1_02:
		case CTE_1_03:
		case CTE_1_04:
		case CTE_2_00:
			return new FakeCTE1_04Facade();
		case CTE_3_00:
			return new FakeCte300Facade();
		case CTE_4_00:
			return new FakeCte400Facade();
		case MDFE_1_00:
		case MDFE_3_00:
			return new FakeMDFE3_00Facade();
		default:
			throw new IllegalArgumentException("Versao nao suporta fake facade: " + versao);
		}
	}

	public static MEFacade<?> getFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie,
			TIPO_EMISSAO emissao, boolean forcarFacadeSVC) {
		// The fake check comes first, so no per-model factory is consulted while the flag is set.
		if (isFakeFacade)
			return getFakeFacade(versao, uf, ambiente, serie, emissao, forcarFacadeSVC);

		// Dispatch is by model, not by version; the per-model factory picks the versioned facade.
		switch (versao.getModelo()) {
		case NFE:
		case NFCE:
			NFEFacade nfeFacade = NFEFacadeFactory.getFacade(versao, uf, ambiente);
			// A null emissao always gives the normal facade, even when forcing is requested:
			// (emissao null, forcarFacadeSVC true) returns nfeFacade itself.
			if (emissao != null && (emissao.isContingenciaSvc() || forcarFacadeSVC)) {
				return nfeFacade.getFacadeSVC();
			} else {
				return nfeFacade;
			}
		case CTE:
		case CTE_OS:
			CTEFacade cteFacade = CTEFacadeFactory.getFacade(versao, uf, ambiente);
			if (emissao != null && (emissao.isContingenciaSvc() || forcarFacadeSVC)) {
				return cteFacade.getFacadeSVC();
			} else {
				return cteFacade;
			}
		// MDFe has no SVC branch, so emissao and forcarFacadeSVC do not change the result.
		case MDFE:
			return MDFEFacadeFactory.getFacade(versao, uf, ambiente);
		default:
			throw new IllegalArgumentException("Modelo nao suportado: " + versao);
		}
	}

	/**
	 * Passes a null emission, so the normal, non-SVC facade results.
	 */
	public static MEFacade<?> getFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie) {
		return getFacade(versao, uf, ambiente, serie, null);
	}

	/** Gerar a partir da chave de acesso a facade do packete correspondente **/ 
	@Deprecated
	public static MEFacade<?> getFacade(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) {
		return getFacade(chaveAcesso, tpAmb, null, false);
	}

	/** Gerar a partir da chave de acesso a facade do packete correspondente **/ 
	@Deprecated
	public static MEFacade<?> getFacade(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb, TIPO_EMISSAO tpEmis) {
		return getFacade(chaveAcesso, tpAmb, tpEmis, false);
	}

	/** Gerar a partir da chave de acesso a facade do packete correspondente **/ 
	@Deprecated
	public static MEFacade<?> getFacade(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb, TIPO_EMISSAO tpEmis,
			boolean forcarFacadeSVC) {
		// The version is read from the key itself rather than passed in.
		return getFacade(chaveAcesso.getVersao(), chaveAcesso, tpAmb, tpEmis, forcarFacadeSVC);
	}

	public static MEFacade<?> getFacade(VERSAO_ME versao, IChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) {
		// State and series come from the key. The emission is null and SVC is not forced, so the
		// normal facade is returned.
		return getFacade(versao, chaveAcesso.getUfEmitente(), tpAmb, Integer.valueOf(chaveAcesso.getSerie()), null,
				false);
	}

	public static MEFacade<?> getFacade(VERSAO_ME versao, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb,
			TIPO_EMISSAO tpEmis, boolean forcarFacadeSVC) {
		return getFacade(versao, chaveAcesso.getUfEmitente(), tpAmb, Integer.valueOf(chaveAcesso.getSerie()), tpEmis,
				forcarFacadeSVC);
	}

	/**
	 * Does not consult the fake flag or any SVC logic. CTE_OS is not listed here, so it reaches
	 * NotImplementedException.
	 */
	public static MEFacade<?> getFacadeAmbienteNacional(VERSAO_ME versao, TIPO_AMBIENTE ambiente) {
		switch (versao.getModelo()) {
		case NFE:
		case NFCE:
			return NFEFacadeFactory.getFacadeAmbienteNacional(versao, ambiente);
		case CTE:
			return CTEFacadeFactory.getFacadeAmbienteNacional(versao, ambiente);
		case MDFE:
			return MDFEFacadeFactory.getFacadeAmbienteNacional(versao, ambiente);
		default:
			throw new NotImplementedException("Modelo nao suportado: " + versao);
		}
	}

	/**
	 * Only these four facade classes receive the config from this call.
	 */
	public static void setDefaultFacadeConfig(IMEFacadeConfig config) {
		MDFE1_00Facade.setDefaultConfig(config);

		NFE3_10Facade.setDefaultConfig(config);
		NFCE3_10Facade.setDefaultConfig(config);

		CTE2_00Facade.setDefaultConfig(config);
	}

	/**
	 * Because the field is static, this changes the result of every later getFacade call in the
	 * process.
	 */
	public static void setFakeFacade(boolean isFakeFacade) {
		MEFacadeFactory.isFakeFacade = isFakeFacade;
	}
}
