/*
 * Provides CT-e 3.00 operations through facade instances, one per state or SVC id and environment,
 * kept in a static registry. Class initialization fills the registry with a production and a
 * homologation facade for each UF that has an environment configuration. It also adds SVCRS and
 * SVCSP facades flagged as SVC, and builds two national-environment facades kept in separate
 * fields. Every instance operation forwards to the NComunicacaoCTE3_00 object fixed at
 * construction; only EPEC event registration changes its input first. getFacadeSVC links a regular
 * facade to its SVC counterpart by looking it up in the same registry.
 */
package br.com.zenmeren.cte3_00.facade;

import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteConfig;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteFactory;
import br.com.zenmeren.cte3_00.negocio.NComunicacaoCTE3_00;
import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte3_00.RetEnviCteDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

/**
 * Each instance wraps one communication object and one facade config; the svc flag is handed to
 * AbstractFacade.
 */
@SuppressWarnings("deprecation")
public class CTE3_00Facade extends AbstractFacade {

    /**
     * Keyed by montarChave(id, ambiente), where id is a UF sigla or an SVC id such as SVCRS;
     * getFacade returns null for any key never added.
     */
    private static Map<String, CTE3_00Facade> facades = null;

    private final NComunicacaoCTE3_00 ncom;
    /**
     * Never null after construction or setCTeFacadeConfig, since both replace null with a new
     * CTEFacadeDefaultConfig.
     */
    private IMEFacadeConfig meFacadeConfig;

    /**
     * Static initializers run in textual order, so this field is assigned before the static block
     * below reads it; placed after that block, it would still be null when the registry facades
     * are built.
     */
    private static IMEFacadeConfig defaultConfig = new CTEFacadeDefaultConfig();

    static {
        // This block runs once, during class initialization, which the JVM serializes, so the
        // registry is filled before any static getter can run.
        if (facades == null) {
            synchronized (CTE3_00Facade.class) {
                if (facades == null) inicializaCteFacades();
            }
        }
    }

    private static void inicializaCteFacades() {
        facades = new HashMap<String, CTE3_00Facade>(30);

        UF[] ufs = UF.values();
        TIPO_AMBIENTE amb = null;
        CTE3_00AmbienteConfig cteAmbienteConfig = null;
        CTE3_00Facade facade = null;
        // For each UF, production is tried before homologation; a UF whose factory lookup returns
        // null gets no entry, so getFacade for it yields null.
        for (int i=0; i<ufs.length; i++) {
            // PROD
            amb = TIPO_AMBIENTE.PRODUCAO;
            cteAmbienteConfig = CTE3_00AmbienteFactory.getAmbiente(ufs[i], amb);
            if (cteAmbienteConfig != null) {
                facade = new CTE3_00Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
                addFacade(ufs[i].getSigla(), amb, facade);
            }

            // HOM
            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            cteAmbienteConfig = CTE3_00AmbienteFactory.getAmbiente(ufs[i], amb);
            if (cteAmbienteConfig != null) {
                facade = new CTE3_00Facade(amb, cteAmbienteConfig, defaultConfig, Boolean.FALSE);
                addFacade(ufs[i].getSigla(), amb, facade);
            }
        }

        // SVC
        amb = TIPO_AMBIENTE.HOMOLOGACAO;
        // National facades use the two-argument constructor, so their communication object
        // receives a null config while the facade field falls back to a new
        // CTEFacadeDefaultConfig; they are never added to the map.
        facadeAmbiNacionalHom = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbienteNacional(amb));
        // SVC facades are registered under the literal ids SVCRS and SVCSP with svc set to TRUE;
        // getFacadeSVC finds them only when the id returned by getSvc() matches one of these.
        facade = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
        addFacade("SVCRS", amb, facade);
        facade = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
        addFacade("SVCSP", amb, facade);

