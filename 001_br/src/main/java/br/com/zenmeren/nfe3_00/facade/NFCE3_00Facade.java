package br.com.zenmeren.nfe3_00.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.nfe3.client.ambiente.NFCE3AmbienteFactory;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig;
import br.com.zenmeren.nfe3_00.negocio.NComunicacaoNFE3_00;
import br.com.zenmeren.nfe3_00.negocio.NFE3_00FacadeDefaultConfig;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_00.RetEnviNFeDocument;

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
 * Ponto de entrada para a NFC-e versão 3.00.
 *
 * <p>Mantém uma instância por UF+ambiente, em memória, e oferece acesso a essas instâncias
 * através de métodos estáticos. Vide {@link #getFacade(UF, TIPO_AMBIENTE)}.</p>
 * Os serviços do ambiente nacional são localizados através de métodos estáticos. Para obtê-los
 * chame {@link #getFacadeAmbienteNacional(TIPO_AMBIENTE)} com o ambiente desejado ({@link TIPO_AMBIENTE#HOMOLOGACAO}
 * ou {@link TIPO_AMBIENTE#PRODUCAO}).
 *
 * @see NComunicacaoNFE3_00
 */
@Deprecated
public class NFCE3_00Facade extends AbstractFacade {
    /** Instâncias abastecidas por ambiente */
    private static Map<String, NFCE3_00Facade> facades;
    /** Instâncias de ambiente nacional */
    private static NFCE3_00Facade facadeAmbiNacionalHom, facadeAmbiNacionalProd;
    /** A NComunicacao usada para transmitir para a SEFAZ */
    private final NComunicacaoNFE3_00 ncomunicacao;
    /** Configurações gerais do(s) facades */
    private IMEFacadeConfig meFacadeConfig;
    /** Config padrão de facades para utilização quando não definida */
    private static IMEFacadeConfig defaultConfig = new NFE3_00FacadeDefaultConfig();

    static {
        // The static block runs once under class-loading locks, so this null check and lock never
        // see another thread; they only guard against facades already being set.
        if (facades == null) {
            synchronized (NFCE3_00Facade.class) {
                if (facades == null) {
                    inicializaFacades();
                }
            }
        }
    }

    /**
     * Builds one facade per UF and environment that the factory knows, plus the two
     * national-environment facades. A UF without a configured environment simply has no map entry.
     */
    private static void inicializaFacades() {
        // Popula o mapa de facades com os servicos de cada UF
        facades = new HashMap<String, NFCE3_00Facade>(30);
        // With roughly 27 UFs and two environments each, up to about 54 entries go into a map
        // sized 30; it grows on demand, so the size is only a hint.
        final UF[] ufs = UF.values();

        TIPO_AMBIENTE amb = null;
        NFE3AmbienteConfig ambienteConfig = null;
        NFCE3_00Facade facade = null;

        for (int i = 0; i < ufs.length; i++) {
            // produção
            amb = TIPO_AMBIENTE.PRODUCAO;
            ambienteConfig = NFCE3AmbienteFactory.getAmbiente(ufs[i], amb);
            if (ambienteConfig != null) {
                // Only production facades receive defaultConfig here; homologation facades pass
                // null and so each get a fresh NFE3_00FacadeDefaultConfig from the constructor.
                facade = new NFCE3_00Facade(amb, ambienteConfig, defaultConfig);
                // The key pairs the UF sigla with the environment; getFacade must build it the
                // same way or lookups return null.
                facades.put(montarChave(ufs[i].getSigla(), amb), facade);
            }
            // homologação
            amb = TIPO_AMBIENTE.HOMOLOGACAO;
            ambienteConfig = NFCE3AmbienteFactory.getAmbiente(ufs[i], TIPO_AMBIENTE.HOMOLOGACAO);
            if (ambienteConfig != null) {
                facade = new NFCE3_00Facade(amb, ambienteConfig);
                facades.put(montarChave(ufs[i].getSigla(), TIPO_AMBIENTE.HOMOLOGACAO), facade);
            }
        }

        // Facades do ambiente nacional
        amb = TIPO_AMBIENTE.HOMOLOGACAO;
        // The national facades are built whatever the factory returns, so a null environment
        // config is passed straight into the communication object.
        facadeAmbiNacionalHom = new NFCE3_00Facade(amb, NFCE3AmbienteFactory.getAmbienteNacional(amb));
        amb = TIPO_AMBIENTE.PRODUCAO;
        facadeAmbiNacionalProd = new NFCE3_00Facade(amb, NFCE3AmbienteFactory.getAmbienteNacional(amb));
    }

    /**
     * Recupera o facade abastecido para a UF e AMBIENTE informados.
     *
     * @param uf
     *            O UF para recuperação de instância de facade MUST NOT be null
     * @param ambiente
     *            O ambiente para recuperação de instância de facade
     * @return O facade recuperado, ou null se não houver serviço para a UF/ambiente.
     */
    public static NFCE3_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
        // Returns null when the UF/environment pair was skipped during initialisation; a null uf
        // throws NullPointerException on getSigla.
        return facades.get(montarChave(uf.getSigla(), ambiente));
    }

    /**
     * Recupera o facade para o ambiente nacional.
     *
     * @param ambiente
     *            Tipo do ambiente requisitado (produção ou homologação)
     * @return facade para o ambiente nacional no ambiente requisitado.
     * @throws IllegalArgumentException
     *             Lançada se o ambiente informado não existir.
     */
    public static NFCE3_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
        // Any environment other than these two, including null, falls through to the
        // IllegalArgumentException.
        if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO)
            return facadeAmbiNacionalHom;
        if (ambiente == TIPO_AMBIENTE.PRODUCAO)
            return facadeAmbiNacionalProd;
        throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
    }

    /**
     * Passing a null config makes the communication object receive null while the facade itself
     * falls back to a new default config.
     */
    public NFCE3_00Facade(TIPO_AMBIENTE amb, NFE3AmbienteConfig ambConfig) {
        this(amb, ambConfig, null);
    }

    public NFCE3_00Facade(TIPO_AMBIENTE amb, NFE3AmbienteConfig ambienteConfig, IMEFacadeConfig conf) {
        // The same conf goes to both the communication object and the facade; only the facade
        // replaces null with a default.
        this(new NComunicacaoNFE3_00(amb, ambienteConfig, conf), conf);
    }

    /**
     * Construtor que abastece o facade com a NComunicacao informada e a configuração padrão.
     *
     * @param ncom
     *            NComunicacao usada para a transmissão
     */
    public NFCE3_00Facade(NComunicacaoNFE3_00 ncom) {
        this(ncom, null);
    }

    /**
     * Construtor responsável por abastecer um facade com uma fachada de consulta (NComunicacao) específica.
     */
    public NFCE3_00Facade(NComunicacaoNFE3_00 ncom, IMEFacadeConfig meFacadeConfig) {
        // The flag passed to AbstractFacade is fixed to false for every NFC-e 3.00 facade.
        super(Boolean.FALSE);
        this.ncomunicacao = ncom;
        // Each null config gets its own new default instance, not the shared static defaultConfig.
        this.meFacadeConfig = (meFacadeConfig == null) ? new NFE3_00FacadeDefaultConfig() : meFacadeConfig;
    }

    /**
     * Envia um lote para autorização de uso
     *
     * @param strLote
     * @return
     * @throws oobj.nfe.negocio.envionfe.FalhaComunicacaoException
     * @throws oobj.nfe.negocio.envionfe.FalhaTransmissaoException
     * @throws oobj.nfe.negocio.envionfe.LoteRejeitadoException
     * @throws oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException
     */
    public RetEnviNFeDocument enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
            LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        // Every service method below delegates directly to the communication object, so its
        // exceptions reach the caller unchanged.
        return ncomunicacao.enviarLote(strLote);
    }

    /**
     * Consulta uma NF já enviada
     *
     * @param protReci
     * @return
     * @throws LoteRejeitadoException
     * @throws FalhaComunicacaoException
     * @throws oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException
     */
    public RetConsReciNFeDocument buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci);
    }

    /**
     * Consulta uma NF já enviada
     *
     * @param protReci
     * @param uf
     * @return
     * @throws LoteRejeitadoException
     * @throws FalhaComunicacaoException
     * @throws oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException
     */
    public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return ncomunicacao.buscarRespostaLote(protReci, uf);
    }

    /**
     * Realiza a consulta de uma chave de acesso na SEFAZ.
     *
     * @param chaveAcesso
     *            Chave de acesso da NF-e a consultar.
     */
    public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultar(chaveAcesso);
    }

    public ProcEventoNFeDocument registrarEventoNFe(EEventoDFe eEvento, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.registrarEventoNFe(eEvento, assinador);
    }

    public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.registrarEventoNFeXmlPronto(xml);
    }

    public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.cancelar(cancelamento, assinador);
    }

    public ProcCancNFeDocument cancelarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.cancelarXmlPronto(xml);
    }

    public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.inutilizar(einut, assinador);
    }

    public ProcInutNFeDocument inutilizarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.inutilizarXmlPronto(xml);
    }

    public RetConsStatServDocument consultarStatusServico(UF uf)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return ncomunicacao.consultarStatusServico(uf);
    }

    /**
     * Seta as configurações gerais do facade e as repassa para a NComunicacao. Se nulo, usa a configuração padrão.
     *
     * @param meFacadeConfig
     */
    public void setFacadeConfig(IMEFacadeConfig meFacadeConfig) {
        // Unlike the constructor, this also pushes the resolved config into the communication
        // object, so both stay aligned after a change.
        this.meFacadeConfig = (meFacadeConfig == null) ? new NFE3_00FacadeDefaultConfig() : meFacadeConfig;
        if (this.ncomunicacao != null)
            ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
    }

    /**
     * Seta as configurações padrão para uso na construção de facades.
     *
     * @param meFacadeConfig
     */
    public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
        // Affects only facades built later; the static map is filled once at class loading, so
        // existing entries keep the config they got then. A null stored here makes later
        // production facades fall back to a new default.
        defaultConfig = meFacadeConfig;
    }

    /**
     * @see br.com.zenmeren.dfe.AbstractFacade#getAmbienteConfig()
     */
    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return this.ncomunicacao.getAmbienteConfig();
    }

    @Override
    public NFCE3_00Facade getFacadeSVC() {
        // SVC contingency is unavailable for this NFC-e version; callers through the adapter also
        // hit this exception.
        throw new NotImplementedException("SVC não implementado para esta versão do NFC-e");
    }

    @Override
    public NComunicacao getNcomunicacao() {
        return ncomunicacao;
    }
}
