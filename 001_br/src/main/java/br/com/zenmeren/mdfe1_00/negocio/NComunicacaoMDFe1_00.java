/*
 * Sends requests to the MDF-e web services and reads their replies. Each public operation builds
 * the SOAP header for a service and UF from a classpath template, builds the XML body with
 * XMLBeans or parses it from text, turns the body into an Axis MessageElement, sends it through
 * the MDFE1_00Client, and turns failures into the checked exceptions it declares. Batch submission
 * returns the receipt, and buscarRespostaLote polls that receipt until the batch is processed,
 * rejected or out of time. Events are assembled from an EEventoDFe, signed, sent, and then joined
 * with the reply into a procEventoMDFe document. The environment and client are fixed at
 * construction, and the communication config supplies the polling interval and time limit.
 */
package br.com.zenmeren.mdfe1_00.negocio;

import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe1_00.client.MDFE1_00Client;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteConfig;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.mdfe.ConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.ConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe.ConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe.EnviMDFeDocument;
import br.inf.portalfiscal.mdfe.EvCancMDFeDocument;
import br.inf.portalfiscal.mdfe.EvEncMDFeDocument;
import br.inf.portalfiscal.mdfe.EvIncCondutorMDFeDocument;
import br.inf.portalfiscal.mdfe.EventoMDFeDocument;
import br.inf.portalfiscal.mdfe.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe.RetEnviMDFeDocument;
import br.inf.portalfiscal.mdfe.RetEventoMDFeDocument;
import br.inf.portalfiscal.mdfe.TAmb;
import br.inf.portalfiscal.mdfe.TCOrgaoIBGE;
import br.inf.portalfiscal.mdfe.TCodUfIBGEEX;
import br.inf.portalfiscal.mdfe.TConsReciMDFe;
import br.inf.portalfiscal.mdfe.TConsSitMDFe;
import br.inf.portalfiscal.mdfe.TConsStatServ;
import br.inf.portalfiscal.mdfe.TEvento;
import br.inf.portalfiscal.mdfe.TProcEvento;
import br.inf.portalfiscal.mdfe.TRetEvento;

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
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class NComunicacaoMDFe1_00 extends NComunicacaoDFE {
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoMDFe1_00.class);
	/**
	 * Header template text, loaded once when the class is initialized and shared by every
	 * instance; montarCabecalho fills its placeholders per call.
	 */
	private static final String CABECALHO;
	/**
	 * Environment whose value string is written as tpAmb into every request body built here.
	 */
	private final TIPO_AMBIENTE ambiente;
	private final MDFE1_00Client client;
	/**
	 * Supplies the polling interval and maximum wait used by buscarRespostaLote; the constructors
	 * never leave it null.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;
	/**
	 * Set only by the two constructors that take an IAmbienteConfig; the other two leave it null,
	 * so getAmbienteConfig then returns null even though the client has its own config.
	 */
	private IAmbienteConfig ambienteConfig;

	static {
		try {
			// A failed read becomes a RuntimeException thrown from the static initializer, so the
			// class fails to initialize and cannot be used.
			CABECALHO = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/mdfe/negocio/template/cabecalho.xml"), "UTF-8");
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as the three-argument form with no config, so the default config supplies the polling
	 * values.
	 */
	public NComunicacaoMDFe1_00(TIPO_AMBIENTE ambiente, MDFE1_00Client client) {
		this(ambiente, client, null);
	}

	public NComunicacaoMDFe1_00(TIPO_AMBIENTE ambiente, MDFE1_00Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		// A null config is replaced by a default, which keeps comunicacaoConfig non-null for
		// buscarRespostaLote.
		setComunicacaoConfig(config == null ? new NComunicacaoMDFe1_00DefaultConfig() : config);
	}

	public NComunicacaoMDFe1_00(TIPO_AMBIENTE ambiente, IAmbienteConfig ambienteConfig, INComunicacaoMEConfig config) {
		// The same config object is handed to the new client and also kept for polling.
		this(ambiente, new MDFE1_00Client(ambienteConfig, config), config);
		this.ambienteConfig = ambienteConfig;
	}

	public NComunicacaoMDFe1_00(TIPO_AMBIENTE amb, IAmbienteConfig ambienteConfig, IMEFacadeConfig conf) {
		// conf is passed where an INComunicacaoMEConfig is expected, so it also drives the polling
		// interval and timeout.
		this(amb, new MDFE1_00Client(ambienteConfig, conf), conf);
		this.ambienteConfig = ambienteConfig;
	}

	/**
	 * Monta o cabecalho SOAP a partir do template, preenchendo namespace,
	 * UF e versao dos dados do servico.
	 */
	private MessageElement montarCabecalho(IServicoDFe servico, UF uf) throws Exception {
		// The header version comes from the client's environment config, not from the
		// ambienteConfig field, so it works with every constructor.
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho(servico);
		String namespaceURI = servico.getNamespaceURI();
		// A service with no namespace URI cannot be called, so this fails before anything is sent.
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException("a\u00e7\u00e3o n\u00e3o implementada pela SEFAZ para o projeto piloto da NF-e: " + servico.getTagName());
		}
		// Plain text substitution of the three placeholders; for example the namespace URI, the
		// UF's IBGE code string and the version for the service are dropped into the template as
		// they are, with no XML escaping.
		String cabecalho = CABECALHO
			.replace("${namespaceURI}", namespaceURI)
			.replace("${cUF}", uf.getCodIbgeString())
			.replace("${versaoDados}", versaoDados);

		MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// Clearing the prefix makes the header element be written without a namespace prefix.
		messageElement.setPrefix("");
		return messageElement;
	}

	/**
	 * Any signing failure is logged and rethrown unchecked, so callers of registrarEvento see a
	 * RuntimeException instead of the signer's checked one.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		}
		catch (Exception e) {
			LOGGER.error("Erro inesperado: " + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	private ConsSitMDFeDocument montarDadosConsultaNFE(ChaveAcesso chaveAcesso) {
		ConsSitMDFeDocument consDoc = ConsSitMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitMDFeDocument.type));
		TConsSitMDFe cons = consDoc.addNewConsSitMDFe();
		// Environment, key without mask, the fixed service name and the version for the CONSULTA
		// service together make the situation query body.
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setChMDFe(chaveAcesso.getNoMask());
		cons.setXServ("CONSULTAR");
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA));
		return consDoc;
	}

	/**
	 * The uf argument is not written into the body; it only matters to the header built by the
	 * caller.
	 */
	private ConsStatServMDFeDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServMDFeDocument doc = ConsStatServMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServMDFeDocument.type));
		TConsStatServ cons = doc.addNewConsStatServMDFe();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setXServ("STATUS");
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.STATUS_SERVICO));
		return doc;
	}

	private EventoMDFeDocument montarDadosEventoMDFe(EEventoDFe evento) {
		EventoMDFeDocument enventoDoc = EventoMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EventoMDFeDocument.type));
		TEvento enventoNFe = enventoDoc.addNewEventoMDFe();
		// The same version is used for the eventoMDFe element and, below, for detEvento's
		// versaoEvento.
		String versaoEvento  = client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO);
		enventoNFe.setVersao(versaoEvento);

		TEvento.InfEvento infEvento = enventoNFe.addNewInfEvento();
		TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();

		// Builds the event Id as "ID" + event type id + access key + sequence number formatted
		// with the pattern "00".
		StringBuilder idEvento = new StringBuilder();
		idEvento.append("ID");
		idEvento.append(evento.getTipoEvento().getTipoId().toString());
		idEvento.append(evento.getChaveAcessoString());
		idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
		infEvento.setId(idEvento.toString());

		UF cOrgao;
		// The organ code comes from the event, and is replaced by the national-environment code
		// when that UF reports isAmbienteNacionalNFe.
		cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
		if (cOrgao.isAmbienteNacionalNFe()) {
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}

		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
		infEvento.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		UCpfCnpj cpfCnpj = evento.getCnpjAutor();
		infEvento.setCNPJ(cpfCnpj.getNoMask());
		infEvento.setChMDFe(evento.getChaveAcessoString());
		// Event date and time are written to the second with no time zone part.
		infEvento.setDhEvento(Data.formatar(evento.getDhEvento(), "yyyy-MM-dd'T'HH:mm:ss"));
		infEvento.setTpEvento(evento.getTipoEvento().getTipoId().toString());
		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

		detEvento.setVersaoEvento(client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO));

		// XMLBeans cannot take the event-specific element as a typed child here, so it is inserted
		// as text at the end of detEvento and turned back into elements by the reparse below.
		XmlCursor cursor = detEvento.newCursor();
		cursor.toEndToken();
		cursor.insertChars(XmlBeanUtil.xmlText(criarNodeEvento(evento), false));

		// o no do evento entra como texto; tira os marcadores CDATA para que seja lido como XML
		String s = XmlBeanUtil.xmlText(enventoDoc);
		s = s.replace("<![CDATA[", "").replace("]]>", "");

		try {
			// If the reparse fails, the error is logged and null is returned to the caller.
			return EventoMDFeDocument.Factory.parse(s, new XmlOptions().setDocumentType(EventoMDFeDocument.type));
		}
		catch (XmlException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * nProtReci is the receipt number as text; the version comes from the RET_RECEPCAO service.
	 */
	private ConsReciMDFeDocument montarDadosConsultaRecibo(String nProtReci) {
		ConsReciMDFeDocument docEnvi = ConsReciMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciMDFeDocument.type));
		TConsReciMDFe cons = docEnvi.addNewConsReciMDFe();
		cons.setNRec(nProtReci);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RET_RECEPCAO));
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

		return docEnvi;
	}

	/**
	 * Builds the element placed inside detEvento, chosen by event type; only cancellation, closing
	 * and driver inclusion are handled, and any other type throws IllegalArgumentException.
	 */
	private XmlObject criarNodeEvento(EEventoDFe evento) {
		switch (evento.getTipoEvento()) {
			case CANCELAMENTO: {
			  EvCancMDFeDocument evCancMDFeDocument = EvCancMDFeDocument.Factory.newInstance();
				EvCancMDFeDocument.EvCancMDFe evCancMDFe = evCancMDFeDocument.addNewEvCancMDFe();
				// The description enum is looked up from the event type's description text, so
				// that text must match a value allowed by the schema.
				evCancMDFe.setDescEvento(EvCancMDFeDocument.EvCancMDFe.DescEvento.Enum.forString(evento.getTipoEvento().getDescricao()));
				evCancMDFe.setNProt(evento.getNProtStatusDFe().toString());
				evCancMDFe.setXJust(evento.getJustificativa());
				return evCancMDFeDocument;
			}
			case ENCERRAMENTO: {
				EvEncMDFeDocument evEncMDFeDocument = EvEncMDFeDocument.Factory.newInstance();
				EvEncMDFeDocument.EvEncMDFe evEncMDFe = evEncMDFeDocument.addNewEvEncMDFe();
				evEncMDFe.setDescEvento(EvEncMDFeDocument.EvEncMDFe.DescEvento.Enum.forString(evento.getTipoEvento().getDescricao()));
				evEncMDFe.setNProt(evento.getNProtStatusDFe().toString());

				// Closing date, municipality and UF are filled only when the event is an
				// EEventoNFe; for any other event type the element carries just the description
				// and the protocol number.
				Date dataEncerramento = null;

				if (evento instanceof EEventoNFe) {
					EEventoNFe eventoNFe = (EEventoNFe) evento;

					if(eventoNFe.getDtEncerramento() != null) {
						dataEncerramento = eventoNFe.getDtEncerramento();
					} else {
						// With no closing date given, today's date is used, formatted below as
						// yyyy-MM-dd.
						dataEncerramento = new Date();
					}

					evEncMDFe.setDtEnc(Data.formatar(dataEncerramento, "yyyy-MM-dd"));
					evEncMDFe.setCMun(eventoNFe.getCodMunEncerramento().toString());
					evEncMDFe.setCUF(TCodUfIBGEEX.Enum.forString(eventoNFe.getUfEncerramento().getCodIbgeString()));
				}
				return evEncMDFeDocument;
			}
			case INCLUSAO_CONDUTOR: {
				// Driver inclusion needs the driver's name and CPF, which only EEventoNFe
				// provides, so other event classes are refused.
				if (evento instanceof EEventoNFe) {
					EEventoNFe eventoNFe = (EEventoNFe) evento;

					EvIncCondutorMDFeDocument evIncCondutorMDFeDocument = EvIncCondutorMDFeDocument.Factory.newInstance();
					EvIncCondutorMDFeDocument.EvIncCondutorMDFe evIncCondutorMDFe = evIncCondutorMDFeDocument.addNewEvIncCondutorMDFe();
					evIncCondutorMDFe.setDescEvento(EvIncCondutorMDFeDocument.EvIncCondutorMDFe.DescEvento.INCLUSAO_CONDUTOR);

					EvIncCondutorMDFeDocument.EvIncCondutorMDFe.Condutor newCondutor = evIncCondutorMDFe.addNewCondutor();
					newCondutor.setXNome(eventoNFe.getNomeCondutor());
					newCondutor.setCPF(eventoNFe.getCpfCondutorString());

					return evIncCondutorMDFeDocument;
				}
				throw new IllegalArgumentException("Evento INCLUSAO_CONDUTOR somente aplicavel a instancia de EEventoNFe");
			}
			default:
				throw new IllegalArgumentException(String.format("tipo de evento %s nao suportado pelo modelo MDFe ",
						evento.getTipoEvento().getDescricao()));
		}

	}

	public RetEnviMDFeDocument enviarLote(String lote) throws FalhaComunicacaoException,
	    FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		EnviMDFeDocument doc;
		MessageElement cabecalho;
		try {
			// The batch is parsed as typed XML only to validate it and to read the UF; the text
			// itself is parsed again below into the DOM that is sent.
			doc = EnviMDFeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviMDFeDocument.type));
			cabecalho = null;
		}
		catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		Document docGerado;
		try {
			// The header UF is the cUF of the ide block of the manifest inside the batch.
			UF uf = UF.fromCodigo(doc.getEnviMDFe().getMDFe().getInfMDFe().getIde().getCUF().toString());
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO, uf);
			docGerado = null; // só pra não dar erro de compilação abaixo
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}
		try {
			docGerado = DOMUtil.parse(lote);
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// The batch is expected to be already signed; this only clears prefixes on the Signature
		// elements before sending.
		setPrefixAssinatura("", dados);


		String respostaEnvio;
		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		}
		catch (Exception e) {
			// isErroRedeSemComunicacao is inherited; when it classifies the cause as a network
			// failure, the cause becomes a FalhaTransmissaoException, and any other send failure
			// becomes a FalhaComunicacaoException.
			if (isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			}
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		RetEnviMDFeDocument retEnvi;
		try {
			retEnvi = RetEnviMDFeDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetEnviMDFeDocument.type));
		}
		catch (XmlException e) {
			throw new RespostaInvalidaException(e, respostaEnvio);
		}
		
		// The status code is interpreted with the MDF-e rules to decide the outcome below.
		Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviMDFe().getCStat(), MODELO_ME.MDFE);

		// A received batch and a duplicate rejection are both returned normally, so the caller
		// must check the status itself to tell them apart.
		if (cStat.isLoteRecebido() || cStat.isRejeicaoDuplicidade()) {
			return retEnvi;
		}
		else if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviMDFe().getXMotivo());
		}
		else {
			// The receipt time is passed on only when the reply carries infRec with dhRecbto;
			// otherwise the exception gets null.
			Date dhRecbto = null;
			if (retEnvi.getRetEnviMDFe().getInfRec() != null && retEnvi.getRetEnviMDFe().getInfRec().getDhRecbto() != null) {
				dhRecbto = retEnvi.getRetEnviMDFe().getInfRec().getDhRecbto().getTime();
			}
			throw new LoteRejeitadoException(retEnvi.getRetEnviMDFe().getXMotivo(), dhRecbto, cStat);
		}
	}

	/**
	 * Obtem a UF pelos dois primeiros digitos do numero do recibo e delega a
	 * {@link #buscarRespostaLote(long, UF)}.
	 */
	public RetConsReciMDFeDocument buscarRespostaLote(long nProtRec) throws FalhaComunicacaoException,
	    LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// The receipt number's first two decimal digits are read as the UF code; for example
		// 351234567890123 gives "35".
		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return buscarRespostaLote(nProtRec, uf);
	}

	public RetConsReciMDFeDocument buscarRespostaLote(long nProtRec, UF uf) throws FalhaComunicacaoException,
	    LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Both values are in seconds and come from the communication config.
		int intervalo = comunicacaoConfig.getIntervaloConsultasSeg();
		int timeout = comunicacaoConfig.getTempoMaximoProcessamentoSeg();
		// The deadline is counted from the moment of this call, not from when the batch was
		// received.
		Date dhRecbto = new Date(); // usamos data hora atual
		ConsReciMDFeDocument doc = montarDadosConsultaRecibo(String.valueOf(nProtRec));
		MessageElement cabecalho = null; // só pra não dar erro de compilação abaixo
		Document docGerado;
		try {
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RET_RECEPCAO, uf);
			docGerado = null;
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Example: a timeout of 60 and an interval of 5 put the deadline 60000 ms from now and
		// sleep 5000 ms between polls, so about 13 queries at most before giving up.
		Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
		long intervaloms = intervalo * 1000L;
		String respLote = null;
		try {
			// The deadline is checked before each query, so the final sleep can run a little past
			// it.
			while (new Date().compareTo(dataFim) <= 0) {
				try {
					// Any send failure stops polling at once with a FalhaComunicacaoException;
					// failures are not retried.
					respLote = client.sendConsultaLote(cabecalho, dados);
				}
				catch (Exception e) {
					throw new FalhaComunicacaoException(e);
				}

				RetConsReciMDFeDocument docResp = RetConsReciMDFeDocument.Factory.parse(respLote, new XmlOptions().setDocumentType(RetConsReciMDFeDocument.type));
				Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciMDFe().getCStat(), MODELO_ME.MDFE);

				// "Received" means the batch is still queued, so the loop sleeps and asks again.
				if (cStat.isLoteRecebido()) {
					// AGUARDA!
					LOGGER.info("Lote ainda nao processado");
					Thread.sleep(intervaloms);
				}
				else if (cStat.isLoteProcessado()) {
					// DEU TUDO CERTO
					LOGGER.debug("Lote processado");
					return docResp;
				}
				else {
					LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciMDFe().getXMotivo());
					throw new LoteRejeitadoException(docResp.getRetConsReciMDFe().getXMotivo(), null, cStat);
				}
			}
		}
		catch (InterruptedException e) {
			// An interrupted sleep is wrapped unchecked, and the thread's interrupt flag is not
			// restored here.
			throw new RuntimeException("Erro inesperado: " + e);
		}
		catch (XmlException e1) {
			// respLote holds the last reply text, which is attached to the exception for
			// diagnosis.
			throw new RespostaInvalidaException(e1, respLote);
		}
		// Reached only when the deadline passed with the batch still "received".
		throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
	}

	public ProcEventoMDFeDocument registrarEvento(EEventoDFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
		// montarDadosEventoMDFe returns null if its reparse fails.
		EventoMDFeDocument envEvento = montarDadosEventoMDFe(eEvento);

		MessageElement cabecalho = null; // para não dar erro de compilação nas
										// linhas abaixo
		Document docGerado;
		try {
			// The header uses the event's organ code directly, while the body's cOrgao may have
			// been replaced by the national code.
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getCodOrgao());
			docGerado = null; // para não dar erro de compilação nas linhas
								// abaixo
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		}
		catch (Exception e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		assinador.setDocument(docGerado);
		// Signs over the local names of the eventoMDFe element and its infEvento child; this must
		// happen on the DOM before it is wrapped, so the signature is part of what is sent.
		assinar(assinador, docGerado, envEvento.getEventoMDFe().getDomNode().getLocalName(), envEvento.getEventoMDFe().getInfEvento().getDomNode().getLocalName());
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		setPrefixAssinatura("", dados);
		dados.setPrefix("");
		return parseRetornoEvento(cabecalho, docGerado, dados);
	}

	/**
	 * Low-level send of a prepared header and body; any client failure is wrapped as
	 * FalhaComunicacaoException and the reply is returned as raw text.
	 */
	public String registrarEvento(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return client.sendEvento(cabecalho, strEven);
		}
		catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Sends an already signed event as given: nothing is signed or changed except the prefixes on
	 * Signature elements.
	 */
	public ProcEventoMDFeDocument registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {

		EventoMDFeDocument envEventoDoc = null;
		MessageElement cabecalho;
		try {
			envEventoDoc = EventoMDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EventoMDFeDocument.type));
			cabecalho = null; // para não dar erro de compilação nas linhas abaixo
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		Document docGerado;
		try {
			// The UF comes from the first two characters of the event's chMDFe access key.
			UF uf = UF.fromCodigo(envEventoDoc.getEventoMDFe().getInfEvento().getChMDFe().substring(0, 2));
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, uf);
			docGerado = null; // para não dar erro de compilação nas linhas abaixo
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		}
		catch (Exception e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		setPrefixAssinatura("", dados);
		return parseRetornoEvento(cabecalho, docGerado, dados);
	}

	/**
	 * Sends the event, then builds the procEventoMDFe from the event as sent and the reply; a
	 * reply that is not valid XML becomes RespostaInvalidaException.
	 */
	private ProcEventoMDFeDocument parseRetornoEvento(MessageElement cabecalho, Document docGerado, MessageElement dados) throws FalhaComunicacaoException, RespostaInvalidaException {
		RetEventoMDFeDocument retEnvDoc = null;
		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEventoMDFeDocument.Factory.parse(registrarEvento(cabecalho, dados), new XmlOptions().setDocumentType(RetEventoMDFeDocument.type));
			retEvento = retEnvDoc.getRetEventoMDFe();
		}
		catch (XmlException e1) {
			throw new RespostaInvalidaException(e1);
		}
		ProcEventoMDFeDocument procDoc = ProcEventoMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoMDFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoMDFe();
		try {
			// The event is read back from the sent DOM, not from the XMLBeans object, so the
			// signature added to the DOM is included.
			TEvento tEvento = EventoMDFeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(EventoMDFeDocument.type)).getEventoMDFe();
			proc.setEventoMDFe(tEvento);
			// The process document takes its version from the event.
			proc.setVersao(tEvento.getVersao());
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetEventoMDFe(retEvento);
		return procDoc;
	}

	/**
	 * The UF only selects the header; the body carries environment, service name and version.
	 */
	public RetConsStatServMDFeDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServMDFeDocument doc = montarDadosConsultaStatServ(uf);

		MessageElement cabecalho = null; // para não dar erro de compilação nas
										 // linhas abaixo
		Document docGerado;
		try {
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.STATUS_SERVICO, uf);
			docGerado = null; // para não dar erro de compilação nas linhas
								 // abaixo
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		String retConsStat = null;
		try {
			retConsStat = client.sendConsultaStatServ(cabecalho, dados);
		}
		catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsStatServMDFeDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServMDFeDocument.type));
		}
		catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * The header UF is the issuer UF taken from the access key.
	 */
	public RetConsSitMDFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA, chaveAcesso.getUfEmitente());
		}
		catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}
		ConsSitMDFeDocument doc = montarDadosConsultaNFE(chaveAcesso);

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		String retConsultaCte = null;
		try {
			// The situation query goes through the client's sendConsultaNota call.
			retConsultaCte = client.sendConsultaNota(cabecalho, dados);
		}
		catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsSitMDFeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitMDFeDocument.type));
		}
		catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Returns the reply as raw text, without parsing or checking its status.
	 */
	public String consultarNaoEncerradas(ConsMDFeNaoEnc consMDFeNaoEnc) throws FalhaComunicacaoException, RespostaInvalidaException {
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS, consMDFeNaoEnc.getUf());
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}
		// The version is overwritten on the caller's object only when the config has a non-blank
		// one; otherwise the object's own version is kept.
		String versaoCabecalho = client.getAmbienteConfig().getVersaoCabecalho(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS);
		if(StringUtils.isNotBlank(versaoCabecalho)) {
			consMDFeNaoEnc.setVersao(versaoCabecalho);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(consMDFeNaoEnc.getXmlText());
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		try {
			return client.sendConsultaNaoEncerradas(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Envia a consulta de distribuicao de DF-e de interesse e devolve a resposta como texto.
	 */
	public String distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		try {
			cabecalho = montarCabecalho(MDFE1_00AmbienteConfig.SERVICOS.DIST_DFE_INT, distDFe.getUfType());
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado ao montar o cabecalho: " + e2.getMessage(), e2);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(distDFe.getXmlText());
		}
		catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		try {
			return client.sendDistribuicaoDFe(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}
	}



	/**
	 * Remove, recursivamente, o prefixo dos elementos Signature contidos em dados.
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {
		for (Iterator<?> iterator = dados.getChildElements(); iterator.hasNext();) {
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
	 * Replaces the polling settings; a null here would make buscarRespostaLote throw
	 * NullPointerException.
	 */
	public void setComunicacaoConfig(INComunicacaoMEConfig comunicacaoConfig) {
		this.comunicacaoConfig = comunicacaoConfig;
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return ambienteConfig;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}
}
