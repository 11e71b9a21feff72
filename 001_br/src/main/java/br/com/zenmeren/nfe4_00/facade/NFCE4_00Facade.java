/*
 * Keeps a static registry of NFC-e 4.00 facades, one per UF and environment for which
 * NFCE4_00AmbienteFactory supplies a configuration. It also holds one national-environment facade
 * each for homologation and production. The registry is filled once during class initialization
 * and looked up by UF sigla and environment through montarChave. Each facade owns an
 * NComunicacaoNFE4_00 and forwards its service calls (batch send, receipt query, status, events,
 * cancellation, inutilization) to it unchanged. Its IMEFacadeConfig field is never left null: the
 * constructor and setFacadeConfig replace null with a new NFE4_00FacadeDefaultConfig, and
 * setFacadeConfig also pushes the result down to the communication object.
 */
package br.com.zenmeren.nfe4_00.facade;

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
import br.com.zenmeren.nfe4_00.client.ambiente.NFCE4_00AmbienteFactory;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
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

import org.apache.commons.lang3.NotImplementedException;

public class NFCE4_00Facade extends AbstractFacade {

    /**
     * Keyed by montarChave(UF sigla, environment); a pair with no configuration has no entry here.
     */
    private static Map<String, NFCE4_00Facade> facades;
    /**
     * National-environment facades are returned by getFacadeAmbienteNacional and are not stored in
     * the map.
     */
    private static NFCE4_00Facade facadeAmbiNacionalHom;
    private static NFCE4_00Facade facadeAmbiNacionalProd;
    
    // Precisa ser inicializado antes do bloco estatico que monta as facades
    private static IMEFacadeConfig defaultConfig = new NFE4_00FacadeDefaultConfig();

    static {
        // Static initializers run once per class load, so the registry and the national facades
        // exist before any static method of this class can be called.
        if (facades == null) {
            synchronized (NFCE4_00Facade.class) {
                if (facades == null) {
                    inicializaFacades();
                }
            }
        }
    }

    /**
     * Tries production and homologation for each UF in UF.values(), skipping any pair for which
     * the factory returns null.
     */
    private static void inicializaFacades() {
        facades = new HashMap<String, NFCE4_00Facade>(30);
        UF[] ufs = UF.values();
        TIPO_AMBIENTE amb = null;
        NFE4_00AmbienteConfig ambienteConfig = null;
        NFCE4_00Facade facade = null;

        for (int i = 0; i < ufs.length; i++) {

            amb = TIPO_AMBIENTE.PRODUCAO;
            ambienteConfig = NFCE4_00AmbienteFactory.getAmbiente(ufs[i], amb);
            if (ambienteConfig != null) {
                // Registry facades take defaultConfig as it stands during class initialization,
                // with svc set to false.
                facade = new NFCE4_00Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
                addFacade(ufs[i].getSigla(), amb, facade);
            }

            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            ambienteConfig = NFCE4_00AmbienteFactory.getAmbiente(ufs[i], amb);
            if (ambienteConfig != null) {
                facade = new NFCE4_00Facade(amb, ambienteConfig, defaultConfig, Boolean.FALSE);
                addFacade(ufs[i].getSigla(), amb, facade);
            }
        }

        amb = TIPO_AMBIENTE.HOMOLOGACAO;
        // National facades use the two-argument constructor, so their config is null: the facade
        // field falls back to a new default, while NComunicacaoNFE4_00 receives the null as given.
        facadeAmbiNacionalHom = new NFCE4_00Facade(amb, NFCE4_00AmbienteFactory.getAmbienteNacional(amb));

        amb = TIPO_AMBIENTE.PRODUCAO;
        facadeAmbiNacionalProd = new NFCE4_00Facade(amb, NFCE4_00AmbienteFactory.getAmbienteNacional(amb));
    }

