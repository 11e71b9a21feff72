/*
 * Builds, signs and sends CT-e 1.04 web-service requests through a CTEClient and parses each reply
 * string into an XMLBeans document. The operations are lot submission, receipt polling,
 * cancellation, number-range voiding, service status and single-document queries. Each operation
 * builds or parses a request body, makes a SOAP header with montarCabecalho, turns the body into a
 * DOM and then an Axis MessageElement with prefixes cleared, sends it, and parses the reply. The
 * signing operations run AssinaturaME on the DOM before sending, and then parse the signed DOM
 * back so the returned proc document carries the signature. Header templates and schema versions
 * are static and loaded once; the environment, client and polling configuration belong to each
 * instance.
 */
package br.com.zenmeren.cte1_04.negocio;

import br.com.zenmeren.cte.client.CTEClient;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig.SERVICOS;
import br.com.zenmeren.cte1_02.negocio.NComunicacaoCTEDefaultConfig;
import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte1_04.CancCTeDocument;
import br.inf.portalfiscal.cte1_04.ConsReciCTeDocument;
import br.inf.portalfiscal.cte1_04.ConsSitCTeDocument;
import br.inf.portalfiscal.cte1_04.ConsStatServCteDocument;
import br.inf.portalfiscal.cte1_04.EnviCTeDocument;
import br.inf.portalfiscal.cte1_04.InutCTeDocument;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.ProcInutCTeDocument;
import br.inf.portalfiscal.cte1_04.RetCancCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte1_04.RetEnviCteDocument;
import br.inf.portalfiscal.cte1_04.RetInutCTeDocument;
import br.inf.portalfiscal.cte1_04.TAmb;
import br.inf.portalfiscal.cte1_04.TCancCTe;
import br.inf.portalfiscal.cte1_04.TCodUfIBGE;
import br.inf.portalfiscal.cte1_04.TConsReciCTe;
import br.inf.portalfiscal.cte1_04.TConsSitCTe;
import br.inf.portalfiscal.cte1_04.TConsStatServ;
import br.inf.portalfiscal.cte1_04.TInutCTe;
import br.inf.portalfiscal.cte1_04.TModCT;
import br.inf.portalfiscal.cte1_04.TProcCancCTe;
import br.inf.portalfiscal.cte1_04.TProcInutCTe;
import br.inf.portalfiscal.cte1_04.TRetEnviCTe;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * CTe-v1.04
 */
public class NComunicacaoCTE1_04 extends NComunicacaoDFE {

    private static final Logger LOGGER = Logger.getLogger(NComunicacaoCTE1_04.class);

    /**
     * One configuration, named "enviocte104", supplies all six schema versions below. Each version
     * is written into the matching header's versaoDados and, where the body has a versao field,
     * into the body as well.
     */
    private static final Config CONFIG = ConfigPool.getConfig("enviocte104");

    private static final String VERSAO_SCHEMA_CANCELAMENTO = CONFIG.getProperty("versao-cancelamento");
    private static final String VERSAO_SCHEMA_CONSULTA_CTE = CONFIG.getProperty("versao-consulta-cte");
    private static final String VERSAO_SCHEMA_INUTILIZACAO = CONFIG.getProperty("versao-inutilizacao");
    private static final String VERSAO_SCHEMA_RECEPCAO = CONFIG.getProperty("versao-envio-lote");
    private static final String VERSAO_SCHEMA_RET_RECEPCAO = CONFIG.getProperty("versao-ret-recepcao");
    private static final String VERSAO_SCHEMA_STAT_SERV = CONFIG.getProperty("versao-status-servico");

    /**
     * Raw template text only. montarCabecalho parses a fresh Document from it on every call, so
     * filling in a header never changes these shared strings.
     */
    private static final String CABECALHO_CANCELAMENTO;
    private static final String CABECALHO_CONSULTA_CTE;
    private static final String CABECALHO_INUTILIZACAO;
    private static final String CABECALHO_RECEPCAO;
    private static final String CABECALHO_RET_RECEPCAO;
    private static final String CABECALHO_STATUS_SERV;

