/*
 * Builds CT-e 4.00 request XML for a situation query, a service status query and event
 * registration, turns each into a DOM and sends it through the client, then parses the reply with
 * XmlBeans. An event goes through montarDadosEventoCte, which builds or reuses its XML, then
 * registrarEvento, which signs it and clears Signature prefixes, then parseRetornoEvento, which
 * sends it and pairs the signed event with the reply. The environment and client are fixed at
 * construction, and they supply tpAmb and header versions to every request. Failures while
 * preparing outgoing XML throw NComunicacaoCte4_00GenericException, transport failures throw
 * FalhaComunicacaoException, and unreadable replies throw RespostaInvalidaException.
 */
package br.com.zenmeren.cte4_00.negocio;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte4.client.Cte4_00Client;
import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteConfig;
import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.FalhaAssinaturaXmlRuntimeException;
import br.com.zenmeren.me.entidade.evento.EEventoCte4XmlBeansFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.negocio.XbeanParseRuntimeException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte4_00.ConsSitCTeDocument;
import br.inf.portalfiscal.cte4_00.ConsStatServCTeDocument;
import br.inf.portalfiscal.cte4_00.EventoCTeDocument;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument;
import br.inf.portalfiscal.cte4_00.RetEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.TAmb;
import br.inf.portalfiscal.cte4_00.TCOrgaoIBGE;
import br.inf.portalfiscal.cte4_00.TCodUfIBGE;
import br.inf.portalfiscal.cte4_00.TConsSitCTe;
import br.inf.portalfiscal.cte4_00.TConsStatServ;
import br.inf.portalfiscal.cte4_00.TEvento;
import br.inf.portalfiscal.cte4_00.TProcEvento;
import br.inf.portalfiscal.cte4_00.TRetEvento;

