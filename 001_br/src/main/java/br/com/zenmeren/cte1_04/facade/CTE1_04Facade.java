/*
 * Provides the deprecated CT-e 1.04 entry point; each facade wraps one NComunicacaoCTE1_04 and
 * forwards every web-service operation to it unchanged. A static registry is filled when the class
 * is initialised. It holds a production and a homologation facade for each UF for which
 * CTeAmbienteFactory returns a config, plus SVCRS and SVCSP contingency facades for both
 * environments. Callers look facades up by UF or id plus environment, and getFacadeSVC uses the
 * same registry to switch to the contingency service named by the ambiente config.
 */
package br.com.zenmeren.cte1_04.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteFactory;
import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte1_04.negocio.NComunicacaoCTE1_04;
import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.ProcInutCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte1_04.RetEnviCteDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

@Deprecated
public class CTE1_04Facade extends AbstractFacade
{
    /**
     * Registry shared by all callers, keyed by montarChave(id, ambiente). It is built by
     * inicializaCteFacades and afterwards changed only through addFacade.
     */
    private static Map<String,AbstractFacade> facades;
    private final NComunicacaoCTE1_04 ncom;
    private IMEFacadeConfig meFacadeConfig;
    /**
     * Handed to every facade built in inicializaCteFacades. Facades made through the public
     * constructors with a null config get a fresh CTEFacadeDefaultConfig instead.
     */
    private static IMEFacadeConfig defaultConfig = new CTEFacadeDefaultConfig();
    
    /**
     * Runs during class initialisation, so the registry exists before any static method of this
     * class can be used.
     */
    static
    {
        if (facades == null)
        {
            synchronized (CTE1_04Facade.class)
            {
                if (facades == null)
                {
                    inicializaCteFacades();
                }
            }
        }
    }
    
    private static void inicializaCteFacades()
    {
        // The capacity is only an initial size; the map grows if more entries are added.
        facades = new HashMap<String, AbstractFacade>(30);
        
        TIPO_AMBIENTE amb = null;
        IAmbienteConfig cteAmbienteConfig = null;
        CTE1_04Facade facade = null;
        
        // Each UF gets up to two facades, one per environment. If the factory returns null for an
        // environment, that UF gets no entry for it, and getFacade later returns null for that
        // pair.
        UF[] ufs = UF.values();
        for (int i = 0; i < ufs.length; i++)
        {
            amb = TIPO_AMBIENTE.PRODUCAO;
            cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i], amb);
            
