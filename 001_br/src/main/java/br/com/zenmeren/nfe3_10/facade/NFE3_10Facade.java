/*
 * Keeps a shared registry of NF-e 3.10 facades, built once when the class initializes, and sends
 * each service call through one communication object per facade. For each UF the factory is asked
 * for a production and a homologation environment, and a facade is stored only when one comes
 * back. The SVCRS and SVCAN contingency facades are stored under those ids for both environments,
 * and the two national facades sit in separate static fields. Callers get an instance through
 * getFacade or getFacadeAmbienteNacional, then call its service methods, which pass their
 * arguments to NComunicacaoNFE3_10 and return its result unchanged. setDefaultConfig later pushes
 * a new configuration into every facade already built.
 */
package br.com.zenmeren.nfe3_10.facade;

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
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteFactory;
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

public class NFE3_10Facade extends AbstractFacade {

	/**
	 * Keyed by the value AbstractFacade.montarChave builds from an id (a UF sigla, SVCRS or SVCAN)
	 * and an environment; filled by inicializaFacades and addFacade.
	 */
	private static Map<String, NFE3_10Facade> facades;
	private static NFE3_10Facade facadeAmbiNacionalHom;
	private static NFE3_10Facade facadeAmbiNacionalProd;

	private final NComunicacaoNFE3_10 ncomunicacao;
	private IMEFacadeConfig meFacadeConfig;

	/**
	 * Shared config given to the production UF facades and the SVC facades; the homologation UF
	 * facades and the national facades go through the two-argument constructor and get their own
	 * default instance instead.
	 */
	private static IMEFacadeConfig defaultConfig; 
	
	// Construtor estatico para carregar o mapa unico das Facades por UF
	static {
		
		// Runs during class initialization, so the map and both national facades exist before any
		// static getter or setDefaultConfig can use them.
		if (facades == null) {
			synchronized (NFE3_10Facade.class) {
				if (facades == null) {
					inicializaFacades();
				}
			}
		}
	}
	
	//Inicializa as facades das UFs de acordo com o ambiente
	private static void inicializaFacades() {
		
		NFE3_10Facade facade = null;
		// Built before the map is filled, so the SVC facades below share this instance.
		defaultConfig = new NFE3_10FacadeDefaultConfig();
		facades = new HashMap<String, NFE3_10Facade>();
		NFE3_10AmbienteConfig ambienteConfig = null;
		UF[] ufs = UF.values();
		TIPO_AMBIENTE amb = null;

		// Preenche as facades das UFs com os ambientes de producao e homologacao
		// -----------------------------------------------------------------
		for (int i = 0; i < ufs.length; i++) {

			//Ambiente de producao. Para os estados que possuem um ambiente
			//de producao configurado, cria uma facade de producao - caso no contrario, deixa
			//a facade como NULL mesmo. 
			amb = TIPO_AMBIENTE.PRODUCAO;
			// The factory can return null for a UF; that UF then gets no production entry, and
			// getFacade returns null for it.
			ambienteConfig = NFE3_10AmbienteFactory.getAmbiente(ufs[i], amb);
			if (ambienteConfig != null) {
				facade = new NFE3_10Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}

			//Ambiente de homologacao. Para os estados que possuem um ambiente
			//de homologacao configurado, cria uma facade de homologacao - caso no contrario, deixa
			//a facade como NULL mesmo. 
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambienteConfig = NFE3_10AmbienteFactory.getAmbiente(ufs[i],	amb);
			if (ambienteConfig != null) {
				// The two-argument constructor sets svc to false and passes no shared config, so
				// this facade builds its own NFE3_10FacadeDefaultConfig.
				facade = new NFE3_10Facade(amb, ambienteConfig);
				addFacade(ufs[i].getSigla(), amb, facade);
			}

		}

		// Monta as facades para os Ambientes Nacionais de Homologacao
		// -----------------------------------------------------------------
		amb = TIPO_AMBIENTE.HOMOLOGACAO;
		// Unlike the UF entries, this result is not null-checked: the national facade is always
		// created and is kept outside the map.
		facadeAmbiNacionalHom = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbienteNacional(amb));

