/*
 * Builds CT-e 2.00 request documents with XmlBeans, turns them into DOM trees and Axis
 * MessageElements, and sends them through the CTE2Client. Each request gets a SOAP header filled
 * in from a classpath template, and each reply is parsed into the matching typed response
 * document. Every request takes its tpAmb from the ambiente field and its schema version from the
 * client's ambiente config, while conf supplies the polling interval and time limit. Batches go
 * out with enviarLote and are then polled with buscarRespostaLote by receipt number. The event and
 * inutilização flows sign the DOM before sending and wrap the request and the reply together into
 * a proc document.
 */
package br.com.zenmeren.cte2_00.negocio;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte1_02.negocio.NComunicacaoCTEDefaultConfig;
import br.com.zenmeren.cte2.client.CTE2Client;
import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeXmlBeansFactory;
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
import br.inf.portalfiscal.cte2_00.ConsReciCTeDocument;
import br.inf.portalfiscal.cte2_00.ConsSitCTeDocument;
import br.inf.portalfiscal.cte2_00.ConsStatServCteDocument;
import br.inf.portalfiscal.cte2_00.EnviCTeDocument;
import br.inf.portalfiscal.cte2_00.EventoCTeDocument;
import br.inf.portalfiscal.cte2_00.InutCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte2_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte2_00.RetEnviCteDocument;
import br.inf.portalfiscal.cte2_00.RetEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.RetInutCTeDocument;
import br.inf.portalfiscal.cte2_00.TAmb;
import br.inf.portalfiscal.cte2_00.TConsReciCTe;
import br.inf.portalfiscal.cte2_00.TConsSitCTe;
import br.inf.portalfiscal.cte2_00.TConsStatServ;
import br.inf.portalfiscal.cte2_00.TEvento;
import br.inf.portalfiscal.cte2_00.TInutCTe;
import br.inf.portalfiscal.cte2_00.TProcEvento;
import br.inf.portalfiscal.cte2_00.TProcInutCTe;
import br.inf.portalfiscal.cte2_00.TRetEnviCTe;
import br.inf.portalfiscal.cte2_00.TRetEvento;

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

