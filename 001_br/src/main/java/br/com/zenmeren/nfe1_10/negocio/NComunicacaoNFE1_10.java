package br.com.zenmeren.nfe1_10.negocio;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.ws.nfe.client.NFEClient;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteConfig;
import br.inf.portalfiscal.nfe.CabecMsgDocument;
import br.inf.portalfiscal.nfe.CancNFeDocument;
import br.inf.portalfiscal.nfe.ConsReciNFeDocument;
import br.inf.portalfiscal.nfe.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe.ConsStatServDocument;
import br.inf.portalfiscal.nfe.InutNFeDocument;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe.RetCancNFeDocument;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe.RetConsStatServDocument;
import br.inf.portalfiscal.nfe.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe.RetInutNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCancNFe;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TConsReciNFe;
import br.inf.portalfiscal.nfe.TConsSitNFe;
import br.inf.portalfiscal.nfe.TConsStatServ;
import br.inf.portalfiscal.nfe.TInutNFe;
import br.inf.portalfiscal.nfe.TProcCancNFe;
import br.inf.portalfiscal.nfe.TProcInutNFe;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;

import oobj.nfe.entidade.IEInutilizacao;
import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.NFeXmlFactory;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;
import oobj.nfe.util.XmlNFE;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class NComunicacaoNFE1_10 {

    private static final Logger log = Logger.getLogger(NComunicacaoNFE1_10.class);

    private static final String VERSAO_SCHEMA_CABECALHO;

    private static final String VERSAO_SCHEMA_CONSULTA_LOTE;

    private static final String VERSAO_SCHEMA_CANCELAMENTO;

    private static final String VERSAO_SCHEMA_STAT_SERV;

    private static final String VERSAO_SCHEMA_CONSULTA_NOTA;

    private static final String VERSAO_SCHEMA_CONSCAD;

    private static final Config config = ConfigPool.getConfig("envionfe");

    private final NFEClient client;

    private static final String CABECALHO_CONSULTA_LOTE;

    private static final String CABECALHO_CONSULTAS;

    private static final String CABECALHO_ENVIO;

    private static final String CABECALHO_CONSCAD;

    private static final ConsReciNFeDocument XMLBEAN_CONSULTA_LOTE;

    private final static XmlOptions opt = new XmlOptions();

    private final TIPO_AMBIENTE ambiente;

    /**
     * Configuracoes utilizadas pelo NComunicacaoNFE. Nao pode ser nulo.
     */
    private INComunicacaoMEConfig conf;

    static {
        // If any property is absent, its value is whatever Config.getProperty returns for a
        // missing key. That value then goes into the headers and requests built below.
        VERSAO_SCHEMA_CABECALHO = config.getProperty("versao-cabecalho");
        VERSAO_SCHEMA_CONSULTA_LOTE = config.getProperty("versao-consulta-lote");
        VERSAO_SCHEMA_CANCELAMENTO = config.getProperty("versao-cancelamento");
        VERSAO_SCHEMA_STAT_SERV = config.getProperty("versao-sonda");
        VERSAO_SCHEMA_CONSULTA_NOTA = config.getProperty("versao-consulta-nota");
        VERSAO_SCHEMA_CONSCAD = config.getProperty("versao-consulta-cadastro");

        String usarProxy = config.getProperty("usar-proxy");
        // The proxy is set through JVM-wide system properties. It therefore applies to every HTTP
        // connection in the process, not only to this class.
        if ("true".equalsIgnoreCase(usarProxy)) {
            System.setProperty("http.proxySet", "true");
            System.setProperty("http.proxyHost", config.getProperty("http.proxyHost"));
            System.setProperty("http.proxyPort", config.getProperty("http.proxyPort"));
            System.setProperty("http.proxyType", config.getProperty("http.proxyType"));
        }

        CabecMsgDocument xmlBeanCabecalho;
        try {
            xmlBeanCabecalho = montarTemplateCabecalho();
            XMLBEAN_CONSULTA_LOTE = montarTemplateConsultaLote();
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e);
        }

        xmlBeanCabecalho.getCabecMsg().setVersaoDados(new String(config.getProperty("versao-consulta-lote")));

        opt.setUseDefaultNamespace();
        CABECALHO_CONSULTA_LOTE = XmlBeanUtil.xmlText(xmlBeanCabecalho);

        // CABECALHO_CONSULTAS carries the cancellation schema version. It is the header sent for
        // note queries, status queries, cancellation and inutilizacao alike, so changing this
        // version affects all four services.
        xmlBeanCabecalho.getCabecMsg().setVersaoDados(VERSAO_SCHEMA_CANCELAMENTO);
        CABECALHO_CONSULTAS = XmlBeanUtil.xmlText(xmlBeanCabecalho);

        xmlBeanCabecalho.getCabecMsg().setVersaoDados(new String(config.getProperty("versao-envio-lote")));
        CABECALHO_ENVIO = XmlBeanUtil.xmlText(xmlBeanCabecalho);

        xmlBeanCabecalho.getCabecMsg().setVersaoDados(VERSAO_SCHEMA_CONSCAD);
        CABECALHO_CONSCAD = XmlBeanUtil.xmlText(xmlBeanCabecalho);
    }

    /**
     * Monta o template do cabecalho que contem a versao do schema.
     */
    private static CabecMsgDocument montarTemplateCabecalho() {
        CabecMsgDocument doc = CabecMsgDocument.Factory.newInstance();
        CabecMsgDocument.CabecMsg cabecMsg = doc.addNewCabecMsg();
        cabecMsg.setVersao(VERSAO_SCHEMA_CABECALHO);
        cabecMsg.setVersaoDados(VERSAO_SCHEMA_CONSULTA_LOTE);
        return doc;
    }

    /**
     * Monta o template da consulta de lote
     */
    private static ConsReciNFeDocument montarTemplateConsultaLote() {
        ConsReciNFeDocument doc = ConsReciNFeDocument.Factory.newInstance();
        TConsReciNFe cons = doc.addNewConsReciNFe();
        cons.setTpAmb(TAmb.X_1);
        // The nRec and tpAmb values here are placeholders only. montarDadosConsultaLote overwrites
        // both on every copy before it is sent.
        cons.setNRec("152000000000001");
        cons.setVersao(VERSAO_SCHEMA_CONSULTA_LOTE);
        return doc;
    }

    /**
     * Construtor padrao do objeto ComunicacaoNFE.
     *
     * @param ambiente
     *            ambiente com que a comunicacao deve ser feita.
     * @param client
     *            instancia do cliente de servicos de envio da NF-e.
     */
    public NComunicacaoNFE1_10(final TIPO_AMBIENTE ambiente, final NFEClient client) {
        this(ambiente, client, null);
    }

    /**
     * Construtor padrao do objeto ComunicacaoNFE.
     *
     * @param ambiente
     *            ambiente com que a comunicacao deve ser feita.
     * @param client
     *            instancia do cliente de servicos de envio da NF-e.
     * @param config
     *            configuracoes utilizadas pelo NComunicacaoNFE. Se for nulo, as configuracoes padrao sao utilizadas.
     */
    public NComunicacaoNFE1_10(final TIPO_AMBIENTE ambiente, final NFEClient client,
            final INComunicacaoMEConfig config) {
        this.ambiente = ambiente;
        this.client = client;
        // A null config is replaced with the default, so conf is never null after construction.
        this.conf = (config == null ? new NComunicacaoNFE1_10DefaultConfig() : config);
    }

    /**
     * Construtor padrao do objeto ComunicacaoNFE. Sera criado um novo cliente para o envio da NF-e com as configuracoes
     * especificadas.
     *
     * @param ambiente
     *            ambiente com que a comunicacao deve ser feita.
     * @param ambienteConfig
     *            configuracoes do ambiente utilizadas pelo cliente criado.
     * @param config
     *            configuracoes utilizadas pelo NComunicacaoNFE. Se for nulo, as configuracoes padrao sao utilizadas.
     */
    public NComunicacaoNFE1_10(final TIPO_AMBIENTE ambiente, final AmbienteConfig ambienteConfig,
            final INComunicacaoMEConfig config) {
        // The client is created with the raw config, which may be null. Only this object's own
        // conf falls back to the default.
        this(ambiente, NFEClient.newInstance(ambienteConfig, config), config);
    }

    /**
     * Construtor padrao do objeto ComunicacaoNFE. Sera criado um novo cliente para o envio da NF-e com as configuracoes
     * padrao.
     *
     * @param ambiente
     *            ambiente com que a comunicacao deve ser feita.
     * @param ambienteConfig
     *            configuracoes do ambiente utilizadas pelo cliente criado.
     */
    public NComunicacaoNFE1_10(final TIPO_AMBIENTE ambiente, final AmbienteConfig ambienteConfig) {
        this(ambiente, ambienteConfig, null);
    }

    /**
     * Atribui uma nova configuracao a esse objeto e ao cliente utilizado.
     *
     * @param conf
     *            configuracoes de comunicacao com a secretaria. Se for nulo, as configuracoes padrao sao utilizadas.
     */
    public void setNComunicacaoNFEConfig(final INComunicacaoMEConfig conf) {
        // The same default rule applies here. The chosen config is also pushed to the client, so
        // both stay in step.
        this.conf = (conf == null ? new NComunicacaoNFE1_10DefaultConfig() : conf);
        // The client may be null, for example when one was passed in that way, so the config is
        // propagated only when a client exists.
        if (client != null) {
            client.setNFEClientConfig(this.conf);
        }
    }

    /**
     * Envia o <code>lote</code> fornecido para a secretaria. Nao efetua validacao dos dados do lote, apenas verifica se
     * a resposta da secretaria e um lote recebido. Retorna a mensagem do lote recebido pela secretaria.
     *
     * @param lote
     *            documento <code>br.inf.portalfiscal.nfe.EnviNFeDocument</code> convertido para String.
     * @return <code>br.inf.portalfiscal.nfe.RetEnviNFeDocument</code> com a instancia do RetEnviNFeDocument recebida da
     *         secretaria (Retorno da Recepcao de Lotes).
     * @throws FalhaComunicacaoException
     * @throws FalhaTransmissaoException
     * @throws LoteRejeitadoException
     * @throws ErroNaoCatalogadoException
     * @throws RespostaInvalidaException
     */
    public RetEnviNFeDocument enviarLote(final String lote) throws FalhaComunicacaoException, FalhaTransmissaoException,
            LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        final String respostaEnvio;
        try {
            respostaEnvio = client.sendLote(CABECALHO_ENVIO, lote);
        } catch (final Exception e) {
            // The exception from the client is classified by its cause. ConnectException or
            // UnknownHostException mean the server could not be reached at all, and are reported
            // as FalhaTransmissaoException. Any other error becomes FalhaComunicacaoException.
            final Throwable cause = e.getCause();
            if (cause instanceof ConnectException || cause instanceof UnknownHostException) {
                throw new FalhaTransmissaoException(cause.getMessage(), cause);
            } else {
                throw new FalhaComunicacaoException(e.getMessage(), e);
            }
        }

        RetEnviNFeDocument retEnvi;
        try {
            // A document type is set so the parser reads the reply as the RetEnviNFe root element.
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetEnviNFeDocument.type);
            retEnvi = RetEnviNFeDocument.Factory.parse(respostaEnvio, xmlOpts);
            xmlOpts = null;
        } catch (final XmlException e) {
            // The raw reply is attached so the caller can inspect what failed to parse.
            throw new RespostaInvalidaException(e, respostaEnvio);
        }

        final Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);

        // A duplicity rejection is accepted here just like a received batch. The reply is returned
        // to the caller instead of an exception being thrown.
        if (!(cStat.isLoteRecebido() || cStat.isRejeicaoDuplicidade())) {
            // An uncatalogued error is checked before the generic rejection. That lets the caller
            // tell the two apart by exception type.
            if (cStat.isRejeicaoErroNaoCatalogado()) {
                throw new ErroNaoCatalogadoException(
                        "A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviNFe().getXMotivo());
            }

            Date dhRecbto = null;
            // infRec may be absent on a rejection, so dhRecbto stays null in that case.
            if (retEnvi.getRetEnviNFe().getInfRec() != null) {
                dhRecbto = retEnvi.getRetEnviNFe().getInfRec().getDhRecbto().getTime();
            }
            throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
        }

        return retEnvi;
    }

    /**
     * Envia o lote com {@link #enviarLote(String)} e aguarda o resultado do processamento pelo recibo devolvido.
     */
    public RetConsReciNFeDocument enviarBuscarLote(final String lote)
            throws FalhaComunicacaoException, FalhaTransmissaoException, RespostaInvalidaException,
            LoteRejeitadoException, ErroNaoCatalogadoException, TimeoutProcessamentoLoteException {
        final RetEnviNFeDocument retEnvi = enviarLote(lote);
        // This reads the nRec from infRec of the enviarLote reply. A reply without infRec is
        // reported as a rejection.
        if (retEnvi.getRetEnviNFe().getInfRec() == null) {
            final Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);
            throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), null, cStat);
        }
        return buscarRespostaLote(Long.parseLong(retEnvi.getRetEnviNFe().getInfRec().getNRec()));
    }

    /**
     * Mesmo que {@link #buscarRespostaLote(String, int, int)}, entretanto o tempo de consulta e extraido da
     * configurado.
     */
    public RetConsReciNFeDocument buscarRespostaLote(final String respostaEnvioLote)
            throws RespostaInvalidaException, LoteRejeitadoException, FalhaComunicacaoException,
            TimeoutProcessamentoLoteException {
        return buscarRespostaLote(respostaEnvioLote, conf.getIntervaloConsultasSeg(),
                conf.getTempoMaximoProcessamentoSeg());
    }

    /**
     * Mesmo que {@link #buscarRespostaLote(long, int, int)}, entretanto o tempo de consulta e extraido da configurado.
     */
    public RetConsReciNFeDocument buscarRespostaLote(final long nProtReci)
            throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
            TimeoutProcessamentoLoteException {
        return buscarRespostaLote(nProtReci, conf.getIntervaloConsultasSeg(), conf.getTempoMaximoProcessamentoSeg());
    }

    /**
     * Dada uma resposta de um envio bem sucedido de lote, resgata o nRec e consulta o lote de tempos em tempos ate que
     * ele seja processado ou o tempo maximo seja excedido.
     *
     * @param strRetEnvi
     *            String que contem o XML retornado pela secretaria no envio de um lote.
     * @param intervalo
     *            tempo, em segundos, de espera entre cada executacao do consultarLote (Consulta do Lote de NF-e).
     * @param timeout
     *            tempo, em segundos, maximo em que o metodo fica tentando consultar de tempos em tempos o estado do
     *            lote na Secretaria, quando o Lote ainda nao foi processado.
     */
    public RetConsReciNFeDocument buscarRespostaLote(final String strRetEnvi, final int intervalo, final int timeout)
            throws RespostaInvalidaException, LoteRejeitadoException, FalhaComunicacaoException,
            TimeoutProcessamentoLoteException {
        final RetEnviNFeDocument doc;
        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetEnviNFeDocument.type);
            doc = RetEnviNFeDocument.Factory.parse(strRetEnvi, xmlOpts);
            xmlOpts = null;
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }
        return buscarRespostaLote(doc, intervalo, timeout);
    }

    /**
     * Mesmo que {@link #buscarRespostaLote(String, int, int)}
     */
    public RetConsReciNFeDocument buscarRespostaLote(final RetEnviNFeDocument doc, final int intervalo,
            final int timeout)
            throws RespostaInvalidaException, LoteRejeitadoException, FalhaComunicacaoException,
            TimeoutProcessamentoLoteException {
        final Mensagem cStat = MensagemBuilder.mensagem(doc.getRetEnviNFe().getCStat(), MODELO_ME.NFE);

        // Unlike enviarLote, only a received batch is accepted here. A duplicity rejection throws
        // LoteRejeitadoException.
        if (!cStat.isLoteRecebido()) {
            log.warn("Lote rejeitado no envio: " + doc.getRetEnviNFe().getXMotivo());
            throw new LoteRejeitadoException(doc.getRetEnviNFe().getXMotivo(), null, cStat);
        }

        final long nRec = Long.parseLong(doc.getRetEnviNFe().getInfRec().getNRec());
        return buscarRespostaLote(nRec, intervalo, timeout);
    }

    /**
     * <p>
     * Monta a estrutura de dados da consulta de lote e a envia para secretaria de acordo com o ambiente configurado
     * (Producao/Homologacao). Apos terminar essa funcao tentara resgatar o retorno da consulta e devolver seu conteudo
     * encapsulado num objeto <code>br.inf.portalfiscal.nfe.RetConsReciNFeDocument</code>.
     * </p>
     * <p>
     * Enquanto a secretaria informar que o lote ainda nao foi processado, a consulta e repetida a cada
     * <code>intervalo</code> segundos, ate que o <code>timeout</code> seja excedido.
     * </p>
     *
     * @param nProtReci
     *            numero do recibo devolvido pela Secretaria no envio de um lote.
     * @param intervalo
     *            quantidade de tempo, em segundos, de espera entre duas consultas de lote.
     * @param timeout
     *            quantidade de tempo, em segundos, que sera feita a consulta do lote.
     * @return <code>br.inf.portalfiscal.nfe.RetConsReciNFeDocument</code> com a instancia do RetConsReciNFeDocument
     *         recebida da Secretaria.
     * @throws RespostaInvalidaException
     *             problemas na resposta enviada pela secretaria. Possiveis causas: todas podem ser vistas em
     *             {@link RespostaInvalidaException#getCause()}.
     * @throws LoteRejeitadoException
     *             Se o lote foi rejeitado pela secretaria.
     * @throws FalhaComunicacaoException
     *             falha de comunicacao com a Secretaria.
     * @throws TimeoutProcessamentoLoteException
     *             se o lote nao foi processado dentro do tempo maximo.
     */
    public RetConsReciNFeDocument buscarRespostaLote(final long nProtReci, final int intervalo, final int timeout)
            throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException,
            TimeoutProcessamentoLoteException {
        // The deadline is measured from the moment this method starts, not from when the batch was
        // sent.
        final Date dhRecbto = new Date();
        // The query XML is built once and sent unchanged on every poll.
        final String dados = XmlBeanUtil.xmlText(montarDadosConsultaLote(String.valueOf(nProtReci)));
        // Multiplying by 1000L makes the product a long, so large second values do not overflow
        // int. For example, timeout 60 puts dataFim 60000 ms after the start.
        final Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
        final long intervaloms = intervalo * 1000L;
        // respLote is declared outside the loop so the XmlException handler can attach the last
        // reply it failed to parse.
        String respLote = null;
        try {
            // The deadline is checked only before each query. A poll may start right at the
            // deadline, so the total time can exceed timeout by one sleep plus one round trip.
            // With intervalo 5 and timeout 60, about 13 queries are possible.
            while (new Date().compareTo(dataFim) <= 0) {
                respLote = consultarLote(dados);

                XmlOptions xmlOpts = new XmlOptions();
                xmlOpts.setDocumentType(RetConsReciNFeDocument.type);
                final RetConsReciNFeDocument docResp = RetConsReciNFeDocument.Factory.parse(respLote, xmlOpts);
                xmlOpts = null;

                final Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciNFe().getCStat(),
                        MODELO_ME.NFE);
                // The received status means the batch is still waiting to be processed. Sleep and
                // query again.
                if (cStat.isLoteRecebido()) {
                    log.info("Lote ainda nao processado");
                    Thread.sleep(intervaloms);
                    continue;
                } else if (cStat.isLoteProcessado()) {
                    log.debug("Lote processado");
                    return docResp;
                }

                // Any status other than received or processed is treated as a rejection and ends
                // polling at once.
                log.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciNFe().getXMotivo());
                throw new LoteRejeitadoException(docResp.getRetConsReciNFe().getXMotivo(), null, cStat);
            }
        } catch (final InterruptedException e) {
            throw new RuntimeException("Erro inesperado: " + e);
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e, respLote);
        }

        // This is reached only when the deadline passes while the status is still received.
        throw new TimeoutProcessamentoLoteException(
                String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
    }

    /**
     * Consulta na secretaria o resultado do processamento das Notas no Ambiente de Autorizacao de acordo com o
     * <code>strConsReci</code> passado como parametro.
     *
     * @param strConsReci
     *            uma String que contem o conteudo de um XML ConsReciNFeDocument
     * @return String de retorno da consulta
     * @throws FalhaComunicacaoException
     */
    public String consultarLote(final String strConsReci) throws FalhaComunicacaoException {
        try {
            // Batch queries use their own header, built with the consulta-lote version.
            return client.sendConsultaLote(CABECALHO_CONSULTA_LOTE, strConsReci);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Consulta na secretaria o resultado do processamento das Notas no Ambiente de Autorizacao de acordo com o nRec
     * contido em <code>retEnvi</code>. Despacha para a {@link #consultarLote(String)}
     *
     * @param retEnvi
     *            instancia de RetEnviNFeDocument que contem o nRec para ser utilizado.
     * @return <code>RetConsReciNFeDocument</code> de retorno da consulta
     * @throws FalhaComunicacaoException
     */
    public RetConsReciNFeDocument consultarLote(final RetEnviNFeDocument retEnvi) throws FalhaComunicacaoException {
        return consultarLote(montarDadosConsultaLote(retEnvi.getRetEnviNFe().getInfRec().getNRec()));
    }

    /**
     * Consulta na secretaria o resultado do processamento das Notas no Ambiente de Autorizacao de acordo com o
     * <code>consReci</code> passado como parametro. Despacha para a {@link #consultarLote(String)}
     *
     * @param consReci
     *            XML que contem os dados da consulta.
     * @return <code>RetConsReciNFeDocument</code> de retorno da consulta
     * @throws FalhaComunicacaoException
     */
    public RetConsReciNFeDocument consultarLote(final ConsReciNFeDocument consReci) throws FalhaComunicacaoException {
        try {
            return RetConsReciNFeDocument.Factory.parse(consultarLote(XmlBeanUtil.xmlText(consReci)));
        } catch (final XmlException e) {
            // A reply that cannot be parsed is reported here as an unchecked exception, not as
            // RespostaInvalidaException.
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * Mesmo que o {@link #consultarLote(ConsReciNFeDocument)} Consulta na secretaria o resultado do processamento das
     * Notas no Ambiente de Autorizacao de acordo com o <code>nRec</code> passado como parametro. Despacha para a
     * {@link #consultarLote(String)}
     *
     * @param nRec
     *            numero do recibo de processamento a ser consultado.
     * @return <code>RetConsReciNFeDocument</code> de retorno da consulta
     * @throws FalhaComunicacaoException
     */
    public RetConsReciNFeDocument consultarLote(final Long nRec) throws FalhaComunicacaoException {
        // This checks explicitly, so a null nRec gives a clear IllegalArgumentException instead of
        // failing inside toString.
        if (nRec == null) {
            throw new IllegalArgumentException("Parametro nRec nao pode ser nulo");
        }
        return consultarLote(montarDadosConsultaLote(nRec.toString()));
    }

    /**
     * The query XML is sent as given, with the shared query header.
     */
    public String consultarNota(final String strConsReci) throws FalhaComunicacaoException {
        try {
            return client.sendConsultaNota(CABECALHO_CONSULTAS, strConsReci);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Cadastro queries use their own header, built with the consulta-cadastro version.
     */
    public String consultarCadastro(final String strConsCad) throws FalhaComunicacaoException {
        try {
            return client.sendConsultaCadastro(CABECALHO_CONSCAD, strConsCad);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Envia a consulta de uma NF-e, baseada em sua chave de acesso, para a secretaria. O
     * {@link ConsSitNFeDocument} da consulta e automaticamente criado pela API.
     *
     * @param chNFe
     *            chave de acesso da nota que deve ser consultada.
     * @return <code>br.inf.portalfiscal.nfe.RetConsSitNFeDocument</code> com a resposta da secretaria.
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     * @see #consultarNota(ConsSitNFeDocument)
     */
    public RetConsSitNFeDocument consultarNota(final ChaveAcesso chNFe)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The key is sent without its mask.
        return consultarNotaChaveAcesso(chNFe.getNoMask());
    }

    /**
     * Envia a consulta de uma NF-e, baseada em sua chave de acesso, para a secretaria. O
     * {@link ConsSitNFeDocument} da consulta e automaticamente criado pela API.
     *
     * @param chNFe
     *            chave de acesso da nota que deve ser consultada.
     * @return <code>br.inf.portalfiscal.nfe.RetConsSitNFeDocument</code> com a resposta da secretaria.
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     * @see #consultarNota(ConsSitNFeDocument)
     */
    public RetConsSitNFeDocument consultarNotaChaveAcesso(final String chNFe) throws FalhaComunicacaoException,
            RespostaInvalidaException {
        final ConsSitNFeDocument doc = montarDadosConsultaNota(chNFe);
        return consultarNota(doc);
    }

    /**
     * Envia a consulta da nota para a secretaria e devolve o resultado.
     *
     * @param doc
     *            <code>br.inf.portalfiscal.nfe.ConsSitNFeDocument</code> com os dados da consulta.
     * @return <code>br.inf.portalfiscal.nfe.RetConsSitNFeDocument</code> com a resposta da secretaria.
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     * @see #consultarNota(String)
     */
    public RetConsSitNFeDocument consultarNota(final ConsSitNFeDocument doc)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        final String strRet = consultarNota(XmlBeanUtil.xmlText(doc));
        try {
            // The parse is done without a fixed document type, unlike the batch and status
            // replies.
            return RetConsSitNFeDocument.Factory.parse(strRet);
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * Consulta o StatusServico da secretaria.
     *
     * @param uf
     *            UF que deve ser consultada.
     * @return <code>RetConsStatServDocument</code> com a resposta da operacao StatusServico.
     * @throws FalhaComunicacaoException
     *             se ocorrer qualquer erro de comunicacao com a secretaria ou na leitura da resposta.
     */
    public RetConsStatServDocument consultarStatusServico(final UF uf) throws FalhaComunicacaoException {
        final ConsStatServDocument doc = montarDadosConsultaStatServ(uf);
        try {
            final String resp = client.sendConsultaStatServ(CABECALHO_CONSULTAS, XmlBeanUtil.xmlText(doc));

            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetConsStatServDocument.type);
            RetConsStatServDocument ret = RetConsStatServDocument.Factory.parse(resp, xmlOpts);
            xmlOpts = null;

            return ret;
        } catch (final Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Envia um xml de cancelamento de NF-e para a secretaria, para que seja feita o cancelamento da respectiva NF-e.
     * Antes do envio, o XML sera assinado pelo assinador informado.
     *
     * @param chNFe
     *            chave de acesso da nota que deve ser cancelada.
     * @param nProt
     *            numero do protocolo da nota que deve ser cancelada.
     * @param justificativa
     *            justificativa do cancelamento.
     * @param assinador
     *            assinador que sera utilizado para assinar o XML de cancelamento.
     * @return {@link ProcCancNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             se o XML devolvido pela secretaria estiver ilegivel/em branco/nulo.
     * @see #cancelar(String)
     * @see #cancelar(Document)
     */
    public ProcCancNFeDocument cancelar(final String chNFe, final long nProt, final String justificativa,
            final AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        final Document docGerado = NFeXmlFactory.montarXmlCancelamento(chNFe, nProt, justificativa, ambiente,
                assinador);
        // The signed Document is serialized and then sent through the same path as a pre-signed
        // XML.
        return cancelarXmlPronto(XmlNFE.w3cToString(docGerado));
    }

    /**
     * Assemelha-se a {@link #cancelar(String, long, String, AssinaturaME)} Envia um xml de cancelamento de NF-e para a
     * secretaria, para que seja feita o cancelamento da respectiva NF-e. Essa implementacao considera que o xml ja
     * contem a assinatura digital pronta.
     *
     * @param xml
     *            XML com os dados de cancelamento, assinados pelo gerante.
     * @return {@link ProcCancNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             se o XML devolvido pela secretaria estiver ilegivel/em branco/nulo.
     * @see #cancelar(String, long, String, AssinaturaME)
     * @see #cancelar(String)
     * @see #cancelar(Document)
     */
    public ProcCancNFeDocument cancelarXmlPronto(final String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        final RetCancNFeDocument retCanc;

        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetCancNFeDocument.type);
            // The request is sent before anything else, so a reply that cannot be parsed is
            // detected only after the cancellation has already reached the server.
            retCanc = RetCancNFeDocument.Factory.parse(cancelar(xml), xmlOpts);
            xmlOpts = null;
        } catch (final XmlException e1) {
            throw new RespostaInvalidaException(e1);
        }

        final ProcCancNFeDocument procDoc = ProcCancNFeDocument.Factory.newInstance();
        final TProcCancNFe proc = procDoc.addNewProcCancNFe();

        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(CancNFeDocument.type);
            // The request XML is parsed again so it can be embedded in the proc document. The proc
            // version is taken from the request, not from the reply.
            final TCancNFe tcanc = CancNFeDocument.Factory.parse(xml, xmlOpts).getCancNFe();
            xmlOpts = null;
            proc.setCancNFe(tcanc);
            proc.setVersao(tcanc.getVersao());
        } catch (final Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        proc.setRetCancNFe(retCanc.getRetCancNFe());

        return procDoc;
    }

    /**
     * Envia um xml de cancelamento de NF-e para a secretaria, para que seja feita o cancelamento da respectiva NF-e.
     *
     * @param strCancNFe
     *            String contendo o XML do CancNFe.
     * @return String contendo a resposta no formato XML da operacao de cancelamento de NF-e (no layout original da
     *         SEFAZ).
     * @throws FalhaComunicacaoException
     *             se ocorrer qualquer erro de comunicacao com a secretaria.
     * @see #cancelar(String, long, String, AssinaturaME)
     * @see #cancelar(Document)
     */
    public String cancelar(final String strCancNFe) throws FalhaComunicacaoException {
        try {
            // Cancellation is sent with the shared query header.
            return client.sendCancelamento(CABECALHO_CONSULTAS, strCancNFe);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    public String inutilizar(final String strInutNFe) throws FalhaComunicacaoException {
        try {
            // Inutilizacao is sent with the shared query header, the same one used for
            // cancellation.
            return client.sendInutilizacao(CABECALHO_CONSULTAS, strInutNFe);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    public RetInutNFeDocument inutilizar(final InutNFeDocument doc)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        final String strRet = inutilizar(XmlBeanUtil.xmlText(doc));
        try {
            return RetInutNFeDocument.Factory.parse(strRet);
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * Monta o XML de inutilizacao, assina-o, envia para a secretaria e devolve a resposta no formato do XML de Procs
     * (Jah consolidado).
     *
     * @param einut
     *            entidade do tipo {@link Inut} instanciado.
     * @param assinador
     *            assinador usado para inutilizar a nota.
     * @return {@link ProcInutNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao se comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             quando o XML devolvido for ilegivel/em branco/nulo.
     * @see #inutilizarProc(String)
     * @see #inutilizarProc(Document)
     */
    public ProcInutNFeDocument inutilizar(final Inut einut, final AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {

        // The Long values of nIni and nFim are narrowed to int with intValue(), so values outside
        // the int range lose their high-order bits.
        final Document doc = NFeXmlFactory.montarXmlInutilizacao(einut.getTpAmb(), einut.getUf(), einut.getAno(),
                einut.getCnpjEmit(), einut.getModelo().getValue(), einut.getSerie(), einut.getNIni().intValue(),
                einut.getNFim().intValue(), einut.getJustificativa(), assinador);

        return inutilizarProc(doc);
    }

    /**
     * Envia para a secretaria o XML de inutilizacao ja pronto e assinado e devolve a resposta no formato do XML de
     * Procs (Jah consolidado). Despacha para {@link #inutilizarProc(String)}.
     *
     * @param xml
     *            XML de inutilizacao para ser enviado para a secretaria.
     * @return {@link ProcInutNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao se comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             quando o XML devolvido for ilegivel/em branco/nulo.
     * @see #inutilizar(Document)
     * @see #inutilizar(String)
     * @see #inutilizarProc(Document)
     */
    public ProcInutNFeDocument inutilizarXmlPronto(final String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {

        return inutilizarProc(xml);
    }

    /**
     * Monta o XML de inutilizacao, assina-o, envia para a secretaria e devolve a resposta no formato do XML de Procs
     * (Jah consolidado).
     *
     * @param ieinut
     *            objeto de interface com os dados da inutilizacao.
     * @param assinador
     *            assinador usado para inutilizar a nota.
     * @return {@link ProcInutNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao se comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             quando o XML devolvido for ilegivel/em branco/nulo.
     * @see #inutilizarProc(String)
     * @see #inutilizar(String)
     * @see #inutilizarProc(Document)
     */
    public ProcInutNFeDocument inutilizar(final IEInutilizacao ieinut, final AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        final Document doc = NFeXmlFactory.montarXmlInutilizacao(ieinut.getAmbiente(), ieinut.getUf(),
                Integer.parseInt(ieinut.getAno()), ieinut.getCnpj(), ieinut.getModelo(), ieinut.getSerie(),
                ieinut.getNumrInicial(), ieinut.getNumrFinal(), ieinut.getJustificativa(), assinador);

        return inutilizarProc(doc);
    }

    /**
     * Assemelha-se a {@link #inutilizar(Inut, AssinaturaME)}, sendo a diferenca que o XML ja deve ter sido gerado
     * previamente (bem como deve ter sido assinado pelo gerante).
     *
     * @param docGerado
     *            XML do {@link InutNFeDocument} gerado manualmente.
     * @return {@link ProcInutNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao se comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             quando o XML devolvido for ilegivel/em branco/nulo.
     * @see #inutilizar(Document)
     * @see #inutilizarProc(String)
     */
    public ProcInutNFeDocument inutilizarProc(final Document docGerado)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        final ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance();
        final TProcInutNFe proc = procDoc.addNewProcInutNFe();

        // The request is sent first. The Document is serialized again afterwards only to embed it
        // in the proc.
        final RetInutNFeDocument retInut = inutilizar(docGerado);

        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(InutNFeDocument.type);
            final TInutNFe tinut = InutNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado), xmlOpts)
                    .getInutNFe();
            xmlOpts = null;
            proc.setInutNFe(tinut);
            proc.setVersao(tinut.getVersao());
        } catch (final Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        proc.setRetInutNFe(retInut.getRetInutNFe());

        return procDoc;
    }

    /**
     * A diferenca entre esse metodo e o {@link #inutilizar(Inut, AssinaturaME)} eh basicamente em esse aqui ja esperar
     * uma String com o XML da inutilizacao de numeracao de notas pronto e assinado. O XML sera enviado para a
     * secretaria, e devolvido o {@link ProcInutNFeDocument} com o resultado. Nesse metodo o objeto
     * {@link InutNFeDocument} sera o proprio parametro xml.
     *
     * @param xml
     *            XML de inutilizacao gerado anteriormente.
     * @return {@link ProcInutNFeDocument} com o resultado da solicitacao.
     * @throws FalhaComunicacaoException
     *             problemas ao se comunicar com a secretaria.
     * @throws RespostaInvalidaException
     *             quando o XML devolvido for ilegivel/em branco/nulo.
     * @see #inutilizarProc(Document)
     * @see #inutilizar(String)
     */
    public ProcInutNFeDocument inutilizarProc(final String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {

        final ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance();
        final TProcInutNFe proc = procDoc.addNewProcInutNFe();

        final RetInutNFeDocument retInut;
        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetInutNFeDocument.type);
            // Both the reply and the request are parsed inside this one try. A malformed request
            // XML therefore surfaces as RespostaInvalidaException, and only after it has been
            // sent.
            retInut = RetInutNFeDocument.Factory.parse(inutilizar(xml), xmlOpts);
            xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(InutNFeDocument.type);
            final TInutNFe tinut = InutNFeDocument.Factory.parse(xml, xmlOpts).getInutNFe();
            xmlOpts = null;
            proc.setInutNFe(tinut);
            // The proc version copies the request version.
            proc.setVersao(tinut.getVersao());
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }

        proc.setRetInutNFe(retInut.getRetInutNFe());

        return procDoc;
    }

    /**
     * Mesmo que o {@link #cancelar(String)}.
     *
     * @param doc
     *            <code>Document</code> com o conteudo de <code>br.inf.portalfiscal.nfe.CancNFeDocument</code>
     * @return <code>br.inf.portalfiscal.nfe.RetCancNFeDocument</code> com o conteudo da resposta da secretaria.
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     * @see #cancelar(String)
     */
    public RetCancNFeDocument cancelar(final Document doc)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // This returns the raw reply parsed, not a proc document. Use cancelarXmlPronto to get the
        // consolidated form.
        final String strRet = cancelar(XmlNFE.w3cToString(doc));
        try {
            return RetCancNFeDocument.Factory.parse(strRet);
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * Mesmo que o {@link #inutilizar(String)}.
     *
     * @param doc
     *            <code>Document</code> com o conteudo de <code>br.inf.portalfiscal.nfe.InutNFeDocument</code>
     * @return <code>br.inf.portalfiscal.nfe.RetInutNFeDocument</code> com o conteudo da resposta da secretaria.
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     * @see #inutilizar(String)
     */
    public RetInutNFeDocument inutilizar(final Document doc)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // This returns only the parsed reply. The inutilizarProc methods add the request to build
        // the proc.
        final String strRet = inutilizar(XmlNFE.w3cToString(doc));
        try {
            return RetInutNFeDocument.Factory.parse(strRet);
        } catch (final XmlException e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * Monta o objeto com os dados de consulta do lote a partir do template.
     *
     * @param nProtReci
     *            numero do recibo do lote a ser consultado.
     */
    private ConsReciNFeDocument montarDadosConsultaLote(final String nProtReci) {
        // The template is a single static instance shared by every call and every object of this
        // class. It is copied so that setting nRec and tpAmb here never changes it for other
        // callers.
        final ConsReciNFeDocument docEnvi = (ConsReciNFeDocument) XMLBEAN_CONSULTA_LOTE.copy();
        final TConsReciNFe cons = docEnvi.getConsReciNFe();

        cons.setNRec(nProtReci);
        // tpAmb follows this object's ambiente, so the same recibo queried through objects for
        // different environments produces different requests.
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        return docEnvi;
    }

    /**
     * Monta o objeto com os dados de consulta da nota
     *
     * @param chNFe
     *            chave de acesso da nota a ser consultada.
     */
    private ConsSitNFeDocument montarDadosConsultaNota(final String chNFe) {
        final ConsSitNFeDocument consDoc = ConsSitNFeDocument.Factory.newInstance();
        final TConsSitNFe cons = consDoc.addNewConsSitNFe();
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        cons.setChNFe(chNFe);
        // XServ is fixed to the CONSULTAR service for note queries.
        cons.setXServ(TConsSitNFe.XServ.Enum.forString("CONSULTAR"));
        cons.setVersao(VERSAO_SCHEMA_CONSULTA_NOTA);
        return consDoc;
    }

    /**
     * Monta o objeto com os dados de consulta do status do servico
     *
     * @param uf
     *            UF a ser consultada.
     */
    private ConsStatServDocument montarDadosConsultaStatServ(final UF uf) {
        final ConsStatServDocument doc = ConsStatServDocument.Factory.newInstance();
        final TConsStatServ cons = doc.addNewConsStatServ();
        cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        // XServ is fixed to the STATUS service. cUF comes from the IBGE code of the UF given.
        cons.setXServ(TConsStatServ.XServ.Enum.forString("STATUS"));
        cons.setVersao(VERSAO_SCHEMA_STAT_SERV);
        return doc;
    }

    /**
     * Irah retornar a configuracao de ambiente utilizada por esse objeto.
     */
    public IAmbienteConfig getAmbienteConfig() {
        // This delegates to the client, so it needs the client to have been supplied or created.
        return client.getAmbienteConfig();
    }

    public TIPO_AMBIENTE getTipoAmbiente() {
        return this.ambiente;
    }

}