            if (cteAmbienteConfig != null)
            {
                facade = new CTE1_04Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
                CTE1_04Facade.addFacade(ufs[i].getSigla(), amb, facade);
            }
            
            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i], amb);
            if (cteAmbienteConfig != null)
            {
                facade = new CTE1_04Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
                CTE1_04Facade.addFacade(ufs[i].getSigla(), amb, facade);
            }
        }
        
        
        // The contingency entries are built with svc true, which reaches AbstractFacade through
        // super(svc). They are keyed by the ids SVCRS and SVCSP rather than by a UF sigla.
        amb = TIPO_AMBIENTE.HOMOLOGACAO;
        facade = new CTE1_04Facade(amb, CTeAmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
        CTE1_04Facade.addFacade("SVCRS", amb, facade);
        
        facade = new CTE1_04Facade(amb, CTeAmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
        CTE1_04Facade.addFacade("SVCSP", amb, facade);
        
        
        amb = TIPO_AMBIENTE.PRODUCAO;
        facade = new CTE1_04Facade(amb, CTeAmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
        CTE1_04Facade.addFacade("SVCRS", amb, facade);
        
        facade = new CTE1_04Facade(amb, CTeAmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
        CTE1_04Facade.addFacade("SVCSP", amb, facade);
    }
    
    /**
     * Uses the UF sigla as id, so it finds the same entries that inicializaCteFacades stored by
     * sigla.
     */
    public static CTE1_04Facade getFacade(UF uf, TIPO_AMBIENTE ambiente)
    {
        return getFacade(uf.getSigla(), ambiente);
    }
    
    /**
     * Utilizado para adicionar fachadas de ambientes particuraes determinados pelo usuario.
     * Utilizar apenas se souber o que esta fazendo. 
     */
    public static void addFacade(String id, TIPO_AMBIENTE ambiente, AbstractFacade facade)
    {
        // An existing entry with the same key is replaced, so this can override a preloaded UF or
        // SVC facade.
        facades.put(montarChave(id, ambiente), facade);
    }
    
    public static CTE1_04Facade getFacade(String id, TIPO_AMBIENTE ambiente)
    {
        // Returns null when nothing is registered for the key. If addFacade stored some other
        // AbstractFacade subclass under the key, this cast throws ClassCastException.
        return (CTE1_04Facade) facades.get(montarChave(id, ambiente));
    }
    
    @Override
    public CTE1_04Facade getFacadeSVC()
    {
        // Looks up the registry with the SVC id from the ambiente config and the environment of
        // ncom. For example, if getSvc returns SVCRS and ncom is in PRODUCAO, the result is the
        // SVCRS production facade registered at the end of inicializaCteFacades. An id that is not
        // registered gives null.
        return getFacade(getAmbienteConfig().getSvc(), getNcomunicacao().getAmbiente());
    }
    
    public CTE1_04Facade(TIPO_AMBIENTE amb, IAmbienteConfig ambConfig)
    {
        // Passes no config and svc false, so the stored config becomes a new
        // CTEFacadeDefaultConfig.
        this(amb, ambConfig, null, Boolean.FALSE);
    }
    
    public CTE1_04Facade(TIPO_AMBIENTE amb, IAmbienteConfig cteAmbienteConfig, IMEFacadeConfig conf, Boolean svc)
    {
        // ncom receives conf exactly as given, including null, while the chained constructor
        // substitutes a default for null in the facade's own field.
        this(new NComunicacaoCTE1_04(amb, cteAmbienteConfig, conf), conf, svc);
    }
    
    public CTE1_04Facade(NComunicacaoCTE1_04 ncom)
    {
        this(ncom, null, Boolean.FALSE);
    }
    
    public CTE1_04Facade(NComunicacaoCTE1_04 ncom, IMEFacadeConfig meFacadeConfig, Boolean svc)
    {
        super(svc);
        this.ncom = ncom;
        this.meFacadeConfig = (meFacadeConfig) == null ? new CTEFacadeDefaultConfig() : meFacadeConfig;
    }
    
    public RetEnviCteDocument enviarLote(String strLoteCTEs) throws FalhaComunicacaoException, FalhaTransmissaoException,
        LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException
    {
        return ncom.enviarLote(strLoteCTEs);
    }
    
    public RetConsReciCTeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException,
        RespostaInvalidaException, TimeoutProcessamentoLoteException
    {
        return ncom.buscarRespostaLote(protReci);
    }
    
    public RetConsReciCTeDocument buscarRespostaLote(long protReci, UF uf)
		throws LoteRejeitadoException, FalhaComunicacaoException,
		RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
    	return ncom.buscarRespostaLote(protReci, uf);
	}

    public RetConsSitCTeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return ncom.consultarCTe(chaveAcesso);
    }
    
    public ProcCancCTeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return ncom.cancelar(cancelamento, assinador);
    }
    
    public ProcCancCTeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return ncom.cancelarXmlPronto(xml);
    }
    
    public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return ncom.inutilizar(einut, assinador);
    }
    
    public ProcInutCTeDocument inutilizarXmlPronto(String xml) throws RespostaInvalidaException, FalhaComunicacaoException
    {
    	return ncom.inutilizarXmlPronto(xml);
    }
    
    public RetConsStatServCteDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return ncom.consultarStatusServico(uf);
    }
    
    @Override
    public NComunicacaoCTE1_04 getNcomunicacao()
    {
        return ncom;
    }

    public void setCTeFacadeConfig(IMEFacadeConfig meFacadeConfig)
    {
        // Null again means a fresh CTEFacadeDefaultConfig. The chosen config is also pushed into
        // ncom so the two agree. ncom is null only if a null NComunicacaoCTE1_04 was given to the
        // constructor.
        this.meFacadeConfig = (meFacadeConfig == null) ? new CTEFacadeDefaultConfig() : meFacadeConfig;
        if (ncom != null)
        {
            ncom.setNComunicacaoCTEConfig(this.meFacadeConfig);
        }
    }
    /**
     * Modifica as propriedades de configuracao default. Deve ser chamado antes
     * de inicializar alguma fachada ou instanciando o objeto CTEFacadeDefaultConfig.
     */
    public static void setDefaultCTEFacadeConfig(IMEFacadeConfig meFacadeConfig)
    {
        // defaultConfig is read only inside inicializaCteFacades; facades already in the registry
        // keep the config object they were built with.
        defaultConfig = meFacadeConfig;
    }

    @Override
    public IAmbienteConfig getAmbienteConfig()
    {
        // Read from ncom rather than stored here, so facade and communication object report the
        // same ambiente config.
        return ncom.getAmbienteConfig();
    }

}
