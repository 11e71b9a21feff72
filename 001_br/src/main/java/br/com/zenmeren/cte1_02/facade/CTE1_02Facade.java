/*
 * Keeps one cached facade per UF and environment, built when the class loads. For each UF the
 * factory is asked for a production config and a homologation config, and a pair with no config
 * gets no facade. getFacade reads the map with the same montarChave key. Each facade passes every
 * operation to its NComunicacaoCTE1_02 and returns that result unchanged.
 */
package br.com.zenmeren.cte1_02.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteFactory;
import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte1_02.negocio.NComunicacaoCTE1_02;
import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.ProcCancCTeDocument;
import br.inf.portalfiscal.cte.ProcInutCTeDocument;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte.RetEnviCteDocument;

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
 * Facade das operacoes para o CTE 1.02
 */
@Deprecated
public class CTE1_02Facade extends AbstractFacade {

    /**
     * Keyed by montarChave(UF sigla, environment). It is filled once while the class initializes,
     * so a missing key means the factory had no config for that pair.
     */
    private static Map<String, CTE1_02Facade> facades;

    private final NComunicacaoCTE1_02 ncom;

    /**
     * Never null after construction or setCTeFacadeConfig, because a null argument is replaced
     * with a new CTEFacadeDefaultConfig.
     */
    private IMEFacadeConfig meFacadeConfig;
    /**
     * Declared before the static block, so static initializers in textual order have already set
     * it when the block builds the production facades.
     */
    private static IMEFacadeConfig defaultConfig = new CTEFacadeDefaultConfig();

    static {
        inicializaCteFacades();
    }

    /**
     * For each UF there are up to two entries. With 27 UFs that makes 54 at most, so the map grows
     * past its initial capacity of 30 when that many configs exist.
     */
    private static void inicializaCteFacades() {
        facades = new HashMap<String, CTE1_02Facade>(30);

        UF[] ufs = UF.values();
        TIPO_AMBIENTE amb = null;
        CTeAmbienteConfig cteAmbienteConfig = null;
        CTE1_02Facade facade = null;
        for (int i = 0; i < ufs.length; i++) {
            amb = TIPO_AMBIENTE.PRODUCAO;
            cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i], amb);
            if (cteAmbienteConfig != null) {
                // Only production facades receive defaultConfig. Homologation facades get a null
                // config, which the constructor turns into a fresh CTEFacadeDefaultConfig.
                facade = new CTE1_02Facade(amb, cteAmbienteConfig,
                        defaultConfig);
                facades.put(montarChave(ufs[i].getSigla(), amb), facade);
            }

            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            cteAmbienteConfig = CTeAmbienteFactory.getAmbiente(ufs[i],
                    TIPO_AMBIENTE.HOMOLOGACAO);
            if (cteAmbienteConfig != null) {
                facade = new CTE1_02Facade(amb, cteAmbienteConfig);
                facades.put(montarChave(ufs[i].getSigla(),
                        TIPO_AMBIENTE.HOMOLOGACAO), facade);
            }
        }
    }

    /**
     * Double-checked guard in case the map is null. The static block assigns it before any caller
     * can reach getFacade, so in practice the check passes straight through.
     */
    private static void init() {
        if (facades == null) {
            synchronized (CTE1_02Facade.class) {
                if (facades == null) {
                    inicializaCteFacades();
                }
            }
        }
    }

    /**
     * Returns null when the factory gave no config for that UF and environment. A null uf throws
     * NullPointerException at getSigla.
     */
    public static CTE1_02Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
        init();
        return facades.get(montarChave(uf.getSigla(), ambiente));
    }

    @Override
    public CTE1_02Facade getFacadeSVC() {
        // This version has no SVC fallback, so the call always fails rather than returning null.
        throw new NotImplementedException(
                "SVC não implementado para esta versão do CT-e");
    }

    public CTE1_02Facade(TIPO_AMBIENTE amb, CTeAmbienteConfig ambConfig) {
        // NComunicacaoCTE1_02 receives the null config as given. Only this facade's own field
        // falls back to the default.
        this(amb, ambConfig, null);
    }

    public CTE1_02Facade(TIPO_AMBIENTE amb,
            CTeAmbienteConfig cteAmbienteConfig, IMEFacadeConfig conf) {
        this(new NComunicacaoCTE1_02(amb, cteAmbienteConfig, conf), conf);
    }

    public CTE1_02Facade(NComunicacaoCTE1_02 ncom) {
        this(ncom, null);
    }

    public CTE1_02Facade(NComunicacaoCTE1_02 ncom, IMEFacadeConfig meFacadeConfig) {
        // The null check below guarantees meFacadeConfig is never null, even when ncom was built
        // with a null config.
        super(Boolean.FALSE);
        this.ncom = ncom;
        this.meFacadeConfig = meFacadeConfig == null ? new CTEFacadeDefaultConfig()
                : meFacadeConfig;
    }

    /**
     * Envia um lote de CT-e.
     */
    public RetEnviCteDocument enviarLote(String strLoteCTEs)
            throws FalhaComunicacaoException, FalhaTransmissaoException,
            LoteRejeitadoException, ErroNaoCatalogadoException,
            RespostaInvalidaException {
        return ncom.enviarLote(strLoteCTEs);
    }

    /**
     * Busca a resposta do processamento de um lote pelo recibo.
     */
    public RetConsReciCTeDocument buscarRespostaLote(long protReci)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncom.buscarRespostaLote(protReci);
    }

    /**
     * Consulta a situacao do CT-e da {@link ChaveAcesso} informada.
     */
    public RetConsSitCTeDocument consultar(ChaveAcesso chaveAcesso)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncom.consultarCTe(chaveAcesso);
    }

    /**
     * Cancelar CT-e.
     */
    public ProcCancCTeDocument cancelar(ECancelamento cancelamento,
            AssinaturaME assinador) throws FalhaComunicacaoException,
            RespostaInvalidaException {
        return ncom.cancelar(cancelamento, assinador);
    }

    public ProcCancCTeDocument cancelarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // No signer is taken, unlike cancelar, so the XML reaches the communication layer exactly
        // as the caller supplied it.
        return ncom.cancelarXmlPronto(xml);
    }

    /**
     * Inutilizar numeros de CT-e.
     */
    public ProcInutCTeDocument inutilizar(Inut inut, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncom.inutilizar(inut, assinador);
    }

    /**
     * Consultar status do servico
     */
    public RetConsStatServCteDocument consultarStatusServico(UF uf)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The uf argument goes to ncom separately from the UF this facade was cached under.
        return ncom.consultarStatusServico(uf);
    }

    /**
     * Alterar configuracoes de comunicacao.
     */
    public void setCTeFacadeConfig(IMEFacadeConfig conf) {
        this.meFacadeConfig = conf == null ? new CTEFacadeDefaultConfig() : conf;
        // Pushes the effective config down so later calls use it as well. ncom is null only if a
        // caller passed null to one of the NComunicacaoCTE1_02 constructors.
        if (ncom != null) {
            ncom.setNComunicacaoCTEConfig(this.meFacadeConfig);
        }
    }

    /**
     * Altera as configuracoes default de comunicao para criacao dos facades.
     */
    public static void setDefaultCTEFacadeConfig(IMEFacadeConfig conf) {
        // Only inicializaCteFacades reads this value, and it has already run at class load.
        // Facades that are already cached keep the config they were built with. A null value is
        // stored as is.
        defaultConfig = conf;
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return ncom.getAmbienteConfig();
    }

    @Override
    public NComunicacao getNcomunicacao() {
        return ncom;
    }
}
