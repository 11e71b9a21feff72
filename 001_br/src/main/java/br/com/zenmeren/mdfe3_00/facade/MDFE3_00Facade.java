/*
 * Keeps a registry of MDF-e 3.00 facades and delegates each operation to one NComunicacaoMDFe3_00
 * instance. When the class initializes, it builds a production and a homologation facade for each
 * UF wherever MDFE3_00AmbienteFactory supplies an environment. These go into a map keyed through
 * montarChave, plus one national-environment facade per environment type. Instance methods forward
 * directly to the communication object and return its raw XmlBeans documents. The configuration is
 * held on the facade and, through setFacadeConfig, on the communication object.
 */
package br.com.zenmeren.mdfe3_00.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.IFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteConfig;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteFactory;
import br.com.zenmeren.mdfe3_00.negocio.NComunicacaoMDFe3_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetEnviMDFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Facade de MDF-e 3.00, existindo uma instancia para cada {@link UF} e tipo de ambiente.
 * 
 *
 */
public class MDFE3_00Facade extends AbstractFacade{

    /**
     * Filled at class initialization and later through addFacade. Lookups return null for any id
     * and environment pair that has no entry.
     */
    private static Map<String, MDFE3_00Facade> facades;
    private static MDFE3_00Facade facadeAmbiNacionalHom;
    private static MDFE3_00Facade facadeAmbiNacionalProd;    
    /**
     * This initializer must stay above the static block. Static initializers run in textual order,
     * so moving it below would build every registered facade while defaultConfig is still null.
     */
    private static IMEFacadeConfig defaultConfig = new MDFE3_00FacadeDefaultConfig();
        
    static {
        // The JVM runs this block once while initializing the class, so the registry is built
        // before any static method of the class can read it.
        if( facades == null ){            
            synchronized (MDFE3_00Facade.class)  {
                if( facades == null ){
                    inicializaFacades();
                }
            }
        }
    }
    
    private static void inicializaFacades() {
        // The initial capacity is 30, but HashMap grows as entries are added, so the number of UFs
        // is not limited by it.
        facades = new HashMap<String, MDFE3_00Facade>(30);

        UF[] ufs = UF.values();
        TIPO_AMBIENTE amb = null;
        MDFE3_00AmbienteConfig ambienteConfig  = null;
        MDFE3_00Facade facade = null;
        
        // For each UF, the production and homologation environments are looked up separately. A
        // null config from the factory skips only that pair, so a UF may end up with one, both or
        // neither facade.
        for (int i = 0; i < ufs.length; i++) {
            amb = TIPO_AMBIENTE.PRODUCAO;
            ambienteConfig  = MDFE3_00AmbienteFactory.getAmbiente( ufs[i], amb );
            if( ambienteConfig != null ){
                facade = new MDFE3_00Facade( amb, ambienteConfig, defaultConfig );
                addFacade(ufs[i].getSigla(), amb, facade );
            }
            
            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            ambienteConfig  = MDFE3_00AmbienteFactory.getAmbiente( ufs[i], amb );
            if( ambienteConfig != null ){
                facade = new MDFE3_00Facade( amb, ambienteConfig, defaultConfig );
                addFacade(ufs[i].getSigla(), amb, facade );
            }            
        }

        
        // HOMOLOGACAO AMBIENTE NACIONAL
        amb = TIPO_AMBIENTE.HOMOLOGACAO;        
        // The national facades live in their own fields rather than in the map, so getFacade never
        // returns them.
        facadeAmbiNacionalHom = new MDFE3_00Facade( amb, MDFE3_00AmbienteFactory.getAmbienteNacional( amb ), defaultConfig );
        
        // PRODUCAO AMBIENTE NACIONAL
        amb = TIPO_AMBIENTE.PRODUCAO;        
        facadeAmbiNacionalProd = new MDFE3_00Facade( amb, MDFE3_00AmbienteFactory.getAmbienteNacional( amb ), defaultConfig );                        
        
    }

    /**
     * A null uf throws NullPointerException at getSigla. Otherwise the lookup is the same as
     * passing the UF's sigla as id.
     */
    public static MDFE3_00Facade getFacade( UF uf, TIPO_AMBIENTE ambiente ){
        return getFacade( uf.getSigla(), ambiente );
    }

    public static MDFE3_00Facade getFacade( String id, TIPO_AMBIENTE ambiente ){
        return facades.get(montarChave(id, ambiente));
    }                                                        

    /**
     * A second call with the same id and environment replaces the earlier facade, because the key
     * built from those two values is the only identity used.
     */
    public static void addFacade( String id, TIPO_AMBIENTE ambiente, MDFE3_00Facade facade ){
        facades.put(montarChave(id, ambiente), facade);
    }