    static {
        // Locals are used because a static final can be assigned only once, and not inside the try
        // whose catch throws; the finals are copied from them after all six reads succeed.
        String cabecalhoCancelamento = null;
        String cabecalhoConsulta     = null;
        String cabecalhoInutilizacao = null;
        String cabecalhoRecepcao     = null;
        String cabecalhoRetRecepcao  = null;
        String cabecalhoStatusServico= null;
        try {
            // Each template is read from the classpath as UTF-8 text.
            cabecalhoCancelamento = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-cancelamento.xml"), "UTF-8");
            cabecalhoConsulta = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-consulta.xml"), "UTF-8");
            cabecalhoInutilizacao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-inutilizacao.xml"), "UTF-8");
            cabecalhoRecepcao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-recepcao.xml"), "UTF-8");
            cabecalhoRetRecepcao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-ret-recepcao.xml"), "UTF-8");
            cabecalhoStatusServico = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte/negocio/template/cabecalho-status-servico.xml"), "UTF-8");
        } catch (IOException e) {
            // An IOException here aborts class initialisation, so the first use of the class fails
            // with ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            throw new RuntimeException(e);
        }
        CABECALHO_CANCELAMENTO  = cabecalhoCancelamento;
        CABECALHO_CONSULTA_CTE  = cabecalhoConsulta;
        CABECALHO_INUTILIZACAO  = cabecalhoInutilizacao;
        CABECALHO_RECEPCAO      = cabecalhoRecepcao;
        CABECALHO_RET_RECEPCAO  = cabecalhoRetRecepcao;
        CABECALHO_STATUS_SERV   = cabecalhoStatusServico;
    }

    /**
     * Written as tpAmb into every request body built in this class, through TAmb.Enum.forString of
     * its string value, and returned by getAmbiente.
     */
    private final TIPO_AMBIENTE ambiente;

    /**
     * Performs every network call; each send method gets a header element and a body element and
     * returns the reply as a string.
     */
    private final CTEClient client;

    /**
     * Not final, because setNComunicacaoCTEConfig replaces it. Both the constructors and the
     * setter substitute the default when given null, so it is non-null after either.
     * buscarRespostaLote reads its polling interval and maximum processing time.
     */
    private INComunicacaoMEConfig conf;

    /**
     * Same as passing a null config, which selects NComunicacaoCTEDefaultConfig.
     */
    public NComunicacaoCTE1_04(TIPO_AMBIENTE ambiente, CTEClient client) {
        this(ambiente, client, null);
    }

    /**
     * Only stores values; the client is used as given and is not handed the resolved configuration
     * here.
     */
    public NComunicacaoCTE1_04(TIPO_AMBIENTE ambiente, CTEClient client, INComunicacaoMEConfig config) {
        this.ambiente = ambiente;
        this.client = client;
        conf = config == null ? new NComunicacaoCTEDefaultConfig() : config;
    }

    /**
     * The client is created from the ambiente config and the config exactly as passed, null
     * included, while this instance falls back to the default configuration when config is null.
     */
    public NComunicacaoCTE1_04(TIPO_AMBIENTE ambiente, IAmbienteConfig cteAmbienteConfig, INComunicacaoMEConfig config) {
        this(ambiente, CTEClient.newInstance(cteAmbienteConfig, config), config);
    }

    public NComunicacaoCTE1_04(TIPO_AMBIENTE ambiente, IAmbienteConfig ambienteConfig) {
        this(ambiente, ambienteConfig, null);
    }