import java.util.Iterator;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class NComunicacaoCte4_00 extends NComunicacaoDFE {
	
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoCte4_00.class);

	/**
	 * Written into tpAmb of each request built here through getValueString().
	 */
	final TIPO_AMBIENTE ambiente;
	/**
	 * Used for sending and also as the source of per-service header versions.
	 */
	final Cte4_00Client client;

	/**
	 * The same client is handed to the superclass, so both levels share one instance.
	 */
	public NComunicacaoCte4_00(TIPO_AMBIENTE ambiente, Cte4_00Client client) {
		super(client);
		this.ambiente = ambiente;
		this.client = client;
	}

	public NComunicacaoCte4_00(TIPO_AMBIENTE ambiente, Cte4_00AmbienteConfig cteAmbienteConfig, INComunicacaoMEConfig config) {
		this(ambiente, new Cte4_00Client(cteAmbienteConfig, config));
	}

	/**
	 * Logs any exception thrown while setting the document or signing, then rethrows it as an
	 * unchecked FalhaAssinaturaXmlRuntimeException, so callers see no checked signing error.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			LOGGER.error("Erro inesperado: " + e.getMessage(), e);
			throw new FalhaAssinaturaXmlRuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	private ConsSitCTeDocument montarDadosConsultaCte(ChaveAcesso chaveAcesso) {
		ConsSitCTeDocument consDoc = ConsSitCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitCTeDocument.type));
		TConsSitCTe cons = consDoc.addNewConsSitCTe();

		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setChCTe(chaveAcesso.getNoMask());
		cons.setXServ("CONSULTAR");
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.CONSULTA_CT));
		// When the configuration gives no header version for the situation query, the CT-e 4.00
		// version is used instead.
		if (cons.getVersao() == null)
			cons.setVersao(VERSAO_ME.CTE_4_00.getVersao());

		return consDoc;
	}

	private ConsStatServCTeDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServCTeDocument doc = ConsStatServCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServCTeDocument.type));
		TConsStatServ cons = doc.addNewConsStatServCTe();

		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setXServ("STATUS");
		cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.STATUS_SERVICO));

		return doc;
	}

	/**
	 * Walks child elements depth first. A child named Signature gets an empty prefix and its
	 * subtree is not entered, and any other element is searched recursively. Non-element children
	 * are ignored.
	 */
	private void setPrefixAssinatura(MessageElement dados) {
		Iterator not = dados.getChildElements();
		while (not.hasNext()) {
			Object obj = not.next();
			if (obj instanceof MessageElement) {
				if (((MessageElement) obj).getLocalName().equals("Signature"))
					((MessageElement) obj).setPrefix("");
				else
					setPrefixAssinatura((MessageElement) obj);
			}
		}
	}

	/**
	 * Builds the event, serialises it and reparses it into a DOM, signs it in place, and sends it
	 * as a SOAP element. The reply is merged with the signed event by parseRetornoEvento.
	 */
	public ProcEventoCTeDocument registrarEvento(EEventoDFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
		final EventoCTeDocument envEvento = montarDadosEventoCte(eEvento);

		final Document docGerado;
		try {
			assert envEvento != null;
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e) {
			throw new NComunicacaoCte4_00GenericException("Erro inesperado: " + e.getMessage(), e);
		}

		// The signer receives the same DOM again inside assinar, so signing acts on docGerado
		// itself, and the later send carries the signature.
		assinador.setDocument(docGerado);

		TEvento eventoCTe = envEvento.getEventoCTe();
		// Signing happens only when the document has an eventoCTe root. The element names passed
		// are read from the XmlBeans nodes, not hard-coded.
		if (eventoCTe != null) {
			assinar(assinador, docGerado, eventoCTe.getDomNode().getLocalName(), envEvento.getEventoCTe().getInfEvento().getDomNode().getLocalName());
		}

		// The root is wrapped as an Axis element. The Signature prefixes are cleared first and the
		// root prefix after, so neither is written with a namespace prefix.
		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		setPrefixAssinatura(dados);
		dados.setPrefix("");
		return parseRetornoEvento(docGerado, dados);
	}

	/**
	 * Sends the prepared element and parses the reply as retEventoCTe. It then reparses the signed
	 * DOM so that the processed document holds the event exactly as sent, signature included. The
	 * processed document's versao is copied from the event.
	 */
	private ProcEventoCTeDocument parseRetornoEvento(final Document docGerado,
			final MessageElement dados) throws FalhaComunicacaoException, RespostaInvalidaException {
		final TRetEvento retEvento;
		try {
			final RetEventoCTeDocument retEnvDoc = RetEventoCTeDocument.Factory.parse(
					registrarEvento(dados),
					new XmlOptions().setDocumentType(RetEventoCTeDocument.type));
			retEvento = retEnvDoc.getRetEventoCTe();
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcEventoCTeDocument procDoc = ProcEventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoCTe();

		try {
			// A failure here is wrapped in XbeanParseRuntimeException, unlike reply parse errors,
			// which become RespostaInvalidaException.
			final TEvento tEvento = EventoCTeDocument.Factory.parse(
					DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EventoCTeDocument.type)).getEventoCTe();
			proc.setEventoCTe(tEvento);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new XbeanParseRuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetEventoCTe(retEvento);

		return procDoc;
	}

	/**
	 * Takes one of two paths. With blank event XML, it builds the document from the event's fields
	 * and sets both version attributes from the RECEPCAO_EVENTO header version. With supplied XML,
	 * it parses that XML and keeps its fields. Both paths rebuild the Id and nSeqEvento.
	 */
	private EventoCTeDocument montarDadosEventoCte(EEventoDFe evento) {
		try {
			// The event version defaults to CTe 4.00 only when it is unset, so a caller's value is
			// kept.
			if (evento.getVersaoEvento() == null)
				evento.setVersaoEvento(VERSAO_ME.CTE_4_00);
			final String xmlEvento = evento.getXmlEvento();

			final EventoCTeDocument evCteDocument;
			
			final boolean isXmlPreenchido;
			
			if (StringUtils.isBlank(xmlEvento)) {
				LOGGER.warn("O xml de evento do objeto evento esta nulo.");
				isXmlPreenchido = false;
		
				evCteDocument = EEventoCte4XmlBeansFactory.createEvCTeDocumentV200Sefaz(String.valueOf(evento.getTipoEvento().getTipoId()), evento);

				String versaoCabecalho = client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO);
				
				evCteDocument.getEventoCTe().getInfEvento().getDetEvento().setVersaoEvento(versaoCabecalho);
				evCteDocument.getEventoCTe().setVersao(versaoCabecalho);
				
				evento.setXmlEvento(XmlBeanUtil.xmlText(evCteDocument));
			} else {
				isXmlPreenchido = true;
				evCteDocument = EventoCTeDocument.Factory.parse(xmlEvento, new XmlOptions().setDocumentType(EventoCTeDocument.type));
			}
			
			final TEvento enventoCTe = evCteDocument.getEventoCTe();
			
			final TEvento.InfEvento infEvento = enventoCTe.getInfEvento();

			// The Id is "ID", then the event type id, then the access key, then the sequence
			// number zero-padded to three digits. For type 123, key K and sequence 7, this gives
			// "ID123K007".
			final StringBuilder idEvento = new StringBuilder();
			idEvento.append("ID");
			idEvento.append(evento.getTipoEvento().getTipoId().toString());
			idEvento.append(evento.getChaveAcessoString());
			idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "000"));

			infEvento.setId(idEvento.toString());
			
			// Supplied XML is the source of cOrgao, which is copied back into the event. Its other
			// fields are left as written.
			if (isXmlPreenchido) {
				evento.setCodOrgaoInteiro(Integer.parseInt(infEvento.getCOrgao().toString()));
			} else {
				UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
				// A UF flagged as the national environment is replaced by AMBIENTE_NACIONAL_90
				// before its IBGE code is written.
				if(cOrgao.isAmbienteNacionalNFe())
					cOrgao = UF.AMBIENTE_NACIONAL_90;
				infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
				infEvento.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
				infEvento.setCNPJ(evento.getCnpjAutor().getNoMask());
				infEvento.setChCTe(evento.getChaveAcessoString());
				infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
				infEvento.setTpEvento(evento.getTipoEvento().getTipoId().toString());
			}
			// Runs on both paths, so the sequence number in supplied XML is always overwritten by
			// the event's value.
			infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

			// Clearing the stored XML means a later call on the same event takes the build path
			// again.
			evento.setXmlEvento(null);

			return evCteDocument;
		} catch (XmlException e) {
			LOGGER.error("Ocorreu um erro no parse para EventoCTeDocument", e);
		}
		return null;
	}

	/**
	 * Returns the raw reply text. Any exception from the client, checked or not, becomes
	 * FalhaComunicacaoException.
	 */
	public String registrarEvento(MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return client.sendEvento(strEven);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Sends caller-supplied XML as it is: no signing, no Id or sequence rewrite, only prefix
	 * clearing. That XML must already be signed, because parseRetornoEvento embeds it in the
	 * processed document.
	 */
	public ProcEventoCTeDocument registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new NComunicacaoCte4_00GenericException("Erro inesperado: " + e.getMessage(), e);
		}
		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		setPrefixAssinatura(dados);

		return parseRetornoEvento(docGerado, dados);
	}

	/**
	 * Follows the same path as the situation query: build, serialise, parse to a DOM, send with
	 * the root prefix cleared, then parse the reply as retConsStatServCTe. The uf parameter
	 * supplies cUF through its IBGE code.
	 */
	public RetConsStatServCTeDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServCTeDocument doc = montarDadosConsultaStatServ(uf);

		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new NComunicacaoCte4_00GenericException("Erro inesperado: " + e.getMessage(), e);
		}
		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		final String retConsStat;

		try {
			retConsStat = client.sendConsultaStatServ(dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsStatServCTeDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServCTeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * The access key is sent without its mask. Transport and reply-parse failures are split into
	 * separate checked exceptions, so callers can tell an unreachable service from a malformed
	 * answer.
	 */
	public RetConsSitCTeDocument consultarCte(ChaveAcesso chaveAcessoCTe) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsSitCTeDocument doc = montarDadosConsultaCte(chaveAcessoCTe);

		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new NComunicacaoCte4_00GenericException("Erro inesperado: " + e.getMessage(), e);
		}
		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		final String retConsultaCte;

		try {
			retConsultaCte = client.sendConsultaNota(dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsSitCTeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitCTeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.dfe.NComunicacaoDFE#getAmbienteConfig()
	 */
	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return client.getAmbienteConfig();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.dfe.NComunicacaoDFE#getAmbiente()
	 */
	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

}