    /**
     * Any value other than the two handled types, including null, ends in
     * IllegalArgumentException.
     */
    public static MDFE3_00Facade getFacadeAmbienteNacional( TIPO_AMBIENTE ambiente ){
        if( ambiente == TIPO_AMBIENTE.HOMOLOGACAO )
            return facadeAmbiNacionalHom; 
        else if( ambiente == TIPO_AMBIENTE.PRODUCAO )
            return facadeAmbiNacionalProd;
        else 
            throw new IllegalArgumentException( "Ambiente nao reconhecido: " + ambiente );
    }
    

    /**
     * ncomunicacao stays fixed for the facade's life. meFacadeConfig can be replaced and falls
     * back to defaultConfig whenever null is given.
     */
    private final NComunicacaoMDFe3_00 ncomunicacao;
    private IMEFacadeConfig meFacadeConfig;
    
    public MDFE3_00Facade( TIPO_AMBIENTE amb, IAmbienteConfig ambConfig ) {
        this( amb, ambConfig, null );
    }
    
    /**
     * conf goes unchanged to NComunicacaoMDFe3_00, so a null conf reaches the communication object
     * as null. This facade's own field falls back to defaultConfig in the constructor it chains
     * to.
     */
    public MDFE3_00Facade( TIPO_AMBIENTE amb, IAmbienteConfig ambienteConfig, IMEFacadeConfig conf ) {
        this( new NComunicacaoMDFe3_00( amb, ambienteConfig, conf ), conf );
    }    
        
    public MDFE3_00Facade( NComunicacaoMDFe3_00 ncom ) {
        this( ncom, null );
    }
    
    /**
     * The same communication object is passed to AbstractFacade and kept in ncomunicacao, so both
     * see one instance.
     */
    public MDFE3_00Facade( NComunicacaoMDFe3_00 ncom, IMEFacadeConfig meFacadeConfig ) {
        super( Boolean.FALSE, ncom );
        this.ncomunicacao = ncom;
        this.meFacadeConfig = meFacadeConfig == null ? defaultConfig : meFacadeConfig;
    }

    /**
     * This method and each operation below forward their arguments unchanged and return the
     * communication object's result, or its exception, as is. No facade state is read or changed.
     */
    public RetEnviMDFeDocument enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        return ncomunicacao.enviarLote(strLote);
    }

    public RetConsReciMDFeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci);
    }

    public RetConsReciMDFeDocument buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci, uf);
    }
    
    public RetConsSitMDFeDocument consultar( ChaveAcesso chaveAcesso ) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultar(chaveAcesso);
    }

    public String consultarNaoEncerradas( ConsMDFeNaoEnc consMDFeNaoEnc) throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncomunicacao.consultarNaoEncerradas(consMDFeNaoEnc);
	}

    public ProcEventoMDFeDocument registrarEvento( EEventoDFe eEvento, AssinaturaME assinador ) throws FalhaComunicacaoException, RespostaInvalidaException {
    	return ncomunicacao.registrarEvento( eEvento, assinador);
    }

    public ProcEventoMDFeDocument registrarEventoXmlPronto( String xml ) throws FalhaComunicacaoException, RespostaInvalidaException {
    	return ncomunicacao.registrarEventoXmlPronto( xml );
    }
    
    public RetConsStatServMDFeDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultarStatusServico(uf);
    }
            
    public String distribuicaoDFe( IXmlDistDFe distDFe ) throws FalhaComunicacaoException {
        return ncomunicacao.distribuicaoDFe(distDFe);
    }
    
    /**
     * Updates both this facade and its communication object, so afterwards both use the same
     * config. Passing null applies whichever defaultConfig is current at the moment of the call.
     */
    public void setFacadeConfig( IMEFacadeConfig meFacadeConfig ) {
        this.meFacadeConfig = meFacadeConfig == null ? defaultConfig : meFacadeConfig;
        if( this.ncomunicacao != null ) {        	
            ncomunicacao.setComunicacaoConfig( this.meFacadeConfig );
        }
    }
    
    /**
     * Only facades constructed afterwards, and later setFacadeConfig calls passing null, see the
     * new value. Facades already in the registry keep the config they were built with.
     */
    public static void setDefaultConfig( IMEFacadeConfig meFacadeConfig ) {
        MDFE3_00Facade.defaultConfig = meFacadeConfig;
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return this.ncomunicacao.getAmbienteConfig();
    }

    @Override
    public NComunicacao getNcomunicacao() {
        return ncomunicacao;
    }
    
    /**
     * SVC is not offered for MDF-e, so every call throws NotImplementedException.
     */
    @Override
    public IFacade getFacadeSVC() {
        throw new NotImplementedException("SVC não implemntado para MDF-e");
    }
    
}