		// Monta as facades para os contigencias SVC para Homologacao
		// -----------------------------------------------------------------
		facade = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbiente("SVCRS",	amb), defaultConfig, Boolean.TRUE);
		// The SVC facades are flagged svc=true, so getFacadeSVC on them returns the facade itself,
		// and they are stored under SVCRS and SVCAN rather than a UF sigla.
		addFacade("SVCRS", amb, facade);
		facade = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbiente("SVCAN", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCAN", amb, facade);

		// Monta as facades para os Ambientes Nacionais de Producao
		// -----------------------------------------------------------------
		amb = TIPO_AMBIENTE.PRODUCAO;
		facadeAmbiNacionalProd = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbienteNacional(amb));

		// Monta as facades para os contigencias SVC para Producao
		// -----------------------------------------------------------------
		facade = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbiente("SVCRS",	amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCRS", amb, facade);
		facade = new NFE3_10Facade(amb, NFE3_10AmbienteFactory.getAmbiente("SVCAN",	amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCAN", amb, facade);

	}

	public static NFE3_10Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
		return getFacade(uf.getSigla(), ambiente);
	}

	public static NFE3_10Facade getFacade(String id, TIPO_AMBIENTE ambiente) {
		// Returns null when nothing was registered for the pair, for example a UF for which the
		// factory gave no environment.
		return facades.get(AbstractFacade.montarChave(id, ambiente));
	}

	public static void addFacade(String id, TIPO_AMBIENTE ambiente, NFE3_10Facade facade) {
		// HashMap.put replaces any facade already stored under the same id and environment,
		// including those built at class initialization.
		facades.put(AbstractFacade.montarChave(id, ambiente), facade);
	}

	/**
	 * Retorna a facade correspondente ao ambiente nacional para o Ambiente
	 * passado. Se o ambiente nao for reconhecido, lanca IllegalArgumentException
	 */
	public static NFE3_10Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
		if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
			return facadeAmbiNacionalHom;
		} else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
			return facadeAmbiNacionalProd;
		} else {
			// A null environment also ends here, since it matches neither branch.
			throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
		}
	}
	
	
	public NFE3_10Facade(TIPO_AMBIENTE amb, NFE3_10AmbienteConfig ambConfig) {
		this(amb, ambConfig, null, Boolean.FALSE);
	}

	public NFE3_10Facade(TIPO_AMBIENTE amb, NFE3_10AmbienteConfig ambienteConfig, IMEFacadeConfig conf, Boolean svc) {
		// The communication object gets conf exactly as passed, even when null; only this facade's
		// meFacadeConfig field is replaced by a default.
		this(new NComunicacaoNFE3_10(amb, ambienteConfig, conf), conf, svc);
	}

	public NFE3_10Facade(NComunicacaoNFE3_10 ncom) {
		this(ncom, null, Boolean.FALSE);
	}

	public NFE3_10Facade(NComunicacaoNFE3_10 ncom, IMEFacadeConfig meFacadeConfig, Boolean svc) {
		super(svc);
		this.ncomunicacao = ncom;
		// A null config falls back to a fresh NFE3_10FacadeDefaultConfig, so meFacadeConfig is
		// never null after construction.
		this.meFacadeConfig = meFacadeConfig == null ? new NFE3_10FacadeDefaultConfig() : meFacadeConfig;
	}

	/**
	 * Each service method from here on forwards to ncomunicacao, and the checked exceptions it
	 * declares come from that call.
	 */
	public RetEnviNFeDocument enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		return this.ncomunicacao.enviarLote(strLote);
	}

	public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci, uf);
	}

	/**
	 * Same as the overload above except that no UF is passed down.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return this.ncomunicacao.buscarRespostaLote(protReci);
	}

	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultar(chaveAcesso);
	}
	
	public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEventoNFe(eEvento, assinador);
	}
	
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.registrarEventoNFeXmlPronto(xml);
	}
	
	public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.cancelar(cancelamento, assinador);
	}

	@Override
	@Deprecated
	public String distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException {
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}
	
	public String distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}
	
	public IXmlRetConsCadContribuinte consultarCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
        return this.ncomunicacao.consultarCadastro(uf, tipoArg, argumento);
    }

	public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.cancelarXmlPronto(xml);
	}

	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return this.ncomunicacao.inutilizar(einut, assinador);
	}
	
	public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.inutilizarXmlPronto(xml);
	}
	
	public RetConsStatServDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return this.ncomunicacao.consultarStatusServico(uf);
	}
	
	public void setFacadeConfig(IMEFacadeConfig meFacadeConfig) {
		// Unlike the constructor path, the resolved config, which is never null, is also pushed
		// into the communication object, so both hold the same config; a null argument gives each
		// facade its own new default instance.
		this.meFacadeConfig = meFacadeConfig == null ? new NFE3_10FacadeDefaultConfig() : meFacadeConfig;
		if (this.ncomunicacao != null) {
			this.ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
		}
	}
	
	public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
		// Also applied to the facades already built (map and national environment).
		defaultConfig = meFacadeConfig;
		// Passing null stores null in defaultConfig, while each facade still receives its own
		// fresh default through setFacadeConfig.
		for (NFE3_10Facade facade : facades.values()) {
			facade.setFacadeConfig(meFacadeConfig);
		}
		// Both national fields are assigned during class initialization, so these calls have a
		// target.
		facadeAmbiNacionalHom.setFacadeConfig(meFacadeConfig);
		facadeAmbiNacionalProd.setFacadeConfig(meFacadeConfig);
	}
	
	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ncomunicacao.getAmbienteConfig();
	}

	@Override
	public NComunicacaoNFE3_10 getNcomunicacao() {
		return ncomunicacao;
	}
	
	@Override
	public NFE3_10Facade getFacadeSVC() {
		// An SVC facade is its own contingency facade.
		if(this.isFacadeSvc()) {
			return this;
		}
		
		// Otherwise looks up the map with the SVC id from this facade's environment config and its
		// own environment. For example, an id of SVCAN with PRODUCAO gives the production SVCAN
		// facade registered at initialization, and an id with no entry gives null.
		return NFE3_10Facade.getFacade(
				this.getAmbienteConfig().getSvc(), 
				this.getNcomunicacao().getAmbiente());
	}
}
