package br.com.zenmeren.cte1_02.negocio;

import br.com.zenmeren.cte.client.CTEClient;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig.SERVICOS;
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
import br.inf.portalfiscal.cte.CancCTeDocument;
import br.inf.portalfiscal.cte.ConsReciCTeDocument;
import br.inf.portalfiscal.cte.ConsSitCTeDocument;
import br.inf.portalfiscal.cte.ConsStatServCteDocument;
import br.inf.portalfiscal.cte.EnviCTeDocument;
import br.inf.portalfiscal.cte.InutCTeDocument;
import br.inf.portalfiscal.cte.ProcCancCTeDocument;
import br.inf.portalfiscal.cte.ProcInutCTeDocument;
import br.inf.portalfiscal.cte.RetCancCTeDocument;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte.RetEnviCteDocument;
import br.inf.portalfiscal.cte.RetInutCTeDocument;
import br.inf.portalfiscal.cte.TAmb;
import br.inf.portalfiscal.cte.TCancCTe;
import br.inf.portalfiscal.cte.TCodUfIBGE;
import br.inf.portalfiscal.cte.TConsReciCTe;
import br.inf.portalfiscal.cte.TConsSitCTe;
import br.inf.portalfiscal.cte.TConsStatServ;
import br.inf.portalfiscal.cte.TInutCTe;
import br.inf.portalfiscal.cte.TModCT;
import br.inf.portalfiscal.cte.TProcCancCTe;
import br.inf.portalfiscal.cte.TProcInutCTe;
import br.inf.portalfiscal.cte.TRetEnviCTe;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Classe Negocio de Comunicação com CTe
 */