    /**
     * TODO: Rever esse metodo, tem varios hard-coded.
     */
    private static MessageElement montarCabecalho(SERVICOS servico, UF uf) throws DOMException, Exception {
        Document cabecalhoDocument = null;
        Element versaoDadosElement = null;

        // Each case parses a fresh copy of the service's template, then appends the schema version
        // to the first versaoDados element and the UF's IBGE code string to the first cUF element.
        // The values are appended as text nodes, so whatever text the template already has in
        // those elements stays in front of them.
        switch (servico) {
            case RECEPCAO:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_RECEPCAO);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_RECEPCAO));
                // The same variable is reused to hold the cUF element.
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            case RET_RECEPCAO:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_RET_RECEPCAO);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_RET_RECEPCAO));
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            case CANCELAMENTO:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_CANCELAMENTO);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_CANCELAMENTO));
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            case INUTILIZACAO:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_INUTILIZACAO);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_INUTILIZACAO));
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            case CONSULTA_CT:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_CONSULTA_CTE);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_CONSULTA_CTE));
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            case STATUS_SERVICO:
                cabecalhoDocument = DOMUtil.parse(CABECALHO_STATUS_SERV);
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("versaoDados").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(VERSAO_SCHEMA_STAT_SERV));
                versaoDadosElement = (Element) cabecalhoDocument.getDocumentElement().getElementsByTagName("cUF").item(0);
                versaoDadosElement.appendChild(cabecalhoDocument.createTextNode(uf.getCodIbgeString()));
                break;
            default:
                break;
        }

        // Only the root element is wrapped. Clearing its prefix makes Axis write the header
        // element unprefixed.
        MessageElement messageElement = new MessageElement(cabecalhoDocument.getDocumentElement());
        messageElement.setPrefix("");
        return messageElement;
    }

    /**
     * Faz a assinatura de um documento - uso geral
     */
    private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
        // faz a assinatura
        try {
            // Binds the signer to the DOM, then signs the element named tag around its child
            // subTag. Any failure is logged and rethrown unchecked, so callers do not declare
            // signing errors.
            ass.setDocument(doc);
            ass.assinar(tag, subTag);
        } catch (Exception e) {
            LOGGER.error("Erro inesperado: " + e.getMessage(), e);
            throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
        }
    }

    /**
     * The body carries the environment, the access key without its mask, xServ "CONSULTAR" and the
     * consultation version; the state code travels only in the header.
     */
    private ConsSitCTeDocument montarDadosConsultaCTE(ChaveAcesso chaveAcesso) {
        ConsSitCTeDocument consDoc = ConsSitCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitCTeDocument.type));
        TConsSitCTe cons = consDoc.addNewConsSitCTe();
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        cons.setChCTe(chaveAcesso.getNoMask());
        cons.setXServ("CONSULTAR");
        cons.setVersao(VERSAO_SCHEMA_CONSULTA_CTE);
        return consDoc;
    }

    /**
     * The body holds only the environment, xServ "STATUS" and the version; consultarStatusServico
     * puts the state into the header.
     */
    private ConsStatServCteDocument montarDadosConsultaStatServ(UF uf) {
        ConsStatServCteDocument doc = ConsStatServCteDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServCteDocument.type));
        TConsStatServ cons = doc.addNewConsStatServCte();
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        cons.setXServ("STATUS");
        cons.setVersao(VERSAO_SCHEMA_STAT_SERV);
        return doc;
    }

    /**
     * Builds an unsigned cancellation; cancelar signs the infCanc element afterwards. The Id is
     * "ID" followed by the unmasked access key, so key digits K give Id "IDK". nProt is written as
     * its decimal string.
     */
    private CancCTeDocument montarDadosCancelamento(ECancelamento cancelamento) {
        CancCTeDocument cancDoc = CancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(CancCTeDocument.type));
        TCancCTe cancCTe = cancDoc.addNewCancCTe();
        cancCTe.setVersao(VERSAO_SCHEMA_CANCELAMENTO);
        TCancCTe.InfCanc canc = cancCTe.addNewInfCanc();
        canc.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        canc.setId("ID" + cancelamento.getChaveAcesso().getNoMask());
        canc.setXServ("CANCELAR");
        canc.setChCTe(cancelamento.getChaveAcesso().getNoMask());
        canc.setNProt(String.valueOf(cancelamento.getNProt()));
        canc.setXJust(cancelamento.getJustificativa());
        return cancDoc;
    }

    /**
     * Builds an unsigned voiding request from the Inut entity; inutilizar signs the infInut
     * element afterwards. Série and the start and end numbers are taken through intValue before
     * being written.
     */
    private InutCTeDocument montarDadosInutilizacao(Inut einut) {
        InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutCTeDocument.type));
        TInutCTe inutNFe = inutDoc.addNewInutCTe();
        inutNFe.setVersao(VERSAO_SCHEMA_INUTILIZACAO);

        TInutCTe.InfInut inut = inutNFe.addNewInfInut();
        inut.setXServ("INUTILIZAR");
        inut.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
        inut.setCNPJ(einut.getCnpjEmit().getNoMask());
        inut.setMod(TModCT.Enum.forString(einut.getModelo().getValue()));
        inut.setSerie(Integer.toString(einut.getSerie().intValue()));
        inut.setNCTIni(Long.toString(einut.getNIni().intValue()));
        inut.setNCTFin(Long.toString(einut.getNFim().intValue()));
        inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        inut.setXJust(einut.getJustificativa());

        // aaaa deve ser os dois ultimos digitos do ano
        Integer ano = einut.getAno();
        // Keeps only the last two digits: 2345 gives 2345 / 100 = 23, 23 * 100 = 2300 and 2345 -
        // 2300 = 45. Values from 0 to 99 pass unchanged.
        if ( ano > 99 ) {
            ano = ano - ((ano / 100) * 100);
        }
        // The two-digit text from the "00" pattern is parsed back into a Short for the schema
        // field.
        inut.setAno(new Short(Numero.formatar(ano, "00")));

        // montar o ID
        StringBuffer sb = new StringBuffer(50);
        // The Id is "ID", the numeric state code, the unmasked CNPJ, the model value, the série
        // formatted with "000", and the start and end numbers each formatted with "000000000", in
        // that order.
        sb.append("ID");
        sb.append(einut.getUf().getCodIbge());
        sb.append(einut.getCnpjEmit().getNoMask());
        sb.append(einut.getModelo().getValue());
        sb.append(Numero.formatar(einut.getSerie().intValue(), "000"));
        sb.append(Numero.formatar(einut.getNIni().intValue(), "000000000"));
        sb.append(Numero.formatar(einut.getNFim().intValue(), "000000000"));
        inut.setId(sb.toString());
        return inutDoc;
    }

    /**
     * nRec is the receipt number passed in as text; the version is the return-of-reception
     * version, the same one the RET_RECEPCAO header uses.
     */
    private ConsReciCTeDocument montarDadosConsultaLote(String nProtReci) {
        ConsReciCTeDocument docEnvi = ConsReciCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciCTeDocument.type));
        TConsReciCTe cons = docEnvi.addNewConsReciCTe();
        cons.setNRec(nProtReci);
        cons.setVersao(VERSAO_SCHEMA_RET_RECEPCAO);
        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        return docEnvi;
    }

    /**
     * Returns the parsed reply when the lot was received, and also when it was rejected as a
     * duplicate. Any other status throws, and a lot that is not valid XML fails before anything is
     * sent.
     */
    public RetEnviCteDocument enviarLote(String lote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        EnviCTeDocument doc;
        MessageElement cabecalho = null;

        try {
            // This XMLBeans copy is used only to read the state code. A parse failure becomes a
            // RuntimeException, not RespostaInvalidaException.
            doc = EnviCTeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviCTeDocument.type));
        } catch (XmlException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        try {
            // The first CTe in the lot decides the header's state; a lot with no CTe makes the [0]
            // access throw, and that error is wrapped like any other.
            UF uf = UF.fromCodigo(doc.getEnviCTe().getCTeArray()[0].getInfCte().getIde().getCUF().toString());
            cabecalho = montarCabecalho(SERVICOS.RECEPCAO, uf);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        Document docGerado = null;

        try {
            // The body that is sent is a DOM parsed from the caller's original string, not
            // serialised from the XMLBeans copy.
            docGerado = DOMUtil.parse(lote);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");
        // Walks the whole tree so nested Signature elements also lose their prefix.
        setPrefixAssinatura("", dados);

        String respostaEnvio;
        try {
            respostaEnvio = client.sendLote(cabecalho, dados);
        } catch (Exception e) {
            // A network-level cause, as isErroRedeSemComunicacao judges it, is reported as
            // FalhaTransmissaoException carrying that cause; every other send error becomes
            // FalhaComunicacaoException.
            if (isErroRedeSemComunicacao(e.getCause())) {
                throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
            }
            throw new FalhaComunicacaoException(e.getMessage(), e);
        }
        RetEnviCteDocument retEnvi;
        try {
            retEnvi = RetEnviCteDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetEnviCteDocument.type));
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e, respostaEnvio);
        }

        // The status code is interpreted by the CTe message catalogue. An uncatalogued error gets
        // its own exception; every other non-accepted status becomes LoteRejeitadoException.
        Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviCte().getCStat(), MODELO_ME.CTE);
        if (!cStat.isLoteRecebido() && !cStat.isRejeicaoDuplicidade()) {
            if (cStat.isRejeicaoErroNaoCatalogado()) {
                throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviCte().getXMotivo());
            }
            TRetEnviCTe retEnviCTe = retEnvi.getRetEnviCte();

            Date dhRecbto = null;
            // infRec may be missing in a rejection, in which case the reception time passed on
            // stays null.
            if (retEnviCTe.getInfRec() != null) {
                dhRecbto = retEnviCTe.getInfRec().getDhRecbto().getTime();
            }
            throw new LoteRejeitadoException(retEnviCTe.getXMotivo(), dhRecbto, cStat);
        }

        return retEnvi;
    }

    /**
     * Recursive: on reaching a Signature element it clears that element's prefix and does not
     * descend into it, while every other MessageElement child is searched further. Non-element
     * children such as text are ignored.
     */
    private void setPrefixAssinatura(String prefix, MessageElement dados) {
        Iterator<?> iterator = dados.getChildElements();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof MessageElement) {
                if (((MessageElement) next).getLocalName().equals("Signature")) { 
                    ((MessageElement) next).setPrefix("");
                } else {
                    setPrefixAssinatura("", (MessageElement) next);
                }
            }
        }
    }

    /**
     * Takes the first two digits of the receipt number as the state code, so a receipt starting
     * "35" selects UF code "35". A number with fewer than two digits makes substring throw.
     */
    public RetConsReciCTeDocument buscarRespostaLote(long nProtRec) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
        return buscarRespostaLote(nProtRec, uf);
    }

    /**
     * Sends the same header and body repeatedly until the lot is processed, rejected or the
     * deadline passes. The interval and the maximum time are read from conf once, at the start.
     */
    public RetConsReciCTeDocument buscarRespostaLote(long nProtRec, UF uf) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        int intervalo = conf.getIntervaloConsultasSeg();
        int timeout = conf.getTempoMaximoProcessamentoSeg();
        // The clock starts before the request is built, so building the header and body counts
        // against the timeout.
        Date dhRecbto = new Date();

        ConsReciCTeDocument doc = montarDadosConsultaLote(String.valueOf(nProtRec));
        MessageElement cabecalho = null;
        try {
            cabecalho = montarCabecalho(SERVICOS.RET_RECEPCAO, uf);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");

        // With a timeout of 60 and an interval of 5, the deadline is start + 60000 ms and each
        // wait lasts 5000 ms.
        Date dataFim = new Date(dhRecbto.getTime() + (timeout * 1000L));
        long intervaloms = intervalo * 1000L;
        String respLote = null;
        try {
            // Uses <=, so a poll that starts exactly at the deadline still runs. Leaving the loop
            // without a return falls through to the timeout exception below.
            while (new Date().compareTo(dataFim) <= 0) {
                try {
                    // The header and body elements built above are reused unchanged on every
                    // attempt.
                    respLote = client.sendConsultaLote(cabecalho, dados);
                } catch (Exception e) {
                    throw new FalhaComunicacaoException(e);
                }
                // A reply that does not parse reaches the outer XmlException handler, which
                // reports it with the text of the last reply.
                RetConsReciCTeDocument docResp = RetConsReciCTeDocument.Factory.parse(respLote, new XmlOptions().setDocumentType(RetConsReciCTeDocument.type));
                Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciCTe().getCStat(), MODELO_ME.CTE);
                // "Received" means the lot is still queued, so the loop waits and asks again.
                // "Processed" returns the reply. Any other status ends polling with
                // LoteRejeitadoException, whose reception date is null here.
                if (cStat.isLoteRecebido()) {
                    LOGGER.info("Lote ainda nao processado");
                    Thread.sleep(intervaloms);
                } else if (cStat.isLoteProcessado()) {
                    LOGGER.debug("Lote processado");
                    return docResp;
                } else {
                    LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciCTe().getXMotivo());
                    throw new LoteRejeitadoException(docResp.getRetConsReciCTe().getXMotivo(), null, cStat );
                }
            }

        } catch (InterruptedException e) {
            // An interrupted sleep is turned into an unchecked exception and polling stops.
            throw new RuntimeException("Erro inesperado: " + e);
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e, respLote);
        }
        // Reached only when the deadline passed while every reply still said "received"; the
        // message states the configured timeout in seconds.
        throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
    }

    /**
     * Builds the cancellation from the entity, signs it, sends it, and returns a proc document
     * that pairs the signed request with the authority's reply.
     */
    public ProcCancCTeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        CancCTeDocument doc = montarDadosCancelamento(cancelamento);
        MessageElement cabecalho = null;
        try {
            // The header state is the emitter's state taken from the access key.
            cabecalho = montarCabecalho(SERVICOS.CANCELAMENTO, cancelamento.getChaveAcesso().getUfEmitente());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        assinador.setDocument(docGerado);
        // Tag names come from the XMLBeans DOM nodes, so the signed element is the infCanc child
        // of the cancCTe root, as named by the schema types.
        assinar(assinador, docGerado, doc.getCancCTe().getDomNode().getLocalName(), doc.getCancCTe().getInfCanc().getDomNode().getLocalName());
        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        // Clears the prefix of the root and its direct children only; deeper elements keep theirs.
        dados = removerPrefixos(dados);

        String sendCancelamento = null;
        RetCancCTeDocument retCanc = null;
        try {
            sendCancelamento = client.sendCancelamento(cabecalho, dados);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
        try {
            retCanc = RetCancCTeDocument.Factory.parse(sendCancelamento, new XmlOptions().setDocumentType(RetCancCTeDocument.type));
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e);
        }
        ProcCancCTeDocument procDoc = ProcCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcCancCTeDocument.type));
        TProcCancCTe proc = procDoc.addNewProcCancCTe();
        
        try {
            // The signed DOM is serialised and parsed again so that the stored request includes
            // the Signature added above; the proc version is copied from the request.
            TCancCTe tcanc = CancCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(CancCTeDocument.type)).getCancCTe();
            proc.setCancCTe(tcanc);
            proc.setVersao(tcanc.getVersao());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        
        // Attaches the authority's reply as it was parsed, whatever its status.
        proc.setRetCancCTe(retCanc.getRetCancCTe());
        return procDoc;
    }

    /**
     * Changes the element in place and returns the same instance; direct children that are not
     * MessageElement, such as the text between them, are skipped.
     */
    private MessageElement removerPrefixos(MessageElement dados) {
        dados.setPrefix("");
        // Only one level deep, unlike setPrefixAssinatura, which recurses.
        Iterator<?> iterator = dados.getChildElements();
        while (iterator.hasNext()) {
            Object eletronico = iterator.next();
            if (eletronico instanceof MessageElement) {
                ((MessageElement) eletronico).setPrefix("");
            }
        }
        return dados;
    }

    /**
     * Sends a cancellation already built by the caller without signing it here, and wraps the
     * request and the reply into a proc document just as cancelar does.
     */
    public ProcCancCTeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        
        CancCTeDocument cancCTeDocument = null;
        try {
            cancCTeDocument = CancCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CancCTeDocument.type));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(xml);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement cabecalho;
        try {
            // The header state comes from the emitter's state in the chCTe access key read from
            // the XML.
            cabecalho = montarCabecalho(SERVICOS.CANCELAMENTO, new ChaveAcesso(cancCTeDocument.getCancCTe().getInfCanc().getChCTe()).getUfEmitente());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        RetCancCTeDocument retCanc = null;
        try {
            MessageElement dados = new MessageElement(docGerado.getDocumentElement());
            dados = removerPrefixos(dados);
            // Sends through the public cancelar overload, so transport errors arrive as
            // FalhaComunicacaoException; a reply that does not parse becomes
            // RespostaInvalidaException.
            retCanc = RetCancCTeDocument.Factory.parse(cancelar(cabecalho, dados), new XmlOptions().setDocumentType(RetCancCTeDocument.type));
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e);
        }
        ProcCancCTeDocument procDoc = ProcCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcCancCTeDocument.type));
        TProcCancCTe proc = procDoc.addNewProcCancCTe();
        
        try {
            // The stored request is the caller's XML, parsed again from the DOM built earlier.
            TCancCTe tcanc = CancCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(CancCTeDocument.type)).getCancCTe();
            proc.setCancCTe(tcanc);
            proc.setVersao(tcanc.getVersao());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        
        proc.setRetCancCTe(retCanc.getRetCancCTe());
        return procDoc;
    }

    /**
     * Sends an already prepared header and body and returns the raw reply text; any failure is
     * wrapped in FalhaComunicacaoException.
     */
    public String cancelar(MessageElement cabecalho, MessageElement strCancCte) throws FalhaComunicacaoException {
        try {
            return client.sendCancelamento(cabecalho, strCancCte);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Sends a voiding request already built by the caller without signing it, and returns the
     * request and the reply wrapped together in a proc document.
     */
    public ProcInutCTeDocument inutilizarXmlPronto(String xml) throws RespostaInvalidaException, FalhaComunicacaoException {
        InutCTeDocument inutCTeDocument = null;
        try {
            inutCTeDocument = InutCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutCTeDocument.type));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(xml);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement cabecalho = null;
        try {
            // The header state is the cUF value read from the request's infInut element.
            cabecalho = montarCabecalho(SERVICOS.INUTILIZACAO, UF.fromCodigo(inutCTeDocument.getInutCTe().getInfInut().getCUF().toString()));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        RetInutCTeDocument retInut = null;
        try {
            MessageElement dados = new MessageElement(docGerado.getDocumentElement());
            dados = removerPrefixos(dados);

            // The reply comes through the public inutilizar overload, so send errors arrive as
            // FalhaComunicacaoException before any parsing takes place.
            retInut = RetInutCTeDocument.Factory.parse(inutilizar(cabecalho, dados), new XmlOptions().setDocumentType(RetInutCTeDocument.type));
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e);
        }

        ProcInutCTeDocument procInut;
        procInut = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
        TProcInutCTe proc = procInut.addNewProcInutCTe();

        try {
            TInutCTe tinut = InutCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(InutCTeDocument.type)).getInutCTe();
            proc.setInutCTe(tinut);
            proc.setVersao(tinut.getVersao());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        proc.setRetInutCTe(retInut.getRetInutCTe());
        return procInut;
    }

    /**
     * Builds the voiding request from the entity, signs its infInut element, sends it, and returns
     * a proc document holding the signed request and the authority's reply.
     */
    public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        InutCTeDocument doc = montarDadosInutilizacao(einut);
        MessageElement cabecalho = null;
        try {
            cabecalho = montarCabecalho(SERVICOS.INUTILIZACAO, einut.getUf());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        assinador.setDocument(docGerado);
        // Signs the infInut child of the inutCTe root, with the names taken from the XMLBeans DOM
        // nodes.
        assinar(assinador, docGerado, doc.getInutCTe().getDomNode().getLocalName(), doc.getInutCTe().getInfInut().getDomNode().getLocalName());

        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");
        // Clears the prefix of each direct child of the root, one level deep like removerPrefixos.
        Iterator<?> iterator = dados.getChildElements();
        while (iterator.hasNext()) {
            MessageElement messageElement = (MessageElement) iterator.next();
            messageElement.setPrefix("");
        }

        String sendInutilizacao = null;
        RetInutCTeDocument retInut = null;
        try {
            sendInutilizacao = client.sendInutilizacao(cabecalho, dados);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
        try {
            retInut = RetInutCTeDocument.Factory.parse(sendInutilizacao, new XmlOptions().setDocumentType(RetInutCTeDocument.type));
        } catch (XmlException e) {
            throw new RespostaInvalidaException(e);
        }
        ProcInutCTeDocument procDoc = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
        TProcInutCTe proc = procDoc.addNewProcInutCTe();
        
        try {
            // Parses the signed DOM again so that the stored request includes the Signature, and
            // copies its version into the proc.
            TInutCTe tinut = InutCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(InutCTeDocument.type)).getInutCTe();
            proc.setInutCTe(tinut);
            proc.setVersao(tinut.getVersao());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        
        proc.setRetInutCTe(retInut.getRetInutCTe());
        return procDoc;
    }

    /**
     * Sends an already prepared header and body and returns the raw reply text; any failure is
     * wrapped in FalhaComunicacaoException.
     */
    public String inutilizar(MessageElement cabecalho, MessageElement strInutCte) throws FalhaComunicacaoException {
        try {
            return client.sendInutilizacao(cabecalho, strInutCte);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
    }

    /**
     * Only the header carries the state. Any failure while parsing the reply, not just
     * XmlException, is reported as RespostaInvalidaException.
     */
    public RetConsStatServCteDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        ConsStatServCteDocument doc = montarDadosConsultaStatServ(uf);
        MessageElement cabecalho = null;
        try {
            cabecalho = montarCabecalho(SERVICOS.STATUS_SERVICO, uf);
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");

        String retConsStat = null;
        try {
            retConsStat = client.sendConsultaStatServ(cabecalho, dados);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
        try {
            return RetConsStatServCteDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServCteDocument.type));
        } catch (Exception e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * The header is built before the body, and its state is the emitter's state from the access
     * key. The request goes out through the client's sendConsultaNota, and any reply-parsing
     * failure becomes RespostaInvalidaException.
     */
    public RetConsSitCTeDocument consultarCTe(ChaveAcesso chaveAcessoCTe) throws FalhaComunicacaoException, RespostaInvalidaException {
        MessageElement cabecalho = null;
        try {
            cabecalho = montarCabecalho(SERVICOS.CONSULTA_CT, chaveAcessoCTe.getUfEmitente());
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        ConsSitCTeDocument doc = montarDadosConsultaCTE(chaveAcessoCTe);
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");

        String retConsultaCte = null;
        try {
            retConsultaCte = client.sendConsultaNota(cabecalho, dados);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }
        try {
            return RetConsSitCTeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitCTeDocument.type));
        } catch (Exception e) {
            throw new RespostaInvalidaException(e);
        }
    }

    /**
     * Define a configuracao de comunicacao; nula usa a configuracao padrao.
     */
    public void setNComunicacaoCTEConfig(INComunicacaoMEConfig conf) {
        // The client receives the same instance, so its settings and this instance's polling
        // values stay in step; the client is skipped when it is null.
        this.conf = conf == null ? new NComunicacaoCTEDefaultConfig() : conf;
        if (client != null) {
            client.setCTEClientConfig(this.conf);
        }
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        // Delegates to the client, so it requires a non-null client.
        return client.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        // The environment fixed at construction, the same value written as tpAmb into every
        // request body.
        return ambiente;
    }

}
