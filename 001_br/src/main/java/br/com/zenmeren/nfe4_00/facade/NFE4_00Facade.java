/*
 * Delegates each version 4.00 invoice web-service operation (batch send, receipt lookup, situation
 * query, events, cancellation, inutilizar, distribution, registry lookup, status) to the
 * NComunicacaoNFE4_00 each instance holds. Results are returned as the raw XML documents it
 * produces. Class initialization builds a shared registry of ready facades. It holds one facade
 * per state and environment that has an ambiente config, plus SVCRS and SVCAN contingency facades
 * for both environments. One national facade per environment is kept outside the map. Static
 * getters look instances up by id and environment, and getFacadeSVC uses the same registry to find
 * a facade's contingency counterpart.
 */
package br.com.zenmeren.nfe4_00.facade;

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
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteFactory;
import br.com.zenmeren.nfe4_00.negocio.NComunicacaoNFE4_00;
import br.com.zenmeren.nfe4_00.negocio.NFE4_00FacadeDefaultConfig;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe4_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe4_00.RetEnviNFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

@SuppressWarnings("deprecation")
public class NFE4_00Facade extends AbstractFacade
{
	/**
	 * Keyed by montarChave(id, ambiente) and filled only through addFacade, so a lookup for an
	 * unregistered pair yields null.
	 */
	private static Map<String, NFE4_00Facade> facades;	
	/**
	 * The national facades are not in the map and are reached only through
	 * getFacadeAmbienteNacional.
	 */
	private static NFE4_00Facade facadeAmbiNacionalHom;
	private static NFE4_00Facade facadeAmbiNacionalProd;	
	
	private final NComunicacaoNFE4_00 ncomunicacao;
	/**
	 * Never null once a constructor or setFacadeConfig has run, since both replace null with a new
	 * default.
	 */
	private IMEFacadeConfig meFacadeConfig;
	
	// must be initialized before the static block below, which uses it
	private static IMEFacadeConfig defaultConfig = new NFE4_00FacadeDefaultConfig();	
	
	/**
	 * Runs once during class initialization, so the registry is filled before any static getter
	 * can be called.
	 */
	static 
	{
		if(facades == null) 
		{
			synchronized(NFE4_00Facade.class) 
			{
				if(facades == null) 
				{
					inicializaFacades();
				}			
			}	
		}
	}
	
	private static void inicializaFacades() 
	{
		facades = new HashMap<String, NFE4_00Facade>();
		
		NFE4_00Facade facade = null;		
		TIPO_AMBIENTE amb = null;
		NFE4_00AmbienteConfig ambienteConfig = null;
		UF[] ufs = UF.values();
		// Each state is tried in both environments; a null config from the factory means no facade
		// and no map entry for that pair.
		for(int i = 0; i < ufs.length; i++)
		{			
			amb = TIPO_AMBIENTE.PRODUCAO;
			ambienteConfig = NFE4_00AmbienteFactory.getAmbiente(ufs[i], amb);
			if(ambienteConfig != null)
			{
				// Production state facades get the shared defaultConfig. The homologation ones
				// below use the two-argument constructor, whose null config makes the constructor
				// build a fresh default instead.
				facade = new NFE4_00Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
			
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambienteConfig = NFE4_00AmbienteFactory.getAmbiente(ufs[i], amb);
			if(ambienteConfig != null)
			{
				facade = new NFE4_00Facade(amb, ambienteConfig);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
		}		
		
		amb = TIPO_AMBIENTE.HOMOLOGACAO;
		facadeAmbiNacionalHom = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbienteNacional(amb));
		// Contingency facades are built with svc TRUE, the flag passed to the superclass
		// constructor.
		facade = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCRS", amb, facade);
		facade = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbiente("SVCAN", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCAN", amb, facade);
		
		amb = TIPO_AMBIENTE.PRODUCAO;
		facadeAmbiNacionalProd = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbienteNacional(amb));
		facade = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCRS", amb, facade);
		facade = new NFE4_00Facade(amb, NFE4_00AmbienteFactory.getAmbiente("SVCAN", amb), defaultConfig, Boolean.TRUE);
		addFacade("SVCAN", amb, facade);
	}
	
	public static NFE4_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) 
	{
		return getFacade(uf.getSigla(), ambiente);
	}
		
	public static NFE4_00Facade getFacade(String id, TIPO_AMBIENTE ambiente) 
	{
		// Returns null when nothing was registered under that id and environment.
		return facades.get(montarChave(id, ambiente));
	}
	
	public static void addFacade(String id, TIPO_AMBIENTE ambiente, NFE4_00Facade facade) 
	{
		// Adding again with the same id and environment replaces the earlier facade.
		facades.put(montarChave(id, ambiente), facade);
	}
	