@Deprecated
public class NComunicacaoCTE1_02 extends NComunicacaoDFE {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoCTE1_02.class);

	/** Arquivo com as configuracoes. */
	private static final Config CONFIG = ConfigPool.getConfig("enviocte");

	/** Constante com a versao do schema para cancelamento da CT-e. */
	private static final String VERSAO_SCHEMA_CANCELAMENTO = CONFIG.getProperty("versao-cancelamento");

	/** Constante com a versao do schema para consulta da CT-e. */
	private static final String VERSAO_SCHEMA_CONSULTA_CTE = CONFIG.getProperty("versao-consulta-cte");

	/** Constante com a versao do schema de inutilizacao */
	private static final String VERSAO_SCHEMA_INUTILIZACAO = CONFIG.getProperty("versao-inutilizacao");

	/** Constante com a versao do schema de envio de lote/recepcao de lote */
	private static final String VERSAO_SCHEMA_RECEPCAO = CONFIG.getProperty("versao-envio-lote");

	/** Constante com a versao do schema de retorno da recepcao */
	private static final String VERSAO_SCHEMA_RET_RECEPCAO = CONFIG.getProperty("versao-ret-recepcao");

	/** Constante com a versao do schema de status de servico da CT-e. */
	private static final String VERSAO_SCHEMA_STAT_SERV = CONFIG.getProperty("versao-status-servico");

    /** Constante com o cabecalho para cancelamento de CTe. */
	private static final String CABECALHO_CANCELAMENTO;

	/** Constante com o cabecalho para consulta de CTe. */
	private static final String CABECALHO_CONSULTA_CTE;

	/** Constante com o cabecalho para inutilizacao de numeracao CTe. */
	private static final String CABECALHO_INUTILIZACAO;

	/** Constante com o cabecalho para envio de lote. */
	private static final String CABECALHO_RECEPCAO;

	/** Constante com o cabecalho para consulta do retorno da recepcao de lote. */
	private static final String CABECALHO_RET_RECEPCAO;

	/** Constante com o cabecalho para consulta de status de servico. */
	private static final String CABECALHO_STATUS_SERV;

	static {
		String cabecalhoCancelamento = null;
		String cabecalhoConsulta = null;
		String cabecalhoInutilizacao = null;
		String cabecalhoRecepcao = null;
		String cabecalhoRetRecepcao = null;
		String cabecalhoStatusServico = null;
		
		try {
			cabecalhoCancelamento = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-cancelamento.xml"), "UTF-8");
			
			cabecalhoConsulta = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-consulta.xml"), "UTF-8");

			cabecalhoInutilizacao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-inutilizacao.xml"), "UTF-8");
			
			cabecalhoRecepcao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-recepcao.xml"), "UTF-8");

			cabecalhoRetRecepcao = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-ret-recepcao.xml"), "UTF-8");

			cabecalhoStatusServico = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath(
				"br/com/zenmeren/cte/negocio/template/cabecalho-status-servico.xml"), "UTF-8");

		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	    CABECALHO_CANCELAMENTO = cabecalhoCancelamento;
	    CABECALHO_CONSULTA_CTE = cabecalhoConsulta;
	    CABECALHO_INUTILIZACAO = cabecalhoInutilizacao;
	    CABECALHO_RECEPCAO = cabecalhoRecepcao;
	    CABECALHO_RET_RECEPCAO = cabecalhoRetRecepcao;
	    CABECALHO_STATUS_SERV = cabecalhoStatusServico;
	}
    	
	/** Tipo do ambiente a ser utilizado. */
	private final TIPO_AMBIENTE ambiente;

	/** Cliente para comunicar com os webservices. */
	private final CTEClient client;

	/** Configuracoes de negocio. */
	private INComunicacaoMEConfig conf;

	/**
	 * Cria as configuracoes para acessar e comunicar com a WebService CTE,
	 *  porém sem passar nenhuma configuração do lado Negócio.
	 * 
	 * @param ambiente o tipo do ambiente a ser utilizado
	 * @param client o tipo do cliente a ser utilizado
	 */
	public NComunicacaoCTE1_02(TIPO_AMBIENTE ambiente, CTEClient client) {
		this(ambiente, client, null);
	}

	/**
	 * Cria as configuracoes para acessar e comunicar com a WebService CTe.
	 * 
	 * @param ambiente o tipo do ambiente a ser utilizado
	 * @param client o tipo do cliente a ser utilizado
	 * @param config a Configuracao da negocio
	 */
	public NComunicacaoCTE1_02(TIPO_AMBIENTE ambiente, CTEClient client, INComunicacaoMEConfig config) {
		super();
		this.ambiente = ambiente;
		this.client = client;
		// A null business configuration is replaced with the default CTe configuration, so conf is
		// never null after construction.
		this.conf = (config == null ? new NComunicacaoCTEDefaultConfig() : config);
	}

	/**
	 * Cria as configuracoes para acessar e comunicar com a WebService CTe.
	 * 
	 * @param ambiente o tipo do ambiente a ser utilizado
	 * @param cteAmbienteConfig a configuracao para o ambiente
	 * @param config a Configuracao da negocio
	 */
	public NComunicacaoCTE1_02(TIPO_AMBIENTE ambiente, CTeAmbienteConfig cteAmbienteConfig, INComunicacaoMEConfig config) {
		// The same business configuration, possibly null, is handed to the client and to this
		// object; this object replaces null with the default, but the client receives it as given.
		this(ambiente, CTEClient.newInstance(cteAmbienteConfig, config), config);
	}

	public NComunicacaoCTE1_02(TIPO_AMBIENTE ambiente, CTeAmbienteConfig ambienteConfig) {
		this(ambiente, ambienteConfig, null);
	}



	/** Constroi o cabecalho conforme o servico e o UF.
	 * @param servico Servico a ser realizado.
	 * @param uf Unidade federativa onde se realiza o servivo.
	 * @return Cabecalho com a tag preenchida e pronta para envio.
	 * @throws Exception
	 */
	private static MessageElement montarCabecalho(SERVICOS servico, UF uf)
	throws Exception {

        Document doc = null;
        Element dado = null;

		// Each service reads its own header template, fills versaoDados with that service's schema
		// version and cUF with the IBGE code of the state; each template must contain both
		// elements or the appendChild call fails on null.
		switch (servico) {
		
        case CANCELAMENTO:
		    doc = DOMUtil.parse(CABECALHO_CANCELAMENTO);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_CANCELAMENTO));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;
		
        case CONSULTA_CT:
		    doc = DOMUtil.parse(CABECALHO_CONSULTA_CTE);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_CONSULTA_CTE));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;

        case INUTILIZACAO:
		    doc = DOMUtil.parse(CABECALHO_INUTILIZACAO);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_INUTILIZACAO));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;
		
        case RECEPCAO:
		    doc = DOMUtil.parse(CABECALHO_RECEPCAO);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_RECEPCAO));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;
		
        case RET_RECEPCAO:
		    doc = DOMUtil.parse(CABECALHO_RET_RECEPCAO);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_RET_RECEPCAO));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;		

		
        case STATUS_SERVICO:
		    doc = DOMUtil.parse(CABECALHO_STATUS_SERV);

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("versaoDados").item(0);

        	dado.appendChild(doc.createTextNode(VERSAO_SCHEMA_STAT_SERV));

        	dado = (Element) doc.getDocumentElement().getElementsByTagName("cUF").item(0);

        	dado.appendChild(doc.createTextNode(uf.getCodIbgeString()));

		    break;
		
        // For CONSULTA_CAD no document is parsed, so doc stays null and building the
        // MessageElement below throws; this service cannot be used through this method.
        case CONSULTA_CAD:

        	// TODO: Não implementado
        	LOGGER.info("Not implemented");
        	
    		break;
		}

        MessageElement msg = new MessageElement(doc.getDocumentElement());

        // The prefix is cleared so the header goes out without the namespace prefix that the
        // parsed document element would carry.
        msg.setPrefix("");

		return msg;
	}

	/** Gera uma assinatura digital em xml.
	 * @param ass Assinatura com certificado.
	 * @param doc Documento.
	 * @param ptStrTag Proximo antecedente da tag onde a assinatura será inserida.
	 * @param attrID Atributo ID.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String ptStrTag, String attrID) {
		try {
			ass.setDocument(doc);
			ass.assinar(ptStrTag, attrID);
		} catch (Exception e) {
			// TODO: criar uma exception para erros de assinatura em vez de
			// lançar uma runtimeexception
			LOGGER.error(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
			throw new RuntimeException(new StringBuilder("Erro inesperado:").append(e.getMessage()).toString(), e);
		}
	}

	/** Monta um XML validado a partir dos dados da nota para o pedido de consulta.
	 * @param chaveAcesso Chave de acesso do CTe a ser consultado.
	 * @return XML válido e finalizado.
	 */
	private ConsSitCTeDocument montarDadosConsultaCTE(ChaveAcesso chaveAcesso) {

		ConsSitCTeDocument consDoc = ConsSitCTeDocument.Factory.newInstance();

		TConsSitCTe cons = consDoc.addNewConsSitCTe();

		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

		cons.setChCTe(chaveAcesso.getNoMask());

		cons.setXServ("CONSULTAR");

		cons.setVersao(VERSAO_SCHEMA_CONSULTA_CTE);

		return consDoc;
	}

    /** Monta um XML validado a partir dos dados para o pedido de Status Servico.
     * @param uf Unidade federativa consultada.
     * @return XML válido e finalizado.
     */
    private ConsStatServCteDocument montarDadosConsultaStatServ(UF uf) {

 	   ConsStatServCteDocument doc = ConsStatServCteDocument.Factory.newInstance();

	   TConsStatServ cons = doc.addNewConsStatServCte();

       cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

       cons.setXServ("STATUS");

       cons.setVersao(VERSAO_SCHEMA_STAT_SERV);

       return doc;
    }

	/** Monta um XML validado a partir dos dados do cancelamento.
	 * @param cancelamento Informações exigidas para o cancelamento.
	 * @return XML válido e finalizado.
	 */
	private CancCTeDocument montarDadosCancelamento(ECancelamento cancelamento) {

 	   CancCTeDocument cancDoc = CancCTeDocument.Factory.newInstance();

	   TCancCTe cancCTe = cancDoc.addNewCancCTe();

       cancCTe.setVersao(VERSAO_SCHEMA_CANCELAMENTO);

	   TCancCTe.InfCanc canc = cancCTe.addNewInfCanc();

	   canc.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

	   // The cancellation ID is "ID" followed by the unmasked access key, and the same key is sent
	   // in chCTe; the signature references this ID.
	   StringBuilder id = new StringBuilder("ID");

	   id.append(cancelamento.getChaveAcesso().getNoMask());
	   canc.setId(id.toString());

       canc.setXServ("CANCELAR");

       canc.setChCTe(cancelamento.getChaveAcesso().getNoMask());

       canc.setNProt(String.valueOf(cancelamento.getNProt()));

	   canc.setXJust(cancelamento.getJustificativa());

       return cancDoc;
	}

	/** Monta um XML validado a partir dos dados da inutilizacao.
	 * @param einut Informações exigidas para inutilizacao.
	 * @return XML válido e finalizado.
	 */
	private InutCTeDocument montarDadosInutilizacao(Inut einut) {

 	   InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance();

	   TInutCTe inutNFe = inutDoc.addNewInutCTe();

       inutNFe.setVersao(VERSAO_SCHEMA_INUTILIZACAO);

	   TInutCTe.InfInut inut = inutNFe.addNewInfInut();

	   inut.setXServ("INUTILIZAR");

	   inut.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));

	   inut.setCNPJ(einut.getCnpjEmit().getNoMask());

	   inut.setMod(TModCT.Enum.forString(einut.getModelo().getValue()));

       inut.setSerie(Integer.toString(einut.getSerie().intValue()));

       // The start and end numbers go through intValue before being written, so values beyond the
       // int range are truncated.
       inut.setNCTIni(Long.toString(einut.getNIni().intValue()));

       inut.setNCTFin(Long.toString(einut.getNFim().intValue()));

       inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

	   inut.setXJust(einut.getJustificativa());

	   // usar apenas os ultimos dois digitos do ano
	   Integer ano = einut.getAno();

	   // Keeps only the last two digits of the year, for example 2012 becomes 12; years up to 99
	   // are left as given and then padded to two digits, so 7 becomes "07".
	   if (ano > 99) {
		   ano = ano - ((ano / 100) * 100);
	   }

	   inut.setAno(new Short(Numero.formatar(ano.intValue(), "00")));

	   // iD da requisicao
       StringBuffer sb = new StringBuffer(50).append("ID")
           .append(einut.getUf().getCodIbge()).
           append(einut.getCnpjEmit().getNoMask()).
           append(einut.getModelo().getValue()).
           append(Numero.formatar(einut.getSerie().intValue(), "000")).
           append(Numero.formatar(einut.getNIni().intValue(), "000000000")).
           append(Numero.formatar(einut.getNFim().intValue(), "000000000"));

       inut.setId(sb.toString());

       return inutDoc;
	}

	/** Monta um XML validado a partir do numero do recibo para a consulta do lote.
	 * @param nProtReci Numero do recibo do lote.
	 * @return XML válido e finalizado.
	 */
	private ConsReciCTeDocument montarDadosConsultaLote(String nProtReci) {

		ConsReciCTeDocument docEnvi = ConsReciCTeDocument.Factory.newInstance();

        TConsReciCTe cons = docEnvi.addNewConsReciCTe();

        cons.setNRec(nProtReci);

		cons.setVersao(VERSAO_SCHEMA_RET_RECEPCAO);

        cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

		return docEnvi;
	}


	/**
	 * Envia o lote para o webservice.
	 *  <p><strong>Atenção : Este metodo trabalha realiza a comunicacao completa com o webservice. O lote enviado deve ja ter a
	 * validacao e assinatura</strong></p>
	 *
	 * @param lote conteudo xml com lote de conhecimentos de transporte eletronicos.
	 * @return o retorno do webservice em forma de beans de retorno
	 * @throws FalhaComunicacaoException
	 * @throws FalhaTransmissaoException
	 * @throws LoteRejeitadoException
	 * @throws ErroNaoCatalogadoException
	 * @throws RespostaInvalidaException
	 */
	public RetEnviCteDocument enviarLote(String lote)
	throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

        EnviCTeDocument doc;
	    Document docGerado = null;
	    MessageElement cabecalho = null;

		// converte o xml para o objeto de envio do lote
        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(EnviCTeDocument.type);
            doc = EnviCTeDocument.Factory.parse(lote, xmlOpts);
            xmlOpts = null;
        } catch (XmlException e) {
            throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
        }

		// Prepara o cabecalho que identifica a forca, a versao e etc
        try {
        	// pega o estado do primeiro CTe do lote
        	UF uf = UF.fromCodigo(doc.getEnviCTe().getCTeArray()[0].getInfCte().getIde().getCUF().toString());

        	cabecalho = montarCabecalho(SERVICOS.RECEPCAO, uf);

        } catch (Exception e1) {
            // TODO: criar uma exception para problemas com o cabecalho
            throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // Pega o conteudo do xml a ser enviado
        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		// Clearing the prefix on the root element alone does not reach the Signature element
		// inside the CTe, so the recursive pass below clears it separately.
		dados.setPrefix("");
		// TODO : Efetuar a correccao procurando pelo caminho correto
		// coloca o prefixo vazio no Messageelement Signature
		this.setPrefixAssinatura("", dados);

		// Realiza o envio para o webservice
		String respostaEnvio = null;
		try {
			respostaEnvio = this.client.sendLote(cabecalho, dados);
		} catch (Exception e) {
			// Only the cause of the wrapped client exception is inspected: a network error with no
			// connection established becomes a transmission failure, meaning nothing reached the
			// server; anything else becomes a communication failure, since the batch may have been
			// delivered before the response was lost.
			if (isErroRedeSemComunicacao(e.getCause())) {
				// Nao foi possivel fazer o envio nem tentar nenhuma comunicacao com o servidor
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			} else {
				// Este tipo de falha pode ocorrer apos a transmissao mas antes de obter a resposta de recebimento
				throw new FalhaComunicacaoException(e.getMessage(), e);
			}
		}

		RetEnviCteDocument retEnvi;
		try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetEnviCteDocument.type);
            retEnvi = RetEnviCteDocument.Factory.parse(respostaEnvio, xmlOpts);
            xmlOpts = null;
        } catch (XmlException e) {
			throw new RespostaInvalidaException(e, respostaEnvio);
		}

		// Verifica a resposta e retorna o retorno 
		Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviCte().getCStat(), MODELO_ME.CTE);

		// Lote foi recebido com sucesso
		if (cStat.isLoteRecebido() || cStat.isRejeicaoDuplicidade()) {
			return retEnvi;
		} else if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviCte().getXMotivo());
		} else {
			TRetEnviCTe retEnviCTe = retEnvi.getRetEnviCte();

			Date dhRecbto = null;

			// The reception date only exists when the response carries receipt information, so the
			// rejection exception may get a null date.
			if (retEnviCTe.getInfRec() != null) {
				dhRecbto = retEnviCTe.getInfRec().getDhRecbto().getTime();
			}
			
			throw new LoteRejeitadoException(retEnviCTe.getXMotivo(), dhRecbto, cStat);
		}
	}

	/**
	 * Varre todos os filhos recursivamente para localiar o elemento Signature.
	 * 
	 * @param prefix Novo prefixo que devera ser setado no elemento Signature
	 * @param dados MessageElement com o elemento Signature
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {
		Iterator<?> iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if ((next instanceof MessageElement)){
				if (((MessageElement)next).getLocalName().equals("Signature")) {
					((MessageElement)next).setPrefix("");
					continue;
				} else {
					this.setPrefixAssinatura("", ((MessageElement)next));
				}
			}
		}
	}

	/**
	 * Inicia um uma verificacao do lote enviado ate que este seja processado ou exceda o intervalo maximo de verificacao.
	 * 
	 * @param nProtRec
	 * @return bean de retorno do metodo de consulta do lote
	 * @throws FalhaComunicacaoException
	 * @throws LoteRejeitadoException
	 * @throws RespostaInvalidaException
	 * @throws TimeoutProcessamentoLoteException
	 */
	public RetConsReciCTeDocument buscarRespostaLote(long nProtRec)
	throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {

		int intervalo = this.conf.getIntervaloConsultasSeg();

		int timeout = this.conf.getTempoMaximoProcessamentoSeg();

		Date dhRecbto = new Date();

		ConsReciCTeDocument doc = montarDadosConsultaLote(String.valueOf(nProtRec));

		// pega o estado a partir do numero do recibo
    	UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));

    	// Prepara o cabecalho
    	MessageElement cabecalho = null;
	    Document docGerado = null;
    	try {
			cabecalho = montarCabecalho(SERVICOS.RET_RECEPCAO, uf);
		} catch (Exception e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Agora para esperar e buscar as consultas
        Date dataFim = new Date(dhRecbto.getTime() + (timeout * 1000L)); // demais / tempo exedido
        // Sleep between queries in milliseconds, for example an interval of 3 seconds gives 3000
        // ms.
        long intervaloms = intervalo * 1000L;

        // Toda a regra de consulta ao webservice esta aqui para o lote
		String respLote = null;
        try {
            // The loop runs until the deadline computed from the moment this method was called, so
            // a long first call to the webservice shortens the remaining polling time; at least
            // one query is always sent because the deadline is checked with <= against a date that
            // starts in the future.
            while(new Date().compareTo(dataFim) <= 0) {
	           	try {
					respLote = this.client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					throw new FalhaComunicacaoException(e);
				}

				XmlOptions xmlOpts = new XmlOptions();
	            xmlOpts.setDocumentType(RetConsReciCTeDocument.type);

	            RetConsReciCTeDocument docResp = RetConsReciCTeDocument.Factory.parse(respLote, xmlOpts);

	            xmlOpts = null;

	            Mensagem stat = MensagemBuilder.mensagem(docResp.getRetConsReciCTe().getCStat(), MODELO_ME.CTE);
	    		// A "lote recebido" status in the query response means the batch is still queued
	    		// on the server, so the loop sleeps for the configured interval and asks again;
	    		// any status other than received or processed ends the polling with a rejection.
	    		if (stat.isLoteRecebido()) {

	    			// A mensagem ainda não foi processada continuar o processamento
	                LOGGER.info("Lote ainda nao processado");
	    			Thread.sleep(intervaloms);
	    			continue;

	            } else if (stat.isLoteProcessado()) {

	            	// A mensagem foi processada com sucesso
	            	LOGGER.debug("Lote processado");
	                return docResp;
	                
	            } else {

	        		// A mensagem foi rejeitada por algum motivo
	            	LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciCTe().getXMotivo());
	                throw new LoteRejeitadoException(docResp.getRetConsReciCTe().getXMotivo(), null, stat);
	            }
	        }
        } catch (InterruptedException e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e).toString());
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e, respLote);
		}

        // O lote nao foi processado dentro do tempo previsto finaliza a tentativa
        throw new TimeoutProcessamentoLoteException(
        		String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
	}

	/** Gera e assina um XML referente ao cancelamento do CTe e manda enviar o cancelamento.
	 * @param cancelamento Informações do cancelamento.
	 * @param assinador Assinador digital.
	 * @return Retorno sobre o processamento do cancelamento, gerado pela SEFAZ.
	 * @throws FalhaComunicacaoException 
	 * @throws RespostaInvalidaException 
	 */
	public ProcCancCTeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador)
	throws FalhaComunicacaoException, RespostaInvalidaException {

		CancCTeDocument doc = montarDadosCancelamento(cancelamento);

		// Prepara o cabecalho que identifica a forca, a versao e etc
		MessageElement cabecalho = null;
	    Document docGerado = null;
       	try {
			cabecalho = montarCabecalho(SERVICOS.CANCELAMENTO, cancelamento.getChaveAcesso().getUfEmitente());
		} catch (Exception e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // Pega o conteudo do xml a ser enviado
        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		// assinatura digital
		assinador.setDocument(docGerado);
        assinar(assinador, docGerado, doc.getCancCTe().getDomNode().getLocalName(),
        		doc.getCancCTe().getInfCanc().getDomNode().getLocalName());

		// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
		MessageElement dados = this.removerPrefixos(new MessageElement(docGerado.getDocumentElement()));

        // Envia o cancelamento e obtem o retorno gerado pela SEFAZ
		String sendCancelamento = null;
        RetCancCTeDocument retCanc;
        try {
			sendCancelamento = this.client.sendCancelamento(cabecalho, dados);
			retCanc = null;
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			retCanc = RetCancCTeDocument.Factory.parse(sendCancelamento, new XmlOptions().setDocumentType(RetCancCTeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

        // Prepara o XML com o protocolo de cancelamento anexado ao pedido de cancelamento
		ProcCancCTeDocument procDoc = ProcCancCTeDocument.Factory.newInstance();
		TProcCancCTe proc = procDoc.addNewProcCancCTe();

		try {

            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(CancCTeDocument.type);

            // The signed document is parsed back into a typed object so that the stored
            // cancellation is exactly the signed XML sent to the server, together with the server
            // response.
            TCancCTe tcanc = CancCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), xmlOpts).getCancCTe();

            xmlOpts = null;

			proc.setCancCTe(tcanc);
			proc.setVersao(tcanc.getVersao());

		} catch (Exception e) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		proc.setRetCancCTe(retCanc.getRetCancCTe());

		return procDoc;
	}
	
	/**
	 * Remove o prefixo de dados e de seus elementos filho diretos.
	 * O prefixo será substituido por uma String vazia.
	 * 
	 * @param dados MessageElement onde os prefixo será removido.
	 * @return Será o resultado do metodo para não precisar conhececer a implementacao do MessageElement
	 */
	private MessageElement removerPrefixos(MessageElement dados) {
		dados.setPrefix("");
		Iterator<?> iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (next instanceof MessageElement) {
				((MessageElement)next).setPrefix("");
			}
		}
		return dados;
	}

	/** Envia o cancelamento a partir de um XML de cancelamento ja montado.
	 * @param xml XML do pedido de cancelamento.
	 * @return Retorno sobre o processamento do cancelamento, gerado pela SEFAZ.
	 * @throws FalhaComunicacaoException 
	 * @throws RespostaInvalidaException 
	 */
	public ProcCancCTeDocument cancelarXmlPronto(String xml)
	throws FalhaComunicacaoException, RespostaInvalidaException {

		CancCTeDocument cancCTeDocument = null;
		Document docGerado = null;
		try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(CancCTeDocument.type);
            cancCTeDocument = CancCTeDocument.Factory.parse(xml, xmlOpts);
            xmlOpts = null;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

        // Pega o conteudo do xml a ser enviado
        MessageElement cabecalho;
        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(xml);
			cabecalho = null;
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // Prepara o cabecalho que identifica a forca, a versao e etc
        try {
            // The header state comes from the access key inside the XML itself, not from a
            // separate parameter.
            String chaveAcessoCTE = cancCTeDocument.getCancCTe().getInfCanc().getChCTe();
			cabecalho = montarCabecalho(SERVICOS.CANCELAMENTO, new ChaveAcesso(chaveAcessoCTE).getUfEmitente());
		} catch (Exception e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // Envia o cancelamento e obtem o retorno gerado pela SEFAZ
        RetCancCTeDocument retCanc;

        try {
			// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
			MessageElement dados = this.removerPrefixos(new MessageElement(docGerado.getDocumentElement()));
        	// The overload used here wraps any client error in a communication failure, in the
        	// same way as the signed cancellation path.
        	retCanc = RetCancCTeDocument.Factory.parse(cancelar(cabecalho, dados));
		} catch (XmlException e1) {
			throw new RespostaInvalidaException(e1);
		}

        // Prepara o XML com o protocolo de cancelamento anexado ao pedido de cancelamento
		ProcCancCTeDocument procDoc = ProcCancCTeDocument.Factory.newInstance();
		TProcCancCTe proc = procDoc.addNewProcCancCTe();

		try {

			TCancCTe tcanc = CancCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado)).getCancCTe();

			proc.setCancCTe(tcanc);
			proc.setVersao(tcanc.getVersao());

		} catch (Exception e) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		proc.setRetCancCTe(retCanc.getRetCancCTe());

		return procDoc;
	}

	/**
	 * Envia o pedido de cancelamento ao webservice.
	 * 
	 * @param cabecalho cabecalho da mensagem
	 * @param strCancCte dados do cancelamento
	 * @return resposta do webservice
	 * @throws FalhaComunicacaoException
	 */
	public String cancelar(MessageElement cabecalho, MessageElement strCancCte)
	throws FalhaComunicacaoException {
		try {
			return this.client.sendCancelamento(cabecalho, strCancCte);
	 	} catch (Exception e) {
	 		throw new FalhaComunicacaoException(e);
	 	}
	}

	/** Gera e assina um XML referente a inutilizacao da numeracao e manda inutilizar com os dados.
	 * @param einut Informações da numeracao a ser inutilizada.
	 * @param assinador Assinador digital
	 * @return Retorno sobre o processamento da inutilizacao, gerado pela SEFAZ.
	 * @throws FalhaComunicacaoException 
	 * @throws RespostaInvalidaException 
	 */
	public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador)
	throws FalhaComunicacaoException, RespostaInvalidaException {

		InutCTeDocument doc = montarDadosInutilizacao(einut);

		// Prepara o cabecalho que identifica a forca, a versao e etc
	    Document docGerado = null;
        MessageElement cabecalho = null;
        try {
			cabecalho = montarCabecalho(SERVICOS.INUTILIZACAO, einut.getUf());
		} catch (Exception e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // Pega o conteudo do xml a ser enviado
        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

        // assinatura digital
		assinador.setDocument(docGerado);
        assinar(assinador, docGerado, doc.getInutCTe().getDomNode().getLocalName(), 
        		doc.getInutCTe().getInfInut().getDomNode().getLocalName());

		// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// TODO : Efetuar a correccao procurando pelo caminho correto
		Iterator<?> iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			((MessageElement)iterator.next()).setPrefix("");
		}

        // Envia a inutilizacao e obtem o retorno gerado pela SEFAZ
		String sendInutilizacao = null;
        RetInutCTeDocument retInut;

        try {
			sendInutilizacao = this.client.sendInutilizacao(cabecalho, dados);
			retInut = null;
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

        try {
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(RetInutCTeDocument.type);
            retInut = RetInutCTeDocument.Factory.parse(sendInutilizacao, xmlOpts);
            xmlOpts = null;
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

        // Prepara o XML com o protocolo de inutilizacao anexado ao pedido de inutilizacao
		ProcInutCTeDocument procDoc = ProcInutCTeDocument.Factory.newInstance();
		TProcInutCTe proc = procDoc.addNewProcInutCTe();

		try {

            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(InutCTeDocument.type);

            TInutCTe tinut = InutCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), xmlOpts).getInutCTe();

            xmlOpts = null;

			proc.setInutCTe(tinut);
			proc.setVersao(tinut.getVersao());

		} catch (Exception e) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		proc.setRetInutCTe(retInut.getRetInutCTe());

		return procDoc;
	}


    /** Consulta o status do servico de CTe na UF informada.
     * @param uf Unidade federativa a ser consultada.
     * @return Retorno da consulta de status, gerado pela SEFAZ.
     * @throws FalhaComunicacaoException 
     * @throws RespostaInvalidaException 
     */
    public RetConsStatServCteDocument consultarStatusServico(UF uf)
    throws FalhaComunicacaoException, RespostaInvalidaException {

        ConsStatServCteDocument doc = montarDadosConsultaStatServ(uf);

        // Prepara o cabecalho que identifica a forca, a versao e etc
        Document docGerado = null;
        MessageElement cabecalho = null;
        try {
            cabecalho = montarCabecalho(SERVICOS.STATUS_SERVICO, uf);
        } catch (Exception e1) {
            throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
        }

        // Pega o conteudo do xml a ser enviado
        try {
            // converte o objeto para DocumentElement
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
        } catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
            throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
        }

        // Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
        MessageElement dados = new MessageElement(docGerado.getDocumentElement());
        dados.setPrefix("");

        // Pega o resultado do processamento
        String retConsStat = null;
        try {
            retConsStat = this.client.sendConsultaStatServ(cabecalho, dados);
        } catch (Exception e) {
            throw new FalhaComunicacaoException(e);
        }

        // Converte a string para o retorno da consulta de status
        try {
            return RetConsStatServCteDocument.Factory.parse(retConsStat);
        } catch (Exception e) {
            throw new RespostaInvalidaException(e);
        }
    }
	
	
	/**
	 * Envia um pedido de consulta de CTe.
	 * 
	 * @param chaveAcessoCTe Informações para consulta da CTE.
	 * @return Retorno da consulta.
	 * @throws FalhaComunicacaoException 
	 * @throws RespostaInvalidaException 
	 */
	public RetConsSitCTeDocument consultarCTe(ChaveAcesso chaveAcessoCTe)
	throws FalhaComunicacaoException, RespostaInvalidaException {

		MessageElement cabecalho = null;
		
		try {
			// The state for the header comes from the access key of the queried CTe.
			cabecalho = montarCabecalho(SERVICOS.CONSULTA_CT, chaveAcessoCTe.getUfEmitente());
		} catch (Exception e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		ConsSitCTeDocument doc = montarDadosConsultaCTE(chaveAcessoCTe);

        // Pega o conteudo do xml a ser enviado
		Document docGerado = null;
        try {
	        // converte o objeto para DocumentElement
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e1) {
            // TODO: criar uma exception para problemas na montagem do xml a ser enviado
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		// Converte para o Messageelement, o xml precisa remover os namespaces que o XmlBeans acrescenta
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

        // Pega o resultado do processamento
		String retConsultaCte = null;
		try {
			retConsultaCte = this.client.sendConsultaNota(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

        // Converte a string para o retorno da consulta do CTe
        try {
			return RetConsSitCTeDocument.Factory.parse(retConsultaCte);
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Altera os valores de configuracao da negocio para comunicar com a CTe
	 * @param conf a configuracao; se nula, usa a configuracao padrao
	 */
	public void setNComunicacaoCTEConfig(INComunicacaoMEConfig conf) {
		// A null configuration falls back to the default, and the new configuration is also pushed
		// to the client when there is one, so both stay in step.
		this.conf = (conf == null ? new NComunicacaoCTEDefaultConfig() : conf);
		if (this.client != null) {
			this.client.setCTEClientConfig(this.conf);
		}
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		// Delegates to the client, so this throws when the object was built with a null client.
		return this.client.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return this.ambiente;
	}
	
}
