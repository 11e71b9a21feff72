/*
 * Talks to the MDF-e 3.00 web services: sends lots, polls their receipts, registers events, checks
 * service status and document status, lists documents not yet closed, and runs DF-e distribution.
 * Each public operation follows the same path. It builds an XmlBeans request, turns it into a DOM
 * element, and pairs it with a SOAP header that montarCabecalho fills from a shared template. The
 * pair goes through the client, and the reply is parsed back into a typed document or returned as
 * a raw string. The client's ambiente config sets the version of every request and header, while
 * comunicacaoConfig sets the receipt polling pace.
 */
package br.com.zenmeren.mdfe3_00.negocio;

import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.NComunicacaoDfeSender;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.evento.DfeXmlEventoFactory;
import br.com.zenmeren.mdfe1_00.client.MDFE1_00Client;
import br.com.zenmeren.mdfe3_00.client.MDFE3_00Client;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteConfig;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.mdfe3_00.ConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.ConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.ConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EnviMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetEnviMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetEventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TConsReciMDFe;
import br.inf.portalfiscal.mdfe3_00.TConsSitMDFe;
import br.inf.portalfiscal.mdfe3_00.TConsStatServ;
import br.inf.portalfiscal.mdfe3_00.TEvento;
import br.inf.portalfiscal.mdfe3_00.TProcEvento;
import br.inf.portalfiscal.mdfe3_00.TRetEnviMDFe;
import br.inf.portalfiscal.mdfe3_00.TRetEvento;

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
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class NComunicacaoMDFe3_00 extends NComunicacaoDFE {
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoMDFe3_00.class);
	/**
	 * SOAP header template with ${namespaceURI}, ${cUF} and ${versaoDados} placeholders, read once
	 * at class load and shared by every instance; montarCabecalho never changes it, only copies of
	 * it.
	 */
	private static final String CABECALHO;

	static {
		try {
			// An IOException is rethrown unchecked, so a missing template makes class
			// initialisation fail with ExceptionInInitializerError instead of leaving a null
			// header.
			CABECALHO = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/mdfe/negocio/template/cabecalho.xml"), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	private final TIPO_AMBIENTE ambiente;
	/**
	 * Holds the MDFE3_00Client passed to the constructors; all send* calls and
	 * getClientAmbienteConfig go through it.
	 */
	private final MDFE1_00Client client;
	/**
	 * Not final, so setComunicacaoConfig can swap it later; buscarRespostaLote reads interval and
	 * timeout from it on each call.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;
	/**
	 * Set only by the two constructors that take an IAmbienteConfig; with the other two it stays
	 * null and getAmbienteConfig returns null.
	 */
	private IAmbienteConfig ambienteConfig;

	public NComunicacaoMDFe3_00(TIPO_AMBIENTE ambiente, MDFE3_00Client client) {
		this(ambiente, client, null);
	}

	public NComunicacaoMDFe3_00(TIPO_AMBIENTE ambiente, MDFE3_00Client client, INComunicacaoMEConfig config) {
		super(client);
		this.ambiente = ambiente;
		this.client = client;
		// A null config falls back to NComunicacaoMDFe3_00DefaultConfig, so comunicacaoConfig is
		// never null after construction.
		this.setComunicacaoConfig(config == null ? new NComunicacaoMDFe3_00DefaultConfig() : config);
	}

	public NComunicacaoMDFe3_00(TIPO_AMBIENTE ambiente, IAmbienteConfig ambienteConfig, INComunicacaoMEConfig config) {
		this(ambiente, new MDFE3_00Client(ambienteConfig, config), config);
		// Assigned after the chained constructor returns, because this(...) must be the first
		// statement.
		this.ambienteConfig = ambienteConfig;
	}

	public NComunicacaoMDFe3_00(TIPO_AMBIENTE amb, IAmbienteConfig ambienteConfig, IMEFacadeConfig conf) {
		this(amb, new MDFE3_00Client(ambienteConfig, conf), conf);
		this.ambienteConfig = ambienteConfig;
	}

	/**
	 * Builds the SOAP header for one service and state. The version comes from the client's
	 * ambiente config and the namespace from the service, and both are substituted into a copy of
	 * CABECALHO. A blank namespace means the service has no endpoint, so it fails before any
	 * request is built.
	 */
	private MessageElement montarCabecalho(IServicoDFe servico, UF uf) throws Exception {
		String versaoDados = this.getClientAmbienteConfig().getVersaoCabecalho(servico);
		String namespaceURI = servico.getNamespaceURI();
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NF-e: " + servico.getTagName());
		}
		
		String cabecalho = CABECALHO.replace("${namespaceURI}", namespaceURI).replace("${cUF}", uf.getCodIbgeString()).replace("${versaoDados}", versaoDados);
		MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// Clears the prefix so the header element is written without a namespace prefix, as is
		// done for every request body in this class.
		messageElement.setPrefix("");
		return messageElement;
	}

	/**
	 * Signs doc in place: AssinaturaME gets the document, then signs the element named tag using
	 * subTag as the signed part. Any failure is logged and rethrown unchecked.
	 */
	public void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			NComunicacaoMDFe3_00.LOGGER.error("Erro inesperado: " + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	/**
	 * Builds the situation query by access key, using the key without mask, a fixed "CONSULTAR"
	 * service text, and the version configured for CONSULTA.
	 */
	private ConsSitMDFeDocument montarDadosConsultaNFE(ChaveAcesso chaveAcesso) {
		ConsSitMDFeDocument consDoc = ConsSitMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitMDFeDocument.type));
		TConsSitMDFe cons = consDoc.addNewConsSitMDFe();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setChMDFe(chaveAcesso.getNoMask());
		cons.setXServ("CONSULTAR");
		cons.setVersao(this.getClientAmbienteConfig().getVersaoCabecalho(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA));
		return consDoc;
	}

	/**
	 * Builds the service status query; its version comes from STATUS_SERVICO in the client's
	 * ambiente config.
	 */
	private ConsStatServMDFeDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServMDFeDocument doc = ConsStatServMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServMDFeDocument.type));
		TConsStatServ cons = doc.addNewConsStatServMDFe();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setXServ("STATUS");
		cons.setVersao(this.getClientAmbienteConfig().getVersaoCabecalho(MDFE3_00AmbienteConfig.SERVICOS.STATUS_SERVICO));
		return doc;
	}

	/**
	 * Builds the receipt query for a lot number, versioned as RET_RECEPCAO.
	 */
	private ConsReciMDFeDocument montarDadosConsultaRecibo(String nProtReci) {
		ConsReciMDFeDocument docEnvi = ConsReciMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciMDFeDocument.type));
		TConsReciMDFe cons = docEnvi.addNewConsReciMDFe();
		cons.setNRec(nProtReci);
		cons.setVersao(this.getClientAmbienteConfig().getVersaoCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO));
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		return docEnvi;
	}

	/**
	 * Sends a lot and checks its immediate reply. The lot is parsed only to read cUF for the
	 * header, and the original string is what gets sent. A lot that does not parse, or a header
	 * that cannot be built, fails unchecked before anything is sent.
	 */
	public RetEnviMDFeDocument enviarLote(String lote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		EnviMDFeDocument doc;
		try {
			doc = EnviMDFeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviMDFeDocument.type));
		} catch (XmlException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement cabecalho;
		try {
			UF uf = UF.fromCodigo(doc.getEnviMDFe().getMDFe().getInfMDFe().getIde().getCUF().toString());
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		String respostaEnvio = NComunicacaoDfeSender.sendLote(client, cabecalho, lote);
		RetEnviMDFeDocument retEnvi;
		try {
			retEnvi = RetEnviMDFeDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetEnviMDFeDocument.type));
		} catch (XmlException e) {
			// An unparseable reply becomes RespostaInvalidaException carrying the raw response
			// text, so the caller can still see what came back.
			throw new RespostaInvalidaException(e, respostaEnvio);
		}
		TRetEnviMDFe retEnviMDFe = retEnvi.getRetEnviMDFe();
		TRetEnviMDFe.InfRec infRec = retEnviMDFe.getInfRec();
		Mensagem cStat = MensagemBuilder.mensagem(retEnviMDFe.getCStat(), MODELO_ME.MDFE);
		// infRec or its dhRecbto can be absent from the reply; both cases pass null to
		// validarCstat.
		Date dhRecbto = infRec != null && infRec.getDhRecbto() != null ? infRec.getDhRecbto().getTime() : null;
		// retEnvi is returned only if validarCstat does not throw for this cStat and message.
		NComunicacaoDfeSender.validarCstat(cStat, retEnviMDFe.getXMotivo(), dhRecbto);
		return retEnvi;
	}

	/**
	 * The state is taken from the first two digits of the receipt number; a receipt starting with
	 * 35 passes "35" to UF.fromCodigo.
	 */
	public RetConsReciMDFeDocument buscarRespostaLote(long nProtRec) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return this.buscarRespostaLote(nProtRec, uf);
	}

	/**
	 * Polls the receipt until the lot leaves the "received" state or the time limit passes. A
	 * processed lot returns its reply. Any other final status throws LoteRejeitadoException.
	 * Running out of time throws TimeoutProcessamentoLoteException.
	 */
	public RetConsReciMDFeDocument buscarRespostaLote(long nProtRec, UF uf) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		int intervalo = this.comunicacaoConfig.getIntervaloConsultasSeg();
		int timeout = this.comunicacaoConfig.getTempoMaximoProcessamentoSeg();
		// The deadline counts from the moment this method is called, not from the time the lot was
		// received.
		Date dhRecbto = new Date();
		ConsReciMDFeDocument doc = this.montarDadosConsultaRecibo(String.valueOf(nProtRec));
		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// timeout * 1000L widens to long before multiplying, so large second values cannot
		// overflow int. With timeout 60 and interval 5, a request goes out about every 5 seconds
		// until 60 seconds after the call began.
		Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
		long intervaloms = intervalo * 1000L;
		String respLote = null;
		try {
			// The deadline is checked before each request, so a timeout of 0 or less throws the
			// timeout exception without sending anything.
			while (new Date().compareTo(dataFim) <= 0) {
				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					// Any client error on a single poll ends the loop at once; it is not retried.
					throw new FalhaComunicacaoException(e.getMessage(), e);
				}
				RetConsReciMDFeDocument docResp = RetConsReciMDFeDocument.Factory.parse(respLote, new XmlOptions().setDocumentType(RetConsReciMDFeDocument.type));
				Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciMDFe().getCStat(), MODELO_ME.MDFE);
				// A "received, not yet processed" status is the only case that loops again, after
				// sleeping intervaloms.
				if (cStat.isLoteRecebido()) {
					LOGGER.info("Lote ainda nao processado");
					Thread.sleep(intervaloms);
				} else {
					if (cStat.isLoteProcessado()) {
						LOGGER.debug("Lote processado");
						return docResp;
					}
					LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciMDFe().getXMotivo());
					throw new LoteRejeitadoException(docResp.getRetConsReciMDFe().getXMotivo(), null, cStat);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.warn(e.getMessage(), e);
			// Restores the interrupt flag before leaving, so code further up the stack can still
			// see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Erro inesperado: " + e);
		} catch (XmlException e) {
			// respLote here is the reply whose parse failed, so the exception carries that text.
			throw new RespostaInvalidaException(e, respLote);
		}
		throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
	}

	/**
	 * Registers an event built from eEvento. The factory builds the XML with the RECEPCAO_EVENTO
	 * version and the environment code, and the header uses the event's organ code as its state.
	 * The DOM is signed, then wrapped and sent, and the reply is merged by parseRetornoEvento.
	 */
	public ProcEventoMDFeDocument registrarEvento(EEventoDFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		EventoMDFeDocument envEvento;
		try {
			envEvento = (EventoMDFeDocument) DfeXmlEventoFactory.getFactory(VERSAO_ME.MDFE_3_00).montarXmlEvento(eEvento, this.getClientAmbienteConfig().getVersaoCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO), this.ambiente.getValueString());
		} catch (Exception e) {
			throw new RuntimeException("Erro ao montar evento de MDFe para envio " + e.getMessage(), e);
		}
		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getCodOrgao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// Signing must happen on docGerado before it is wrapped in dados, since dados is built
		// from that same document element; the tag and sub-tag names are read from the event's own
		// DOM nodes.
		this.assinar(assinador, docGerado, envEvento.getEventoMDFe().getDomNode().getLocalName(), envEvento.getEventoMDFe().getInfEvento().getDomNode().getLocalName());
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		
		// Clears the prefix on each Signature element inside the wrapped message before it is
		// sent.
		this.setPrefixAssinatura(dados);
		
		dados.setPrefix("");
		ProcEventoMDFeDocument procDoc = this.parseRetornoEvento(cabecalho, docGerado, dados);
		return procDoc;
	}

	/**
	 * Raw event send. It returns the reply string unparsed and turns any client error into
	 * FalhaComunicacaoException.
	 */
	public String registrarEvento(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return client.sendEvento(cabecalho, strEven);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Sends an event XML supplied by the caller as it is; assinar is never called here. The header
	 * state comes from the first two characters of chMDFe inside the event.
	 */
	public ProcEventoMDFeDocument registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		EventoMDFeDocument envEventoDoc;
		try {
			envEventoDoc = EventoMDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EventoMDFeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement cabecalho;
		try {
			UF uf = UF.fromCodigo(envEventoDoc.getEventoMDFe().getInfEvento().getChMDFe().substring(0, 2));
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		Document docGerado;
		try {
			// The XML is parsed a second time into DOM because sending needs a DOM element, while
			// the XmlBeans parse above was only used to read the key.
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		
		this.setPrefixAssinatura(dados);
		
		ProcEventoMDFeDocument procDoc = this.parseRetornoEvento(cabecalho, docGerado, dados);
		return procDoc;
	}

	/**
	 * Sends the prepared event and joins it with the reply into a procEventoMDFe. The event part
	 * is parsed again from docGerado, so it includes any signature added before sending, and its
	 * version becomes the version of the proc document.
	 */
	private ProcEventoMDFeDocument parseRetornoEvento(MessageElement cabecalho, Document docGerado, MessageElement dados) throws FalhaComunicacaoException, RespostaInvalidaException {
		TRetEvento retEvento;
		try {
			RetEventoMDFeDocument retEnvDoc = RetEventoMDFeDocument.Factory.parse(this.registrarEvento(cabecalho, dados), new XmlOptions().setDocumentType(RetEventoMDFeDocument.type));
			retEvento = retEnvDoc.getRetEventoMDFe();
		} catch (XmlException e) {
			// Parse failure of the reply is reported without the raw text, unlike enviarLote.
			throw new RespostaInvalidaException(e);
		}
		ProcEventoMDFeDocument procDoc = ProcEventoMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoMDFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoMDFe();
		try {
			TEvento tEvento = EventoMDFeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(EventoMDFeDocument.type)).getEventoMDFe();
			proc.setEventoMDFe(tEvento);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		proc.setRetEventoMDFe(retEvento);
		return procDoc;
	}

	public RetConsStatServMDFeDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The request body carries no state; uf only chooses the header's cUF.
		ConsStatServMDFeDocument doc = this.montarDadosConsultaStatServ(uf);
		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.STATUS_SERVICO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		String retConsStat;
		try {
			retConsStat = client.sendConsultaStatServ(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		try {
			return RetConsStatServMDFeDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServMDFeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	public RetConsSitMDFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		MessageElement cabecalho;
		try {
			// The header's state is the issuer state taken from the access key.
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA, chaveAcesso.getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		ConsSitMDFeDocument doc = this.montarDadosConsultaNFE(chaveAcesso);
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		String retConsultaCte;
		try {
			retConsultaCte = client.sendConsultaNota(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		try {
			return RetConsSitMDFeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitMDFeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Queries documents not yet closed and returns the raw reply string. The configured version
	 * overwrites the one in consMDFeNaoEnc only when it is not blank; otherwise the caller's value
	 * is kept. The caller's object is modified either way.
	 */
	public String consultarNaoEncerradas(ConsMDFeNaoEnc consMDFeNaoEnc) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS, consMDFeNaoEnc.getUf());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		String versaoCabecalho = this.getClientAmbienteConfig().getVersaoCabecalho(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS);
		if (StringUtils.isNotBlank(versaoCabecalho)) {
			consMDFeNaoEnc.setVersao(versaoCabecalho);
		}
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(consMDFeNaoEnc.getXmlText());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		try {
			return client.sendConsultaNaoEncerradas(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * The client's ambiente config, which supplies every request and header version here, unlike
	 * getAmbienteConfig, which returns the field set only by some constructors.
	 */
	public IAmbienteConfig getClientAmbienteConfig() {
		return this.client.getAmbienteConfig();
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ambienteConfig;
	}

	/**
	 * Sends a DF-e distribution request, with cUF taken from distDFe, and returns the reply as an
	 * unparsed string.
	 */
	public String distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(MDFE3_00AmbienteConfig.SERVICOS.DIST_DFE_INT, distDFe.getUfType());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado ao montar o cabecalho: " + e.getMessage(), e);
		}
		
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(distDFe.getXmlText());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		
		try {
			return client.sendDistribuicaoDFe(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	// Remove recursivamente o prefixo dos elementos Signature
	private void setPrefixAssinatura(MessageElement dados) {
		// Children that are not MessageElement, such as text nodes, are skipped. Recursion stops
		// at a Signature, so nothing inside it is visited.
		Iterator iterator = dados.getChildElements();

		while(iterator.hasNext()) {
			Object next = iterator.next();
			
			if(next instanceof MessageElement) {
				
				if(((MessageElement) next).getLocalName().equals("Signature")) {
					((MessageElement) next).setPrefix("");
				} else {
					this.setPrefixAssinatura((MessageElement)next);					
				}
				
			}
		}
	}

	/**
	 * Replacing the config affects only later buscarRespostaLote calls; a poll already running
	 * keeps the interval and timeout it read at its start.
	 */
	public void setComunicacaoConfig(INComunicacaoMEConfig comunicacaoConfig) {
		this.comunicacaoConfig = comunicacaoConfig;
	}
	
	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return this.ambiente;
	}
}