	public static NFE4_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) 
	{
		// Any other value, null included, ends in IllegalArgumentException; the == comparisons
		// cannot throw on null.
		if(ambiente == TIPO_AMBIENTE.HOMOLOGACAO) 
			return facadeAmbiNacionalHom;
		else if(ambiente == TIPO_AMBIENTE.PRODUCAO) 
			return facadeAmbiNacionalProd;
		else
			throw new IllegalArgumentException("Ambiente nao reconhecido: "+ambiente);
	}
	
	public NFE4_00Facade(TIPO_AMBIENTE amb, NFE4_00AmbienteConfig ambConfig)
	{
		this(amb, ambConfig, null, Boolean.FALSE);
	}
		
	public NFE4_00Facade(TIPO_AMBIENTE amb, NFE4_00AmbienteConfig ambienteConfig, IMEFacadeConfig conf, Boolean svc)
	{
		// conf reaches the communication object as given, even when null; only the facade's own
		// field gets the default substitute.
		this(new NComunicacaoNFE4_00(amb, ambienteConfig, conf), conf, svc);		
	}
	
	public NFE4_00Facade(NComunicacaoNFE4_00 ncom)
	{
		this(ncom, null, Boolean.FALSE);
	}
	
	public NFE4_00Facade(NComunicacaoNFE4_00 ncom, IMEFacadeConfig config, Boolean svc)
	{
		super(svc);
		this.ncomunicacao = ncom;		
		this.meFacadeConfig = (config == null) ? new NFE4_00FacadeDefaultConfig() : config;
	}

	public RetEnviNFeDocument enviarLote(String strLote) 
			throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException 
	{
		return this.ncomunicacao.enviarLote(strLote);
	}

	public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) 
		throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException 
	{
		return this.ncomunicacao.buscarRespostaLote(protReci, uf);
	}
	
	public RetConsReciNFeDocument buscarRespostaLote(long protReci) 
		throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException 
	{
		return this.ncomunicacao.buscarRespostaLote(protReci);
	}

	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) 
		throws FalhaComunicacaoException, RespostaInvalidaException 
	{
		return this.ncomunicacao.consultar(chaveAcesso);
	}
	
	public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador) 
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return this.ncomunicacao.registrarEventoNFe(eEvento, assinador);
	}
	
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) 
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return this.ncomunicacao.registrarEventoNFeXmlPronto(xml);
	}
	
	public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) 
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return this.ncomunicacao.cancelar(cancelamento, assinador);
	}
	
	@Override
	public String distribuicaoDFe(DistDFe distDFe)
		throws FalhaComunicacaoException
	{		
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}
	
	public String distribuicaoDFe(IXmlDistDFe distDFe)
			throws FalhaComunicacaoException
	{		
		return this.ncomunicacao.distribuicaoDFe(distDFe);
	}

	public IXmlRetConsCadContribuinte consultarCadastro(UF uf,	ARGS_CONS_CAD tipoArg, String argumento)
		throws FalhaComunicacaoException, RespostaInvalidaException
	{ 			
		return this.ncomunicacao.consultarCadastro(uf, tipoArg, argumento);
	}
	
	public ProcCancNFeDocument cancelarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		
		return this.ncomunicacao.cancelarXmlPronto(xml);
	}

	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) 
		throws FalhaComunicacaoException, RespostaInvalidaException {
		
		return this.ncomunicacao.inutilizar(einut, assinador);
	}

	public ProcInutNFeDocument inutilizarXmlPronto(String xml) 
			throws FalhaComunicacaoException, RespostaInvalidaException {
		
		return this.ncomunicacao.inutilizarXmlPronto(xml);
	}

	public RetConsStatServDocument consultarStatusServico(UF uf) 
		throws FalhaComunicacaoException, RespostaInvalidaException 
	{
		return this.ncomunicacao.consultarStatusServico(uf);
	}
		
	public void setFacadeConfig(IMEFacadeConfig config)
	{
		// Null falls back to a new default, and the chosen config is pushed to the communication
		// object too, so both hold the same settings. The null check covers a facade built from a
		// null NComunicacaoNFE4_00.
		this.meFacadeConfig = (config == null) ? new NFE4_00FacadeDefaultConfig() : config;
		if (this.ncomunicacao != null)
			this.ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
	}
	
	public static void setDefaultConfig(IMEFacadeConfig config)
	{
		// Within this class defaultConfig is read only during class initialization, so facades
		// already in the registry keep the config they were built with.
		defaultConfig = config;
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.ncomunicacao.getAmbienteConfig();
	}

	@Override
	public NComunicacaoNFE4_00 getNcomunicacao() {
		return this.ncomunicacao;
	}

	@Override
	public NFE4_00Facade getFacadeSVC() {
		
		// A contingency facade is returned as its own contingency.
		if(this.isFacadeSvc()) {
			return this;
		}
			
		// Example: a production facade whose config reports SVCAN as its svc id resolves to the
		// SVCAN production facade registered at initialization; an id with no entry gives null.
		return NFE4_00Facade.getFacade(this.getAmbienteConfig().getSvc(), this.getNcomunicacao().getAmbiente());
	}
}