public class NComunicacaoCTE2_00 extends NComunicacaoDFE {
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoCTE2_00.class);

	/**
	 * Loaded once when the class initialises; the IOException is rethrown unchecked, so a missing
	 * template fails class loading and no instance can be created.
	 */
	private static final String CABECALHO = tryCabecalho();

	/**
	 * Environment whose string value fills tpAmb in every request this class builds.
	 */
	final TIPO_AMBIENTE ambiente;
	/**
	 * Transport that sends every request; it also supplies the ambiente config that gives header
	 * and document versions per service.
	 */
	final CTE2Client client;
	/**
	 * Never null after construction or setNComunicacaoCTEConfig, because null is replaced with
	 * NComunicacaoCTEDefaultConfig; only buscarRespostaLote reads it, for its interval and
	 * timeout.
	 */
	private INComunicacaoMEConfig conf;

	private static String tryCabecalho() {
		try {
			return Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte2/negocio/template/cabecalho.xml"), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public NComunicacaoCTE2_00(TIPO_AMBIENTE ambiente, CTE2Client client) {
		this(ambiente, client, null);
	}

	/**
	 * A null config is replaced with the default here, so later reads of conf need no null check.
	 */
	public NComunicacaoCTE2_00(TIPO_AMBIENTE ambiente, CTE2Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		this.conf = (config == null) ? new NComunicacaoCTEDefaultConfig() : config;
	}

	/**
	 * The client is built from the config exactly as passed, which may be null, while this object
	 * swaps a null for the default.
	 */
	public NComunicacaoCTE2_00(TIPO_AMBIENTE ambiente, CTeAmbienteConfig cteAmbienteConfig, INComunicacaoMEConfig config) {
		this(ambiente, new CTE2Client(cteAmbienteConfig, config), config);
	}

	public NComunicacaoCTE2_00(TIPO_AMBIENTE ambiente, CTeAmbienteConfig ambienteConfig) {
		this(ambiente, ambienteConfig, null);
	}
	
	/**
	 * Fills the ${namespaceURI}, ${cUF} and ${versaoDados} placeholders of the cached template,
	 * then parses the text into a DOM element. The version comes from the ambiente config for this
	 * service, and the UF is written as its IBGE code string. A blank namespace makes the method
	 * throw NotImplementedException before any text is built.
	 */
	private MessageElement montarCabecalho(IServicoDFe servico, UF uf) throws Exception {
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho(servico);
		
		String namespaceURI = servico.getNamespaceURI();
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NF-e: " + servico.getTagName());
		}

		String cabecalho = CABECALHO
				.replace("${namespaceURI}", namespaceURI)
				.replace("${cUF}", uf.getCodIbgeString())
				.replace("${versaoDados}", versaoDados);

		MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// An empty prefix makes the header element serialise without a namespace prefix of its
		// own.
		messageElement.setPrefix("");
		return messageElement;
	}

	/**
	 * Any failure while signing is logged and rethrown as an unchecked RuntimeException, so
	 * callers declare no signing exceptions.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			LOGGER.error("Erro inesperado: " + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	/**
	 * Builds a consSitCTe request for the key without mask, with xServ CONSULTAR and tpAmb from
	 * this environment.
	 */
	private ConsSitCTeDocument montarDadosConsultaCTE(ChaveAcesso chaveAcesso) {
		ConsSitCTeDocument consDoc = ConsSitCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitCTeDocument.type));
		TConsSitCTe cons = consDoc.addNewConsSitCTe();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setChCTe(chaveAcesso.getNoMask());
		cons.setXServ("CONSULTAR");

		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.CONSULTA_CT));
		// When the config has no version for CONSULTA_CT, the request falls back to the CTe 2.00
		// version constant.
		if (cons.getVersao() == null) {
			cons.setVersao(VERSAO_ME.CTE_2_00.getVersao());
		}

		return consDoc;
	}

	/**
	 * Builds a consStatServCte request with xServ STATUS; the version is taken from the config for
	 * STATUS_SERVICO.
	 */
	private ConsStatServCteDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServCteDocument doc = ConsStatServCteDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServCteDocument.type));
		TConsStatServ cons = doc.addNewConsStatServCte();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setXServ("STATUS");

		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.STATUS_SERVICO));

		return doc;
	}

	/**
	 * Fills infInut from the Inut entity: UF code, CNPJ without mask, model, series, number range,
	 * environment, justification and a two-digit year. It also builds the Id attribute from the
	 * same fields.
	 */
	private InutCTeDocument montarDadosInutilizacao(Inut einut) {
		InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutCTeDocument.type));
		TInutCTe inutNFe = inutDoc.addNewInutCTe();

		inutNFe.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.INUTILIZACAO));

		TInutCTe.InfInut inut = inutNFe.addNewInfInut();
		inut.setXServ("INUTILIZAR");
		inut.setCUF(br.inf.portalfiscal.cte2_00.TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		inut.setCNPJ(einut.getCnpjEmit().getNoMask());
		inut.setMod(br.inf.portalfiscal.cte2_00.TModCT.Enum.forString(einut.getModelo().getValue()));
		inut.setSerie(Integer.toString(einut.getSerie().intValue()));
		inut.setNCTIni(Long.toString(einut.getNIni().intValue()));
		inut.setNCTFin(Long.toString(einut.getNFim().intValue()));
		inut.setTpAmb(br.inf.portalfiscal.cte2_00.TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(einut.getJustificativa());
		Integer ano = einut.getAno();
		// Keeps only the last two digits of the year, for example 2015 - (20 * 100) = 15, which is
		// formatted as "15". A year of 99 or less is used as it is and padded, so 7 becomes "07".
		if (ano.intValue() > 99) {
			ano = ano - ((ano / 100) * 100);
		}
		inut.setAno(new Short(Numero.formatar(ano.intValue(), "00")));
		
		// ID
		StringBuffer sb = new StringBuffer(50);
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
	 * Builds the consReciCTe request for a receipt number. The caller's versao is used only when
	 * the config gives no version for RET_RECEPCAO.
	 */
	private ConsReciCTeDocument montarDadosConsultaLote(String nProtReci, String versao) {
		ConsReciCTeDocument docEnvi = ConsReciCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciCTeDocument.type));
		TConsReciCTe cons = docEnvi.addNewConsReciCTe();

		cons.setNRec(nProtReci);
		
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.RET_RECEPCAO));
		if (cons.getVersao() == null && versao != null) {
			cons.setVersao(versao);
		}
		
		
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

		return docEnvi;
	}
	
	/**
	 * Parses the batch XML only to read cUF from its first CT-e, which selects the header UF. The
	 * original text is then parsed again into a DOM and sent unchanged. An empty batch makes
	 * getCTeArray(0) throw, and that surfaces as a RuntimeException.
	 */
	public RetEnviCteDocument enviarLote(String lote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		EnviCTeDocument doc;
		MessageElement cabecalho = null;
		try {
			doc = EnviCTeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviCTeDocument.type));
		} catch (XmlException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado;
		try {
			UF uf = UF.fromCodigo(doc.getEnviCTe().getCTeArray(0).getInfCte().getIde().getCUF().toString());
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO, uf);
			docGerado = null;
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

			try
			{
				docGerado = DOMUtil.parse(lote);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
			}

		// The root prefix is cleared, and then every Signature element found below it loses its
		// prefix as well.
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		setPrefixAssinatura("", dados);

		final String respostaEnvio;
		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		} catch (Exception e) {
			// A cause recognised as a network failure with no communication becomes
			// FalhaTransmissaoException carrying that cause; any other send failure becomes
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

		
		final Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviCte().getCStat(), MODELO_ME.CTE);

		// Both "lote recebido" and a duplicity rejection count as success and return the reply.
		// Any other status throws: an uncatalogued error gives ErroNaoCatalogadoException, and
		// everything else gives LoteRejeitadoException with the receipt time when infRec is
		// present.
		if (!cStat.isLoteRecebido() && !cStat.isRejeicaoDuplicidade()) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviCte().getXMotivo());
			}

			TRetEnviCTe retEnviCTe = retEnvi.getRetEnviCte();
			Date dhRecbto = null;
			if(retEnviCTe.getInfRec() != null){
				dhRecbto = retEnviCTe.getInfRec().getDhRecbto().getTime();
			}
			throw new LoteRejeitadoException(retEnviCTe.getXMotivo(), dhRecbto, cStat);
		}

		return retEnvi;
	}

	/**
	 * Walks the element tree depth-first and sets an empty prefix on each element whose local name
	 * is Signature. It does not descend into a Signature element, and it recurses into every other
	 * element. Children that are not MessageElement, such as text nodes, are skipped. The prefix
	 * written is always "" whatever nomePrefx holds.
	 */
	private void setPrefixAssinatura(String nomePrefx, MessageElement dados)
	{
		Iterator<?> it = dados.getChildElements();
		while (it.hasNext())
		{
			Object ob = it.next();
			if (ob instanceof MessageElement)
			{
				if (((MessageElement) ob).getLocalName().equals("Signature"))
				{
					((MessageElement) ob).setPrefix("");
				}
				else
				{
					this.setPrefixAssinatura("", ((MessageElement) ob));
				}
			}
		}
	}

	public RetConsReciCTeDocument buscarRespostaLote(final long nProtRec, String versao) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// The UF is read from the first two digits of the receipt number, so a receipt beginning
		// with 35 looks up code "35".
		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return buscarRespostaLote(nProtRec, versao, uf);
	}

	/**
	 * Polls the receipt until the batch is processed or the time limit passes. A reply meaning
	 * "received, not yet processed" sleeps for the interval and asks again. A processed reply is
	 * returned, and any other status throws LoteRejeitadoException with no date.
	 */
	public RetConsReciCTeDocument buscarRespostaLote(final long nProtRec, String versao, UF uf) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		final int intervalo = this.conf.getIntervaloConsultasSeg();
		final int timeout = this.conf.getTempoMaximoProcessamentoSeg();

		// The time limit counts from this moment, before the header or the request document are
		// built.
		Date dhRecbto = new Date();

		ConsReciCTeDocument doc = montarDadosConsultaLote(String.valueOf(nProtRec), versao);
		final MessageElement cabecalho;
		Document docGerado;

		MessageElement dados = null;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RET_RECEPCAO, uf);
			docGerado = null;
		} catch (Exception e3) {
			throw new RuntimeException("Erro inesperado: " + e3.getMessage(), e3);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Multiplying by 1000L makes the arithmetic long, so a large timeout in seconds cannot
		// overflow int. With timeout 60 and interval 5, the loop sends queries until 60 s after
		// the start and sleeps 5 s after each "received" reply.
		final Date dataFim = new Date(dhRecbto.getTime() + (timeout * 1000L));
		final long intervaloms = intervalo * 1000L;
		String respLote = null;
		try {
			// The deadline is checked before each query, so one query may still start just before
			// the limit, and the last sleep can run past it.
			while (new Date().compareTo(dataFim) <= 0) {// enquanto o tempo maximo nao foi atingido
				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					throw new FalhaComunicacaoException(e.getMessage(), e);
				}
				RetConsReciCTeDocument docResp;
				docResp = RetConsReciCTeDocument.Factory.parse(respLote, new XmlOptions().setDocumentType(RetConsReciCTeDocument.type));
				Mensagem stat = MensagemBuilder.mensagem(docResp.getRetConsReciCTe().getCStat(), MODELO_ME.CTE);

				if (stat.isLoteRecebido()) {
					LOGGER.info("Lote ainda nao processado");
					Thread.sleep(intervaloms);
					continue;
				} else if (stat.isLoteProcessado()) {
					LOGGER.debug("Lote processado");
					return docResp;
				} else {
					LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciCTe().getXMotivo());
					throw new LoteRejeitadoException(docResp.getRetConsReciCTe().getXMotivo(), null, stat);
				}
			}
		} catch (InterruptedException e2) {
			// An interrupt during the sleep ends polling with an unchecked exception.
			throw new RuntimeException("Erro inesperado: " + e2);
		} catch (XmlException e) {
			// An unparseable reply carries the last response text, so the raw answer is kept for
			// diagnosis.
			throw new RespostaInvalidaException(e, respLote);
		}

		// Reached only when every reply within the limit said "received but not processed".
		throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
	}

	/**
	 * Builds the event XML, signs the eventoCTe element over infEvento, clears the prefixes and
	 * sends it. The reply is wrapped together with the signed event.
	 */
	public ProcEventoCTeDocument registrarEvento(EEventoDFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		EventoCTeDocument envEvento = montarDadosEventoCTe(eEvento);

		MessageElement cabecalho = null;
		try {
			// EPEC events are addressed to the UF in the access key, while every other event type
			// uses the event's codOrgao.
			if (eEvento.getTipoEvento() == TIPO_EVENTO_DFE.EPEC_CTE) {
				cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
			} else {
				cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getCodOrgao());
			}
		} catch (Exception e3) {
			throw new RuntimeException("Erro inesperado: " + e3.getMessage(), e3);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		assinador.setDocument(docGerado);
		assinar(assinador, docGerado, envEvento.getEventoCTe().getDomNode().getLocalName(), envEvento.getEventoCTe().getInfEvento().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		this.setPrefixAssinatura("", dados);
		dados.setPrefix("");

		return this.parseRetornoEvento(cabecalho, docGerado, dados);
	}

	/**
	 * Sends the prepared element and parses the retEventoCTe reply. It then parses the signed DOM
	 * back into a TEvento, so the proc document holds the event exactly as sent, signature
	 * included. The proc version is copied from the event.
	 */
	private ProcEventoCTeDocument parseRetornoEvento(MessageElement cabecalho, Document docGerado, MessageElement dados) throws FalhaComunicacaoException, RespostaInvalidaException{
		RetEventoCTeDocument retEnvDoc = null;
		TRetEvento retEvento = null;

		try {
			retEnvDoc = RetEventoCTeDocument.Factory.parse(registrarEvento(cabecalho, dados), new XmlOptions().setDocumentType(RetEventoCTeDocument.type));
			retEvento = retEnvDoc.getRetEventoCTe();
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcEventoCTeDocument procDoc = ProcEventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoCTe();
		try {
			final TEvento tEvento = EventoCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(EventoCTeDocument.type)).getEventoCTe();
			proc.setEventoCTe(tEvento);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetEventoCTe(retEvento);

		return procDoc;
	}

	/**
	 * Uses evento's stored XML when present; otherwise it builds the XML from the entity fields
	 * and stamps the RECEPCAO_EVENTO header version on both versaoEvento and the event version. An
	 * XmlException is logged and null is returned.
	 */
	private EventoCTeDocument montarDadosEventoCTe(EEventoDFe evento) {

		EventoCTeDocument evCteDocument = null;

		try{
			// A missing event version defaults to CTe 2.00 on the caller's entity, so that entity
			// is modified.
			if(evento.getVersaoEvento() == null){
				evento.setVersaoEvento(VERSAO_ME.CTE_2_00);
			}

			String xmlEvento = evento.getXmlEvento();
			boolean isXmlPreenchido = false;

			if (StringUtils.isBlank(xmlEvento)){
				LOGGER.warn("O xml de evento do objeto evento esta nulo.");
				evCteDocument = EEventoDFeXmlBeansFactory.createEvCTeDocumentV200Sefaz(String.valueOf(evento.getTipoEvento().getTipoId()), evento);
				String versaoCabecalho = this.client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO);
				evCteDocument.getEventoCTe().getInfEvento().getDetEvento().setVersaoEvento(versaoCabecalho);
				evCteDocument.getEventoCTe().setVersao(versaoCabecalho);
				// The generated XML is stored on the entity, but it is set back to null before a
				// normal return.
				evento.setXmlEvento(XmlBeanUtil.xmlText(evCteDocument));
			}
			else{
				isXmlPreenchido = true;
				evCteDocument = EventoCTeDocument.Factory.parse(xmlEvento, new XmlOptions().setDocumentType(EventoCTeDocument.type));
			}

			TEvento enventoCTe = evCteDocument.getEventoCTe();
			TEvento.InfEvento infEvento = enventoCTe.getInfEvento();

			// ID = "ID" + tipo do evento + chave de acesso + sequencia do evento
			StringBuilder idEvento = new StringBuilder();
			idEvento.append("ID");
			idEvento.append((evento.getTipoEvento().getTipoId()).toString());
			idEvento.append(evento.getChaveAcessoString());
			idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00")) ;
			infEvento.setId(idEvento.toString());

			// Prefilled XML is trusted for its fields, and its cOrgao is copied back into the
			// entity. Built XML instead gets its fields filled from the entity.
			if(isXmlPreenchido){
				evento.setCodOrgaoInteiro(Integer.parseInt(infEvento.getCOrgao().toString()));
			}
			else{
				UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
				// Any UF flagged as national environment is replaced by AMBIENTE_NACIONAL_90 in
				// cOrgao.
				if(cOrgao.isAmbienteNacionalNFe()){
					cOrgao = UF.AMBIENTE_NACIONAL_90;
				}
				infEvento.setCOrgao(br.inf.portalfiscal.cte2_00.TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

				infEvento.setTpAmb(br.inf.portalfiscal.cte2_00.TAmb.Enum.forString(this.ambiente.getValueString()));
				UCpfCnpj cpfCnpj = evento.getCnpjAutor();
				infEvento.setCNPJ(cpfCnpj.getNoMask());
				infEvento.setChCTe(evento.getChaveAcessoString());
				infEvento.setDhEvento(Data.formatar(evento.getDhEvento(), "yyyy-MM-dd'T'HH:mm:ss"));
				infEvento.setTpEvento(evento.getTipoEvento().getTipoId().toString());
			}

			// nSeqEvento is written in both branches, so the entity's sequence always overrides
			// any value in prefilled XML.
			infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

			// Clearing the stored XML means a later call with the same entity builds the event
			// again from its fields.
			evento.setXmlEvento(null);

		} catch (XmlException e) {
			LOGGER.error("Ocorreu um erro no parse para EventoCTeDocument", e);
			return null;
		}
		return evCteDocument;
	}

	/**
	 * Sends an already built header and body; any transport error becomes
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
	 * Sends event XML as given, with no signing here. The XmlBeans parse is used only to read the
	 * access key, whose first two characters select the header UF. The DOM built from the same
	 * text is what is sent and what gets wrapped in the proc document.
	 */
	public ProcEventoCTeDocument registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		final EventoCTeDocument envEventoDoc;
		final MessageElement cabecalho;
		final Document docGerado;

		try {
			envEventoDoc = EventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EventoCTeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			UF uf = UF.fromCodigo(envEventoDoc.getEventoCTe().getInfEvento().getChCTe().substring(0, 2));
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, uf);
		} catch (Exception e3) {
			throw new RuntimeException("Erro inesperado: " + e3.getMessage(), e3);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		this.setPrefixAssinatura("", dados);

		return this.parseRetornoEvento(cabecalho, docGerado, dados);
	}

	/**
	 * Clears the prefix on the root element and its direct children only. Children that are not
	 * MessageElement, such as text nodes, are skipped.
	 */
	private MessageElement removerPrefixos(MessageElement dados)
	{
		dados.setPrefix("");
		Iterator<?> it = dados.getChildElements();
		while (it.hasNext())
		{
			Object ob = it.next();
			if (ob instanceof MessageElement)
			{
				((MessageElement) ob).setPrefix("");
			}
		}
		return dados;
	}

	/**
	 * Passes a prepared header and body to the client's cancellation call, wrapping any failure as
	 * FalhaComunicacaoException.
	 */
	public String cancelar(MessageElement cabecalho, MessageElement strCancCte) throws FalhaComunicacaoException {
		try {
			return client.sendCancelamento(cabecalho, strCancCte);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Sends inutilização XML as given, without signing, to the UF named in its cUF. Prefixes are
	 * cleared only on the root and its direct children, through removerPrefixos. The reply and the
	 * sent XML are combined into procInutCTe.
	 */
	public ProcInutCTeDocument inutilizarXmlPronto(String xml) throws RespostaInvalidaException, FalhaComunicacaoException {
		final InutCTeDocument inutCTeDocument;
		final Document docGerado;
		MessageElement cabecalho;

		try {
			inutCTeDocument = InutCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutCTeDocument.type));
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.INUTILIZACAO, UF.fromCodigo(inutCTeDocument.getInutCTe().getInfInut().getCUF().toString()));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		final RetInutCTeDocument retInut;
		try {
			MessageElement dados = this.removerPrefixos(new MessageElement(docGerado.getDocumentElement()));
			// Sending goes through the public inutilizar(cabecalho, dados), so a transport error
			// arrives as FalhaComunicacaoException.
			retInut = RetInutCTeDocument.Factory.parse(inutilizar(cabecalho, dados), new XmlOptions().setDocumentType(RetInutCTeDocument.type));
		} catch (XmlException e1) {
			throw new RespostaInvalidaException(e1);
		}

		ProcInutCTeDocument procInut = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
		TProcInutCTe proc = procInut.addNewProcInutCTe();
		try {
			final TInutCTe tinut = InutCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(InutCTeDocument.type)).getInutCTe();
			proc.setInutCTe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetInutCTe(retInut.getRetInutCTe());

		return procInut;
	}

	/**
	 * Builds the inutilização request from the entity and signs inutCTe over infInut. It sends the
	 * signed request to the entity's UF and combines the signed request with the reply into
	 * procInutCTe.
	 */
	public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		InutCTeDocument doc = montarDadosInutilizacao(einut);

		MessageElement cabecalho = null;
		Document docGerado;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.INUTILIZACAO, einut.getUf());
			docGerado = null;
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// The document is handed to the signer here and again inside assinar; the second call sets
		// the same document.
		assinador.setDocument(docGerado);

		assinar(assinador, docGerado, doc.getInutCTe().getDomNode().getLocalName(), doc.getInutCTe().getInfInut().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Only the root and its direct children lose their prefixes, and each direct child is cast
		// to MessageElement.
		Iterator<?> it = dados.getChildElements();
		while (it.hasNext())
		{
			((MessageElement) it.next()).setPrefix("");
		}
		String sendInutilizacao = null;
		RetInutCTeDocument retInut = null;
		try {
			sendInutilizacao = client.sendInutilizacao(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		try {
			retInut = RetInutCTeDocument.Factory.parse(sendInutilizacao, new XmlOptions().setDocumentType(RetInutCTeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcInutCTeDocument procDoc = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
		TProcInutCTe proc = procDoc.addNewProcInutCTe();
		try {
			// The signed DOM is parsed back so the proc document holds the request with its
			// signature.
			final TInutCTe tinut = InutCTeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(InutCTeDocument.type)).getInutCTe();
			proc.setInutCTe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetInutCTe(retInut.getRetInutCTe());

		return procDoc;
	}
	
	/**
	 * Thin pass-through to the client, wrapping any failure as FalhaComunicacaoException.
	 */
	public String inutilizar(MessageElement cabecalho, MessageElement strInutCte) throws FalhaComunicacaoException {
		try {
			return client.sendInutilizacao(cabecalho, strInutCte);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Sends a status request to the given UF and returns the parsed reply. Any parse failure
	 * becomes RespostaInvalidaException.
	 */
	public RetConsStatServCteDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServCteDocument doc = montarDadosConsultaStatServ(uf);

		MessageElement cabecalho = null;
		Document docGerado;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.STATUS_SERVICO, uf);
			docGerado = null;
		} catch (Exception e3) {
			throw new RuntimeException("Erro inesperado: " + e3.getMessage(), e3);
		}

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
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		try {
			return RetConsStatServCteDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServCteDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * The header UF comes from the emitter UF in the access key, and the raw reply is logged at
	 * debug level before it is parsed.
	 */
	public RetConsSitCTeDocument consultarCTe(ChaveAcesso chaveAcessoCTe) throws FalhaComunicacaoException, RespostaInvalidaException{
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.CONSULTA_CT, chaveAcessoCTe.getUfEmitente());
		} catch (Exception e3) {
			throw new RuntimeException("Erro inesperado: " + e3.getMessage(), e3);
		}

		ConsSitCTeDocument doc = montarDadosConsultaCTE(chaveAcessoCTe);
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		String retConsultaCte = null;
		try {
			retConsultaCte = client.sendConsultaNota(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		LOGGER.debug("XML Retornado: " + retConsultaCte);
		try {
			return RetConsSitCTeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitCTeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	
	/**
	 * Sends the distribution XML as given and returns the raw reply text without parsing it. A
	 * failure while building the header is only logged, and the request goes out with a null
	 * header.
	 */
	public String distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.DIST_DFE_INT, distDFe.getUfType());
		} catch (Exception e3) {
			cabecalho = null;
			LOGGER.warn("Erro inesperado ao montar o cabecalho. Porém será ignorado pois o WS não necessita mais");
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(distDFe.getXmlText());
		} catch (Exception e2) {
			throw new RuntimeException("Erro inesperado: " + e2.getMessage(), e2);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		try {
			return client.sendDistribuicaoDFe(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Replaces a null config with the default and passes the result on to the client when one
	 * exists, so both use the same polling and client settings.
	 */
	public void setNComunicacaoCTEConfig(INComunicacaoMEConfig conf) {
		this.conf = (conf == null) ? new NComunicacaoCTEDefaultConfig() : conf;

		if (this.client != null) {
			this.client.setCTE2ClientConfig(this.conf);
		}
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.client.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

}
