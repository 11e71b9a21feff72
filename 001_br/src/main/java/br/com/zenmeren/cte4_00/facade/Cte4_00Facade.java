/*
 * Keeps one class-wide registry of CT-e 4.00 facades, built once during class initialisation: one
 * per state and environment, plus SVCRS and SVCSP contingency facades. Separate
 * national-environment facades are stored in their own fields. Each instance forwards
 * consultation, event and status calls to its NComunicacaoCte4_00. getFacadeSVC links the two
 * sides by looking up the contingency counterpart using the config's svc id and the facade's own
 * environment.
 */
package br.com.zenmeren.cte4_00.facade;

import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteConfig;
import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteFactory;
import br.com.zenmeren.cte4_00.negocio.NComunicacaoCte4_00;
import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

public class Cte4_00Facade  extends AbstractFacade
{

	/**
	 * Keys come from montarChave(id, ambiente), so state siglas and contingency ids share one map,
	 * and a later addFacade with the same key replaces the earlier entry.
	 */
	private static Map<String, Cte4_00Facade> facades;

	private static Cte4_00Facade facadeAmbiNacionalHom;

	private static Cte4_00Facade facadeAmbiNacionalProd;

	/**
	 * The registry is always built with this value: it is initialised before the static block
	 * runs, and calling setDefaultConfig triggers class initialisation first, so a replacement
	 * only reaches facades built later.
	 */
	private static IMEFacadeConfig defaultConfig = new CTEFacadeDefaultConfig();



	static
	{
		synchronized (Cte4_00Facade.class)
		{
			if (facades == null)
				inicializaCteFacades();
		}
	}

	/**
	 * Held as the concrete type so that getNcomunicacao and the forwarding methods need no casts.
	 */
	private final NComunicacaoCte4_00 ncom;

	public Cte4_00Facade(TIPO_AMBIENTE amb, Cte4_00AmbienteConfig cteAmbienteConfig)
	{
		// Passes no facade config and marks the facade as not a contingency one.
		this(amb, cteAmbienteConfig, null, false);
	}

	
	public Cte4_00Facade(TIPO_AMBIENTE amb, Cte4_00AmbienteConfig cteAmbienteConfig, IMEFacadeConfig conf, Boolean svc)
	{
		this(new NComunicacaoCte4_00(amb, cteAmbienteConfig, conf), svc);
	}
	
	public Cte4_00Facade(final NComunicacaoCte4_00 ncom, Boolean svc)
	{
		super(svc, ncom);
		this.ncom = ncom;
	}

	private static void inicializaCteFacades()
	{
		
		facades = new HashMap<String, Cte4_00Facade>(30);

		final UF[] ufs = UF.values();

		TIPO_AMBIENTE amb;
		Cte4_00AmbienteConfig cteAmbienteConfig;
		Cte4_00Facade facade;
		for (int i = 0; i < ufs.length; i++)
		{

			amb = TIPO_AMBIENTE.PRODUCAO;
			cteAmbienteConfig = Cte4_00AmbienteFactory.getAmbiente(ufs[i], amb);
			// A state with no configuration for this environment gets no entry, so getFacade
			// returns null for it.
			if (cteAmbienteConfig != null)
			{
				facade = new Cte4_00Facade(amb, cteAmbienteConfig, defaultConfig, false);


				addFacade(ufs[i].getSigla(), amb, facade);
			}

			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			cteAmbienteConfig = Cte4_00AmbienteFactory.getAmbiente(ufs[i], amb);
			if (cteAmbienteConfig != null)
			{
				facade = new Cte4_00Facade(amb, cteAmbienteConfig, defaultConfig, false);
				addFacade(ufs[i].getSigla(), amb, facade);
			}
		}
		

		{


			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			// National facades use the two-argument constructor, so they get no default config and
			// are kept outside the map.
			facadeAmbiNacionalHom = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbienteNacional(amb));

			// Contingency facades are built with svc set to true.
			facade = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, true);
			addFacade("SVCRS", amb, facade);

			facade = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, true);
			addFacade("SVCSP", amb, facade);
		}

		{


			amb = TIPO_AMBIENTE.PRODUCAO;
			facadeAmbiNacionalProd = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbienteNacional(amb));

			facade = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, true);
			addFacade("SVCRS", amb, facade);

			facade = new Cte4_00Facade(amb, Cte4_00AmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, true);
			addFacade("SVCSP", amb, facade);

		}
	}

	public static Cte4_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente)
	{
		// Any other value, including null, throws IllegalArgumentException.
		if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO)
			return facadeAmbiNacionalHom;
		else if (ambiente == TIPO_AMBIENTE.PRODUCAO)
			return facadeAmbiNacionalProd;
		else
			throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
	}

	public static Cte4_00Facade getFacade(final UF uf, TIPO_AMBIENTE ambiente)
	{
		return getFacade(uf.getSigla(), ambiente);
	}

	public static Cte4_00Facade getFacade(String id, TIPO_AMBIENTE ambiente)
	{
		// Returns null when nothing was registered for that id and environment.
		return facades.get(montarChave(id, ambiente));
	}

	public static void addFacade(String id, TIPO_AMBIENTE ambiente,
			Cte4_00Facade facade)
	{
		facades.put(montarChave(id, ambiente), facade);
	}
	

	public RetConsSitCTeDocument consultar(ChaveAcesso chaveAcesso)
			throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return ncom.consultarCte(chaveAcesso);
	}
	
	public ProcEventoCTeDocument registrarEventoCTe(EEventoDFe eEvento, AssinaturaME assinador) 
		throws FalhaComunicacaoException, RespostaInvalidaException 
	{
		if (eEvento.getTipoEvento() == TIPO_EVENTO_DFE.EPEC_CTE) {
			// For EPEC events the caller's event is changed in place: SAO_PAULO if this facade's
			// sigla is SVCSP, RIO_GRANDE_DO_SUL for any other sigla.
			eEvento.setCodOrgao(getAmbienteConfig().getSigla().equals("SVCSP")?UF.SAO_PAULO:UF.RIO_GRANDE_DO_SUL);
		}
		return ncom.registrarEvento(eEvento, assinador);
	}
	
	public ProcEventoCTeDocument registrarEventoNFeXmlPronto(String xml)
				throws FalhaComunicacaoException, RespostaInvalidaException 
	{
		return ncom.registrarEventoXmlPronto(xml);
	}

	public RetConsStatServCTeDocument consultarStatusServico(UF uf)
			throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return ncom.consultarStatusServico(uf);
	}

	@Override
	public NComunicacaoCte4_00 getNcomunicacao()
	{
		return ncom;
	}

	public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig)
	{
		defaultConfig = meFacadeConfig;
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ncom.getAmbienteConfig();
	}

	@Override
	public Cte4_00Facade getFacadeSVC() {
		if (isFacadeSvc())
			return this;
		else
			return getFacade(getAmbienteConfig().getSvc(), getNcomunicacao().getAmbiente());
	}
}