        amb = TIPO_AMBIENTE.PRODUCAO;
        facadeAmbiNacionalProd = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbienteNacional(amb));
        facade = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbiente("SVCRS", amb), defaultConfig, Boolean.TRUE);
        addFacade("SVCRS", amb, facade);
        facade = new CTE3_00Facade(amb, CTE3_00AmbienteFactory.getAmbiente("SVCSP", amb), defaultConfig, Boolean.TRUE);
        addFacade("SVCSP", amb, facade);
    }

    private static CTE3_00Facade facadeAmbiNacionalHom;
    private static CTE3_00Facade facadeAmbiNacionalProd;
    public static CTE3_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
        if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
            return facadeAmbiNacionalHom;
        } else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
            return facadeAmbiNacionalProd;
        }
        // Any other value, including null (both comparisons fail), ends in
        // IllegalArgumentException rather than a null facade.
        throw new IllegalArgumentException("Ambiente nao reconhecido: "+ambiente);
    }

    public static CTE3_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
        // Uses the UF sigla as the registry id, the same key the initializer passed to addFacade.
        return getFacade(uf.getSigla(), ambiente);
    }
    public static CTE3_00Facade getFacade(String id, TIPO_AMBIENTE ambiente) {
        return facades.get(montarChave(id, ambiente));
    }

    public static void addFacade(String id, TIPO_AMBIENTE ambiente, CTE3_00Facade facade) {
        // An existing id and environment pair is overwritten, so the facade built at startup is
        // replaced for every later lookup.
        facades.put(montarChave(id, ambiente), facade);
    }


    public CTE3_00Facade(TIPO_AMBIENTE amb, CTE3_00AmbienteConfig ambConfig) {
        // Chains with a null config and svc FALSE; the null reaches NComunicacaoCTE3_00 unchanged
        // while the facade field gets a default.
        this(amb, ambConfig, null, Boolean.FALSE);
    }

    public CTE3_00Facade(TIPO_AMBIENTE amb, CTE3_00AmbienteConfig cteAmbienteConfig,
            IMEFacadeConfig conf, Boolean svc) {
        // The same config object goes to both the communication object and, unless null, the
        // facade field.
        this(new NComunicacaoCTE3_00(amb, cteAmbienteConfig, conf), conf, svc);
    }

    public CTE3_00Facade(NComunicacaoCTE3_00 ncom) {
        this(ncom, null, Boolean.FALSE);
    }

    public CTE3_00Facade(NComunicacaoCTE3_00 ncom, IMEFacadeConfig meFacadeConfig,
            Boolean svc) {
        super(svc);
        this.ncom = ncom;
        // Only the facade field is defaulted here; the communication object keeps the config it
        // was built with, and setCTeFacadeConfig is the path that updates both.
        this.meFacadeConfig = meFacadeConfig==null ? new CTEFacadeDefaultConfig()
                : meFacadeConfig;
    }

    public RetEnviCteDocument enviarLote(String strLoteCTEs) throws FalhaComunicacaoException,
    FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException,
    RespostaInvalidaException {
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

    public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        return ncom.inutilizar(einut, assinador);
    }

    public ProcInutCTeDocument inutilizarXmlPronto(String xml) throws RespostaInvalidaException, FalhaComunicacaoException {
        return ncom.inutilizarXmlPronto(xml);
    }

    public ProcEventoCTeDocument registrarEventoCTe(EEventoDFe eEvento, AssinaturaME assinador)
    throws FalhaComunicacaoException, RespostaInvalidaException {
        // For EPEC events the caller's event object is modified: codOrgao becomes SAO_PAULO when
        // this facade's config sigla is SVCSP, and RIO_GRANDE_DO_SUL for any other sigla, e.g.
        // SVCRS or a state facade.
        if (eEvento.getTipoEvento() == TIPO_EVENTO_DFE.EPEC_CTE) {
            eEvento.setCodOrgao(getAmbienteConfig().getSigla().equals("SVCSP")?UF.SAO_PAULO:UF.RIO_GRANDE_DO_SUL);
        }
        return ncom.registrarEvento(eEvento, assinador);
    }

    public ProcEventoCTeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        // Ready XML goes straight to the communication layer, so the EPEC adjustment in
        // registrarEventoCTe does not apply here.
        return ncom.registrarEventoXmlPronto(xml);
    }

    public RetConsStatServCteDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        return ncom.consultarStatusServico(uf);
    }

    @Override
    public NComunicacaoCTE3_00 getNcomunicacao() {
        return ncom;
    }

    public void setCTeFacadeConfig(IMEFacadeConfig meFacadeConfig) {
        this.meFacadeConfig = meFacadeConfig==null ? new CTEFacadeDefaultConfig()
                : meFacadeConfig;
        // Pushes the resolved config, never null, to the communication object so both layers use
        // the same config.
        if (ncom != null) ncom.setNComunicacaoCTEConfig(this.meFacadeConfig);
    }

    public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
        // Calling this static method triggers class initialization first, so the registry facades
        // are already built with the earlier default and keep it.
        defaultConfig = meFacadeConfig;
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return ncom.getAmbienteConfig();
    }

    @Override
    public CTE3_00Facade getFacadeSVC() {
        // An SVC facade is its own SVC counterpart.
        if (isFacadeSvc()) return this;
        // Otherwise looks up the id from the environment config's getSvc() for this facade's
        // environment; the result is null when nothing is registered under that pair.
        return getFacade(getAmbienteConfig().getSvc(),
                getNcomunicacao().getAmbiente());
    }

}