    /**
     * A null uf throws NullPointerException at getSigla.
     */
    public static NFCE4_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
        return getFacade(uf.getSigla(), ambiente);
    }

    /**
     * Returns null when the key was never registered, e.g. for a UF with no production
     * configuration asked for PRODUCAO.
     */
    public static NFCE4_00Facade getFacade(String id, TIPO_AMBIENTE ambiente) {
        return facades.get(montarChave(id, ambiente));
    }

    /**
     * Public, so callers can add entries under a UF sigla or any other id; HashMap.put overwrites
     * an existing facade stored under the same key.
     */
    public static void addFacade(String id, TIPO_AMBIENTE ambiente, NFCE4_00Facade facade) {
        facades.put(montarChave(id, ambiente), facade);
    }

    /**
     * Any other value, including null, throws IllegalArgumentException.
     */
    public static NFCE4_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
        if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
            return facadeAmbiNacionalHom;
            
        } else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
            return facadeAmbiNacionalProd;
            
        } else {
            throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
        }
    }

    /**
     * Final and fixed at construction; every service method and getAmbienteConfig read it.
     */
    private final NComunicacaoNFE4_00 ncomunicacao;
    /**
     * Replaceable through setFacadeConfig; neither the constructor nor the setter ever stores
     * null.
     */
    private IMEFacadeConfig meFacadeConfig;

    public NFCE4_00Facade(TIPO_AMBIENTE amb, NFE4_00AmbienteConfig ambConfig) {
        this(amb, ambConfig, null, Boolean.FALSE);
    }

    /**
     * The same config object goes both to the new NComunicacaoNFE4_00 and to this facade.
     */
    public NFCE4_00Facade(TIPO_AMBIENTE amb, NFE4_00AmbienteConfig ambienteConfig, IMEFacadeConfig conf, Boolean svc) {
        this(new NComunicacaoNFE4_00(amb, ambienteConfig, conf), conf, svc);
    }

    public NFCE4_00Facade(NComunicacaoNFE4_00 ncom) {
        this(ncom, null, Boolean.FALSE);
    }

    /**
     * svc goes to AbstractFacade; the null-to-default substitution applies only to this facade's
     * field, not to ncom.
     */
    public NFCE4_00Facade(NComunicacaoNFE4_00 ncom, IMEFacadeConfig meFacadeConfig, Boolean svc) {
        super(svc);
        this.ncomunicacao = ncom;
        this.meFacadeConfig = meFacadeConfig == null ? new NFE4_00FacadeDefaultConfig() : meFacadeConfig;
    }
    
    /**
     * This and the following service methods forward to ncomunicacao with their arguments
     * unchanged and let its checked exceptions propagate.
     */
    public RetEnviNFeDocument enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        return ncomunicacao.enviarLote(strLote);
    }
    
    public RetConsReciNFeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci);
    }
    
    /**
     * Same receipt query as above, with a UF passed through to the communication layer.
     */
    public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci, uf);
    }
    
    public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultar(chaveAcesso);
    }
    
    public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.registrarEventoNFe(eEvento, assinador);
    }
   
    public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.registrarEventoNFeXmlPronto(xml);
    }
    
    public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.cancelar(cancelamento, assinador);
    }
    
    public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.cancelarXmlPronto(xml);
    }
    
    public ProcInutNFeDocument inutilizar(Inut entidadeInut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.inutilizar(entidadeInut, assinador);
    }
    
    public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.inutilizarXmlPronto(xml);
    }
    
    public RetConsStatServDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultarStatusServico(uf);
    }
    
    /**
     * Passing the config down keeps ncomunicacao in step with the facade; the null check covers a
     * facade built with a null communication object.
     */
    public void setFacadeConfig(IMEFacadeConfig meFacadeConfig) {
        this.meFacadeConfig = meFacadeConfig == null ? new NFE4_00FacadeDefaultConfig() : meFacadeConfig;
        
        if (this.ncomunicacao != null) {
            this.ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
        }
    }
    
    /**
     * Only inicializaFacades reads defaultConfig, so facades already in the registry keep the
     * config they were constructed with.
     */
    public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
        defaultConfig = meFacadeConfig;
    }
    
    /**
     * The environment config is held by the communication object, not by the facade.
     */
    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return ncomunicacao.getAmbienteConfig();
    }

    /**
     * Every call throws the unchecked NotImplementedException, so there is no contingency facade
     * for this NFC-e version.
     */
    @Override
    public NFCE4_00Facade getFacadeSVC() {
        throw new NotImplementedException("SVC não implementado para esta versão do NFC-e");
    }

    /**
     * Exposes the owned communication object, so changes made through it affect this facade as
     * well.
     */
    @Override
    public NComunicacao getNcomunicacao() {
        return ncomunicacao;
    }
}
