/*
 * Builds, signs and sends SOAP requests for the NF-e 4.00 web services (lot authorization, receipt
 * polling, number voiding, events, service status, document lookup, taxpayer register lookup and
 * DF-e distribution), then reads the SEFAZ replies into XMLBeans documents. Most public operations
 * take the same path: build the request body with an XMLBeans factory, build a SOAP header from
 * the shared CABECALHO template in montarCabecalho, wrap the body as an Axis MessageElement with
 * an empty prefix, send it through the client and parse the answer. Most send failures are wrapped
 * as FalhaComunicacaoException, and most unreadable replies become RespostaInvalidaException. The
 * environment type and client are fixed at construction, while the communication config can be
 * replaced later and is also passed on to the client.
 */
package br.com.zenmeren.nfe4_00.negocio;

import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFeEPEC;
import br.com.zenmeren.me.entidade.evento.EEventoNfeCancComprovanteEntrega;
import br.com.zenmeren.me.entidade.evento.EEventoNfeComprovanteEntrega;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.v400.XmlRetConsCadContribuinteNFeV400;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe4_00.client.NFE4_00Client;
import br.com.zenmeren.nfe4_00.client.NFE4_00HystrixClient;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig.Servicos;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.inf.portalfiscal.nfe2_00.ConsCadDocument;
import br.inf.portalfiscal.nfe2_00.TConsCad;
import br.inf.portalfiscal.nfe2_00.TUfCons;
import br.inf.portalfiscal.nfe2_00.eventos.DetEvento;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TProcEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TTpEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TUf;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe4_00.ConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.ConsStatServDocument;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe4_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TConsReciNFe;
import br.inf.portalfiscal.nfe4_00.TConsSitNFe;
import br.inf.portalfiscal.nfe4_00.TConsStatServ;
import br.inf.portalfiscal.nfe4_00.TInutNFe;
import br.inf.portalfiscal.nfe4_00.TMod;
import br.inf.portalfiscal.nfe4_00.TProcInutNFe;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetConsReciNFe;
import br.inf.portalfiscal.nfe4_00.TRetEnviNFe;
import br.inf.portalfiscal.nfe4_00.TVerConsSitNFe;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oobj.nfe.negocio.envionfe.ErroInesperadoCabecalhoException;
import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.LoteSincronoRejeitadoException;
import oobj.nfe.negocio.envionfe.NumeroProtocoloVazioException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Negócio para comunicação com o sistema de Nota Fiscal Eletrônica: <br>
 *
 * Processar/consultar lote de NF-e <br>
 *
 * Inutilizar NF-e
 *
 */
public class NComunicacaoNFE4_00 extends NComunicacaoDFE {

	private static final Logger LOGGER = LoggerFactory.getLogger(NComunicacaoNFE4_00.class);

	/**
	 * SOAP header template, read once at class load from the classpath as UTF-8. It holds
	 * ${namespaceURI}, ${cUF} and ${versaoDados} placeholders that montarCabecalho replaces on
	 * each call.
	 */
	private static final String CABECALHO;

	static {
		// An unreadable template is rethrown unchecked from the static initializer, so the JVM
		// wraps it in ExceptionInInitializerError and the class cannot be used at all.
		try {
			CABECALHO = Arquivo.getConteudos(
					Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/nfe3/negocio/template/cabecalho.xml"), "UTF-8");
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Written as tpAmb into every request body that this class builds itself.
	 */
	private final TIPO_AMBIENTE ambiente;
	/**
	 * Every send goes through this client, and its ambiente config supplies the per-service header
	 * versions, URLs and SSL protocols.
	 */
	private final NFE4_00Client client;
	/**
	 * Never null, because both the constructor and setNComunicacaoConfig replace null with
	 * NComunicacaoNFE4_00DefaultConfig. It supplies the polling interval, the processing timeout
	 * and the retry and timeout values for synchronous calls.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;

	/**
	 * Takes a client that is already built. The null-to-default rule applies only to the stored
	 * config, not to the client.
	 */
	private NComunicacaoNFE4_00(final TIPO_AMBIENTE ambiente, final NFE4_00Client client,final INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		this.comunicacaoConfig = config == null ? new NComunicacaoNFE4_00DefaultConfig() : config;
	}

	/**
	 * Builds a Hystrix-backed client from the ambiente config and hands it the caller's config
	 * unchanged, possibly null. The private constructor then applies the null default only to the
	 * stored field.
	 */
	public NComunicacaoNFE4_00(final TIPO_AMBIENTE ambiente, final NFE4_00AmbienteConfig ambienteConfig, final INComunicacaoMEConfig config) {
		this(ambiente,NFE4_00HystrixClient.newInstance(ambienteConfig, config), config);
	}

	/**
	 * Monta o objeto cabeçalho, com os dados do request SOAP
	 *
	 * @param servico
	 *            Serviço da SEFAZ
	 * @param uf
	 *            UF
	 * @return Cabeçalho
	 * @throws Exception
	 */
	private MessageElement montarCabecalho(final IServicoDFe servico, final UF uf) throws Exception {

		// The header version is looked up for this specific service, so each service can declare
		// its own versaoDados.
		final String versaoDados = this.client.getAmbienteConfig().getVersaoCabecalho(servico);

		final String namespaceURI = servico.getNamespaceURI();

		// A blank namespace marks a service that has no SEFAZ implementation. Failing here keeps a
		// request from going out with an empty header namespace.
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NF-e: "
					+ servico.getTagName());
		}

		// Plain text replacement, so the values go in exactly as given: the service namespace, the
		// UF's IBGE code string and the service's header version.
		final String cabecalho = NComunicacaoNFE4_00.CABECALHO.replace("${namespaceURI}", namespaceURI)
				.replace("${cUF}", uf.getCodIbgeString()).replace("${versaoDados}", versaoDados);

		final MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// Clearing the prefix keeps the header element unprefixed when Axis writes it into the
		// envelope.
		messageElement.setPrefix("");

		return messageElement;
	}

	/**
	 * Fails fast with NotImplementedException, naming the service tag and the UF abbreviation,
	 * when the ambiente config has no URL for the service.
	 */
	private void validarDadosServico(final IServicoDFe servico, final UF uf) {
		if (StringUtils.isBlank(this.getAmbienteConfig().getURL(servico))) {
			throw new NotImplementedException(String.format("%s não implementada pela SEFAZ para a UF: %s",
					servico.getTagName(), uf.getSigla()));
		}
	}

	/**
	 * Gera o XML de consulta de uma NF-e com sua chave de acesso
	 *
	 * @param chaveAcesso
	 * @return XML
	 */
	private ConsSitNFeDocument montarDadosConsultaNFE(final ChaveAcesso chaveAcesso) {

		// Asks for the situation of one NF-e. It uses tpAmb from this instance, the access key
		// without mask, xServ CONSULTAR and the version configured for CONSULTA_NF.
		final ConsSitNFeDocument consDoc = ConsSitNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ConsSitNFeDocument.type));
		final TConsSitNFe cons = consDoc.addNewConsSitNFe();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setChNFe(chaveAcesso.getNoMask());
		cons.setXServ(TConsSitNFe.XServ.CONSULTAR);
		cons.setVersao(TVerConsSitNFe.Enum.forString(this.client.getAmbienteConfig().getVersaoCabecalho(
				Servicos.CONSULTA_NF)));
		return consDoc;
	}

	/**
	 * Gera o XML de consulta de um recibo de envio de lote de NF-e com o número
	 * do recibo
	 *
	 * @param nProtReci
	 *            Número do protocolo sem máscara
	 * @return XML
	 */
	private ConsReciNFeDocument montarDadosConsultaRecibo(final String nProtReci) {
		// The receipt number is sent as given. The version is the one configured for
		// RET_AUTORIZACAO, the service that answers receipt lookups.
		final ConsReciNFeDocument docEnvi = ConsReciNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ConsReciNFeDocument.type));
		final TConsReciNFe cons = docEnvi.addNewConsReciNFe();

		cons.setNRec(nProtReci);
		cons.setVersao(this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.RET_AUTORIZACAO));
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		return docEnvi;
	}

	/**
	 * Builds the status request from the UF's IBGE code, the STATUS xServ and the STATUS_SERVICO
	 * header version. The request is not signed.
	 */
	private ConsStatServDocument montarDadosConsultaStatServ(final UF uf) {

		final ConsStatServDocument doc = ConsStatServDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ConsStatServDocument.type));
		final TConsStatServ cons = doc.addNewConsStatServ();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		cons.setXServ(TConsStatServ.XServ.STATUS);
		cons.setVersao(this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.STATUS_SERVICO));

		return doc;
	}

	/**
	 * Gerar o XML do evento de uma NF-e.
	 *
	 * @param evento
	 *            Evento
	 * @return XML do evento
	 */
	protected EnvEventoDocument montarDadosEventoNFe(final EEventoNFe evento) {

		// The event type drives most of the choices below, including which detEvento fields are
		// filled.
		final TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		final EnvEventoDocument enventoDoc = EnvEventoDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EnvEventoDocument.type));
		final TEnvEvento enventoNFe = enventoDoc.addNewEnvEvento();

		// The same RECEPCAO_EVENTO version is written to envEvento, evento, verEvento and
		// detEvento, so all four always agree.
		final String versaoEvento = this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.RECEPCAO_EVENTO);
		enventoNFe.setVersao(versaoEvento);
		enventoNFe.setIdLote(evento.getIdLote().toString());

		final TEvento tEvento = enventoNFe.addNewEvento();
		tEvento.setVersao(versaoEvento);

		final TEvento.InfEvento infEvento = tEvento.addNewInfEvento();
		infEvento.setId(evento.getIdEvento());

		// When the event's organ is one served by the national environment and the event type is
		// also national, cOrgao becomes UF.AMBIENTE_NACIONAL_90. The replaced value is passed on,
		// so later checks such as the Mato Grosso rule for CC-e see the new organ.
		UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());

		if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}

		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

		infEvento.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(this.ambiente.getValueString()));

		final UCpfCnpj cpfCnpj = evento.getCnpjAutor();
		// A complete CNPJ goes into CNPJ. Any other author document is written as CPF.
		if (cpfCnpj.isCnpjCompleto()) {
			infEvento.setCNPJ(cpfCnpj.getNoMask());
		} else {
			infEvento.setCPF(cpfCnpj.getNoMask());
		}

		infEvento.setChNFe(evento.getChaveAcessoString());

		// Formats the event time in the time zone stored on the event rather than in the JVM
		// default.
		infEvento.setDhEvento(Data.formatarDataComTimeZoneEspecifico(evento.getDhEvento(), evento.getTimezoneDataEvento()));

		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getTipoId().toString()));
		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

		infEvento.setVerEvento(this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.RECEPCAO_EVENTO));

		final DetEvento detEvento = infEvento.addNewDetEvento();

		detEvento.setVersao(DetEvento.Versao.Enum.forString(this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.RECEPCAO_EVENTO)));


		// A description set on the event overrides the type's default one. Either way the text
		// must match a DescEvento enum value.
		if(evento.getDescricaoEvento() == null) {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricao()));
		} else {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(evento.getDescricaoEvento()));
		}

		// Runs after descEvento is set, because the CC-e branch for Mato Grosso overwrites
		// descEvento with unaccented text.
		this.montarDadosEspecificosDoEvento(evento, tipoEvento, cOrgao, detEvento);

		return enventoDoc;
	}

	/**
	 * Fills the type-dependent parts of detEvento in a fixed order: nProt, then justification,
	 * then the new-layout author fields, then one type-specific block chosen by the first matching
	 * branch. A type that matches none of the branches gets only the common fields.
	 */
	private void montarDadosEspecificosDoEvento(final EEventoNFe evento, final TIPO_EVENTO_DFE tpEvento,
			final UF cOrgao, final DetEvento detEvento) {
		this.preencherNProtEvento(evento, tpEvento, detEvento);

		if (this.isNecessitaJustificativa(evento, tpEvento)) {
			detEvento.setXJust(evento.getJustificativa());
		}

		// New-layout events also name the author organ, fix tpAutor to X_1 and stamp the
		// simplified application version.
		if(tpEvento.isNovoLeiaute()){
			final String codUf = this.getCodUfEvento(evento, tpEvento);
			detEvento.setCOrgaoAutor(br.inf.portalfiscal.nfe2_00.eventos.TCodUfIBGE.Enum.forString(codUf));
			detEvento.setTpAutor(DetEvento.TpAutor.X_1);
			detEvento.setVerAplic(Version.getSimplifiedVersion());
		}

		if (tpEvento.isCartaCorrecao()) {
			this.preencherDetalhesCCe(evento, tpEvento, cOrgao, detEvento);
		} else if (tpEvento.isProrrogacao()) {
			this.preencherDetalhesPedProrrogacao(evento, detEvento);
		} else if (tpEvento.isProrrogacaoCanc()) {
			detEvento.setIdPedidoCancelado(evento.getIdPedidoCancelado());
		} else if (tpEvento == TIPO_EVENTO_DFE.EPEC_NFE) {
			this.preencherDetalhesEpecNFe(evento, detEvento);
		} else if (tpEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO) {
			detEvento.setChNFeRef(evento.getChaveAcessoRef().getNoMask());
		} else if(tpEvento.isEventoComprovanteEntregaNfe()) {
			this.preencherDetalhesComprovanteEntrega(evento, detEvento);
		} else if(tpEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			this.preencherDetalhesCancComprovanteEntrega(evento, detEvento);
		}
	}

	/**
	 * EPEC detail: issue date, NF type, issuer IE, and a Dest block with the UF, the document, an
	 * optional IE, and the NF, ICMS and ICMS ST values.
	 */
	private void preencherDetalhesEpecNFe(final EEventoNFe evento, final DetEvento detEvento) {
		final EEventoNFeEPEC epec = evento.getEvEPEC();

		final Date dataEmissao = epec.getDhEmi();
		final String timezone = epec.getTimezoneDhEmi();
		final String dhEmi = Data.formatarDataComTimeZoneEspecifico(dataEmissao, timezone);

		// When time-zone formatting yields a blank string, the issue date is instead moved to the
		// author organ's time zone while keeping the same clock time.
		detEvento.setDhEmi(StringUtils.isNotBlank(dhEmi) ? dhEmi
				: Data.mudarTimezoneSemTrocarHorario(epec.getOrgaoAutor(), epec.getDhEmi()));
		detEvento.setTpNF(DetEvento.TpNF.Enum.forString(epec.getTpNF().toString()));
		detEvento.setIE(epec.getIeEmit());

		final DetEvento.Dest dest = detEvento.addNewDest();
		dest.setUF(TUf.Enum.forString(epec.getUfDest().getSigla()));

		setDocumentoDestinatario(epec, dest, epec.getCpfCnpjDest());

		// The Dest IE is optional and is left out when blank.
		if (StringUtils.isNotBlank(epec.getIeDest())) {
			dest.setIE(epec.getIeDest());
		}

		dest.setVNF(epec.getValorNF());
		dest.setVICMS(epec.getValorICMS());
		dest.setVST(epec.getValorICMSST());
	}

	/**
	 * A null document means a foreign recipient, so idEstrangeiro is used instead. A document that
	 * is neither a complete CNPJ nor a CPF leaves Dest with no identifier.
	 */
	private void setDocumentoDestinatario(final EEventoNFeEPEC epec, final DetEvento.Dest dest, final UCpfCnpj docDest) {
		if (docDest !=null) {

			if (docDest.isCnpjCompleto()) {
				dest.setCNPJ(docDest.getNoMask());
			} else if(docDest.isCpf()) {
				dest.setCPF(docDest.getNoMask());
			}

		} else {
			dest.setIdEstrangeiro(epec.getIdEstrangeiroDest());
		}
	}

	/**
	 * Adds one ItemPedido per map entry, with the key as item number and the value as quantity, in
	 * the map's iteration order. An empty map adds no items.
	 */
	private void preencherDetalhesPedProrrogacao(final EEventoNFe evento, final DetEvento detEvento) {
		for (final Map.Entry<String, String> itemPedido : evento.getItensPedido().entrySet()) {

			final DetEvento.ItemPedido novoItemPed = detEvento.addNewItemPedido();
			novoItemPed.setNumItem(itemPedido.getKey());
			novoItemPed.setQtdeItem(itemPedido.getValue());
		}
	}

	/**
	 * The correction text comes from the event's justification field. The condition of use comes
	 * from the event when it is set, otherwise from the type's default.
	 */
	private void preencherDetalhesCCe(final EEventoNFe evento, final TIPO_EVENTO_DFE tpEvento, final UF cOrgao, final DetEvento detEvento) {
		detEvento.setXCorrecao(evento.getJustificativa());

		if(evento.getCondicaoUso() == null) {
			detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tpEvento.getCondicaoDeUso()));
		} else {
			detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(evento.getCondicaoUso()));
		}

		// For Mato Grosso, the description, condition of use and correction are replaced by
		// versions without accents or special characters, overwriting the values set earlier.
		if (cOrgao == UF.MATO_GROSSO) {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tpEvento.getDescricaoSemAcentuacao()));
			detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tpEvento.getCondicaoDeUsoSemAcentuacao()));
			detEvento.setXCorrecao(Texto.substituirCaracteresEspeciais(evento.getJustificativa()));
		}
	}

	/**
	 * Resolves cOrgaoAutor in priority order. For EPEC it uses the EPEC author organ, or cOrgao
	 * when there is no EPEC data. Otherwise it uses an explicit author organ, then the emitter UF
	 * from the access key (with an info log), and finally cOrgao itself (with a warning).
	 */
	private String getCodUfEvento(final EEventoNFe evento, final TIPO_EVENTO_DFE tpEvento) {
		final String codigoOrgao = evento.getCodOrgao().getCodIbgeString();

		if (tpEvento.isEpec()) {
			return evento.getEvEPEC() != null ? evento.getEvEPEC().getOrgaoAutor().getCodIbgeString() : codigoOrgao;
		} else if (evento.getCodigoOrgaoAutor() != null) {
			return evento.getCodigoOrgaoAutor().getCodIbgeString();
		} else if (evento.getChaveAcesso() != null) {
			final String cUfChaveAceso = evento.getChaveAcesso().getUfEmitente().getCodIbgeString();
			LOGGER.info("cOrgaoAutor não foi preenchido, vou tentar preenche-lo com a UF da chave de acesso: {}",
					cUfChaveAceso);
			return cUfChaveAceso;
		} else {
			LOGGER.warn("Não encontrei um cOrgaoAutor valido, vou preencher o cOrgaoAutor com o cOrgao");
			return evento.getCodOrgao().getCodIbgeString();
		}
	}

	/**
	 * Types that need nProt fail with NumeroProtocoloVazioException when the event has no status
	 * protocol, before any XML is sent.
	 */
	private void preencherNProtEvento(final EEventoNFe evento, final TIPO_EVENTO_DFE tpEvento, final DetEvento detEvento) {
		if (tpEvento.isNecessitaNProt()) {
			if (evento.getNProtStatusDFe() == null) {
				throw new NumeroProtocoloVazioException(
						"NProtStatusDFe nao pode ser vazio no evento de cancelamento.");
			}
			detEvento.setNProt(evento.getNProtStatusDFe().toString());
		}
	}

	/**
	 * True when the type always needs a justification, or when it is optional and the event
	 * carries non-blank text. A blank optional justification is left out.
	 */
	private boolean isNecessitaJustificativa(final EEventoNFe evento, final TIPO_EVENTO_DFE tpEvento) {
		return tpEvento.isNecessitaJustificativa()
				|| (tpEvento.isJustificativaOpcional() && StringUtils.isNotBlank(evento.getJustificativa()));
	}

	/**
	 * Gerar o XML de uma inutilização de uma NF-e.
	 *
	 * @param einut
	 *            Inutilização
	 * @return XML de inutilização
	 */
	protected InutNFeDocument montarDadosInutilizacao(final Inut einut) {

		// Builds the voiding request. The Id is set last, after the body fields, from the same
		// Inut values.
		final InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(InutNFeDocument.type));
		final TInutNFe inutNFe = inutDoc.addNewInutNFe();
		inutNFe.setVersao(this.client.getAmbienteConfig().getVersaoCabecalho(Servicos.INUTILIZACAO));
		final TInutNFe.InfInut inut = inutNFe.addNewInfInut();
		inut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
		inut.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		inut.setCNPJ(einut.getCnpjEmit().getNoMask());
		inut.setMod(TMod.Enum.forString(einut.getModString()));
		// Series and numbers are written here without padding, so series 1 stays "1". The Id below
		// pads them.
		inut.setSerie(Integer.toString(einut.getSerie().intValue()));
		inut.setNNFIni(Long.toString(einut.getNIni().intValue()));
		inut.setNNFFin(Long.toString(einut.getNFim().intValue()));
		inut.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		inut.setXJust(einut.getJustificativa());


		// Keeps only the last two digits. For example, ano 123 gives 123 - (1 * 100) = 23, and ano
		// 5 is written "05". A null year fails with NullPointerException on unboxing.
		Integer ano = einut.getAno();
		if (ano > 99) {
			ano = ano - ((ano / 100) * 100);
		}
		inut.setAno(Numero.formatar(ano, "00"));

		final String idInut = this.montarIdInut(einut);
		inut.setId(idInut);

		return inutDoc;
	}

	/**
	 * Id layout: "ID", the IBGE UF code, a year left-padded to two characters, a 14-character
	 * document, the model, a three-digit series, and nine-digit first and last numbers. A document
	 * that is not a complete CNPJ is left-padded with zeros to 14. For series 1 and numbers 10 to
	 * 20, the tail reads "001000000010000000020".
	 */
	private String montarIdInut(final Inut einut) {
		final String documento = einut.getCnpjEmit().isCnpjCompleto() ? einut.getCnpjEmit().getNoMask()
				: StringUtils.leftPad(einut.getCnpjEmit().getCpfCnpj(), 14, "0");

		//@formatter:off
		return new StringBuilder()
				.append("ID")
				.append(einut.getUf().getCodIbge())
				.append(StringUtils.leftPad(einut.getAnoString(), 2, "0"))
				.append(documento)
				.append(einut.getModString())
				.append(Numero.formatar(einut.getSerie().intValue(), "000"))
				.append(Numero.formatar(einut.getNIni().intValue(), "000000000"))
				.append(Numero.formatar(einut.getNFim().intValue(), "000000000"))
				.toString();
		//@formatter:on
	}

	/**
	 * The identifier element follows tipoArg. Any other value leaves infCons with only the UF and
	 * xServ.
	 */
	private ConsCadDocument montarDadosConsultaCadastro(final UF uf, final ARGS_CONS_CAD tipoArg, final String arg, final Servicos servico) {
		final ConsCadDocument doc = ConsCadDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ConsCadDocument.type));
		final TConsCad cons = doc.addNewConsCad();
		cons.setVersao(this.client.getAmbienteConfig().getVersaoCabecalho(servico));
		final TConsCad.InfCons inf = cons.addNewInfCons();

		inf.setUF(TUfCons.Enum.forString(uf.getSigla()));
		inf.setXServ(TConsCad.InfCons.XServ.CONS_CAD);

		switch (tipoArg) {
		case INSCRICAO:
			inf.setIE(arg);
			break;
		case CPF:
			inf.setCPF(arg);
			break;
		case CNPJ:
			inf.setCNPJ(arg);
			break;
		default:
			break;
		}
		return doc;
	}

	/**
	 * Assina o documento.
	 *
	 * @param ass
	 * @param doc
	 * @param tag
	 * @param subTag
	 */
	private static void assinar(final AssinaturaME ass, final Document doc, final String tag, final String subTag) {
		// Any signer failure is logged and rethrown as RuntimeException, so callers never see a
		// checked exception from signing.
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (final Exception e) {
			NComunicacaoNFE4_00.LOGGER.error(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	/**
	 * Shared prefix for the messages of unexpected errors.
	 */
	private static String logErroInesperado() {
		return "Erro inesperado: ";
	}

	/* Envio */
	/**
	 *
	 * @param lote
	 *            XML do lote (<enviNFe><NFe>...</NFe></enviNFe>
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 * @throws FalhaTransmissaoException
	 * @throws LoteRejeitadoException
	 * @throws ErroNaoCatalogadoException
	 * @throws RespostaInvalidaException
	 */
	public RetEnviNFeDocument enviarLote(final String lote) throws FalhaComunicacaoException, FalhaTransmissaoException,
	LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

		// Parsing checks the lot and also yields the UF for the header. The raw string, not the
		// parsed document, is what gets sent.
		final EnviNFeDocument doc = this.parseEnviNfeDocument(lote);

		final MessageElement cabecalho = this.getCabecalhoEnviLote(doc);

		final MessageElement dados = this.getDadosLote(lote);

		// Signatures inside the lot must go out without a namespace prefix, so the whole tree is
		// walked before sending.
		this.setPrefixAssinatura(dados);

		final String respostaEnvio;

		try {
			respostaEnvio = this.client.sendLote(cabecalho, dados);
		} catch (final Exception e) {
			// A network failure with no communication at all becomes FalhaTransmissaoException,
			// built from the cause's message. Any other failure becomes FalhaComunicacaoException.
			if (this.isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			}
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		/* interpretação da resposta */
		final RetEnviNFeDocument retEnvi = NComunicacaoNFE4_00.adaptarRespostaConsultaParaRespostaEnvio(respostaEnvio);

		// The cStat code is mapped to a Mensagem, whose category decides whether the reply is
		// accepted.
		final Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);

		this.validarRetornoSefaz(retEnvi, cStat);

		return retEnvi;
	}

	/**
	 * Accepts a reply only when it is not a schema rejection and is received, processed or a
	 * duplicity rejection. An uncatalogued error throws ErroNaoCatalogadoException, using the
	 * current time when dhRecbto is missing. Otherwise a reply that has protNFe throws
	 * LoteSincronoRejeitadoException and one without it throws LoteRejeitadoException, both with a
	 * null date when dhRecbto is missing.
	 */
	private void validarRetornoSefaz(final RetEnviNFeDocument retEnvi, final Mensagem cStat)
			throws ErroNaoCatalogadoException, LoteRejeitadoException {
		if (cStat.isRejeicaoFalhaSchema() || (!cStat.isLoteRecebido() && !cStat.isLoteProcessado() && !cStat.isRejeicaoDuplicidade())) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {

				final String xMotivo = retEnvi.getRetEnviNFe().getXMotivo();

				final Date dhRecbto = retEnvi.getRetEnviNFe().getDhRecbto() != null ? Data.parseDataWithTimezone(retEnvi
						.getRetEnviNFe().getDhRecbto()) : new Date();

						throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + xMotivo,
								xMotivo, dhRecbto);
			}

			Date dhRecbto = null;

			if (retEnvi.getRetEnviNFe().getDhRecbto() != null) {
				dhRecbto = Data.parseDataWithTimezone(retEnvi.getRetEnviNFe().getDhRecbto());
			}

			if (retEnvi.getRetEnviNFe().getProtNFe() == null) {
				throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
			} else {
				throw new LoteSincronoRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
			}
		}
	}

	/**
	 * Malformed lot XML is rethrown unchecked instead of as a business exception.
	 */
	private EnviNFeDocument parseEnviNfeDocument(final String lote) {
		try {
			final EnviNFeDocument doc = EnviNFeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviNFeDocument.type));
			return doc;
		} catch (final XmlException e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}
	}

	/**
	 * The header UF comes from cUF of the first NF-e in the lot. An empty lot fails inside the try
	 * and surfaces as RuntimeException.
	 */
	private MessageElement getCabecalhoEnviLote(final EnviNFeDocument doc) {
		try {
			final UF uf = UF.fromCodigo(doc.getEnviNFe().getNFeArray()[0].getInfNFe().getIde().getCUF().toString());
			final MessageElement cabecalho = this.montarCabecalho(Servicos.AUTORIZACAO, uf);
			return cabecalho;
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}
	}

	/**
	 * Quando a resposta do envio vier no formato retConsReciNFe, adapta-a para
	 * o formato de retEnviNFe, preenchendo também o nRec e os protocolos.
	 * Caso contrário, a resposta é lida diretamente como retEnviNFe.
	 *
	 * @param respostaEnvio
	 *            Resposta retornada da SEFAZ
	 * @return
	 * @throws RespostaInvalidaException
	 */
	private static RetEnviNFeDocument adaptarRespostaConsultaParaRespostaEnvio(final String respostaEnvio)
			throws RespostaInvalidaException {
		try{
			// A plain substring test chooses the path, so any reply containing that text is read
			// as a receipt lookup answer.
			if (respostaEnvio.contains("retConsReciNFe")) {
				final RetConsReciNFeDocument retConsReciDoc = RetConsReciNFeDocument.Factory.parse(respostaEnvio,
						new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

				final TRetConsReciNFe retConsReciNFe = retConsReciDoc.getRetConsReciNFe();

				final RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.newInstance();
				final TRetEnviNFe retEnviNfe = gettRetEnviNFe(retEnvi, retConsReciNFe);

				// The receipt number is copied and tMed is fixed at "1", because the lookup reply
				// has no tMed field to copy.
				final TRetEnviNFe.InfRec infRec = retEnviNfe.addNewInfRec();
				infRec.setNRec(retConsReciNFe.getNRec());
				infRec.setTMed("1");

				// Each protocol is rebuilt field by field into the new document instead of being
				// moved across.
				for (int i = 0; i < retConsReciNFe.getProtNFeArray().length; i++) {
					final TProtNFe protNFeCons = retConsReciNFe.getProtNFeArray()[i];
					final TProtNFe protNFe = retEnviNfe.addNewProtNFe();
					protNFe.setVersao(protNFeCons.getVersao());

					preencherInfProt(protNFeCons, protNFe);
				}
				return retEnvi;
			}

			// A reply of either kind that does not parse becomes RespostaInvalidaException
			// carrying the raw text.
			final RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.parse(respostaEnvio,
					new XmlOptions().setDocumentType(RetEnviNFeDocument.type));

			return retEnvi;
		} catch (final XmlException e) {
			throw new RespostaInvalidaException(e, respostaEnvio);
		}
	}

	/**
	 * Id, nProt and digVal are copied only when they are set in the source, so unset fields stay
	 * absent. cMsg is copied only together with a non-blank xMsg.
	 */
	private static void preencherInfProt(final TProtNFe protNFeCons, final TProtNFe protNFe) {
		final TProtNFe.InfProt infProt = protNFe.addNewInfProt();
		if (protNFeCons.getInfProt().isSetId()) {
			infProt.setId(protNFeCons.getInfProt().getId());
		}
		infProt.setTpAmb(protNFeCons.getInfProt().getTpAmb());
		infProt.setVerAplic(protNFeCons.getInfProt().getVerAplic());
		infProt.setChNFe(protNFeCons.getInfProt().getChNFe());
		infProt.setDhRecbto(protNFeCons.getInfProt().getDhRecbto());

		if (protNFeCons.getInfProt().isSetNProt()) {
			infProt.setNProt(protNFeCons.getInfProt().getNProt());
		}
		if (protNFeCons.getInfProt().isSetDigVal()) {
			infProt.setDigVal(protNFeCons.getInfProt().getDigVal());
		}


		infProt.setCStat(protNFeCons.getInfProt().getCStat());
		infProt.setXMotivo(protNFeCons.getInfProt().getXMotivo());
		if(StringUtils.isNotBlank(protNFeCons.getInfProt().getXMsg())) {
			infProt.setXMsg(protNFeCons.getInfProt().getXMsg());
			// Quando há xMsg, informa também o código da mensagem (cMsg)
			infProt.setCMsg(protNFeCons.getInfProt().getCMsg());
		}
	}

	/**
	 * Copies the header fields of the lookup reply into a new retEnviNFe inside the given
	 * document. The caller then adds infRec and the protocols.
	 */
	private static TRetEnviNFe gettRetEnviNFe(final RetEnviNFeDocument retEnvi, final TRetConsReciNFe retConsReciNFe) {
		final TRetEnviNFe retEnviNfe = retEnvi.addNewRetEnviNFe();
		retEnviNfe.setTpAmb(retConsReciNFe.getTpAmb());
		retEnviNfe.setVerAplic(retConsReciNFe.getVerAplic());
		retEnviNfe.setCStat(retConsReciNFe.getCStat());
		retEnviNfe.setXMotivo(retConsReciNFe.getXMotivo());
		retEnviNfe.setCUF(retConsReciNFe.getCUF());
		retEnviNfe.setDhRecbto(retConsReciNFe.getDhRecbto());
		return retEnviNfe;
	}

	/*
	 *
	 * Remove o prefixo ns[x] dos elementos Signature,
	 *
	 * ficando apenas Signature
	 *
	 */
	private void setPrefixAssinatura(final MessageElement dados) {
		// Depth-first walk. A Signature element gets an empty prefix and its children are not
		// visited; every other element is searched recursively. Non-element children such as text
		// nodes are skipped.
		final Iterator iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			final Object next = iterator.next();
			if (next instanceof MessageElement) {
				if (((MessageElement) next).getLocalName().equals("Signature")) {
					((MessageElement) next).setPrefix("");
				} else {
					this.setPrefixAssinatura((MessageElement) next);
				}
			}

		}
	}

	/**
	 * Pesquisa o resultado do processamento de um lote de NF-e, reconsultando
	 * enquanto o lote não for processado ou até exceder o tempo máximo.
	 *
	 * @param nProtRec
	 *            Número do protocolo
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 * @throws LoteRejeitadoException
	 * @throws RespostaInvalidaException
	 *             Acontece quando ocorre uma exceção ao tentar ler a resposta
	 *             recebida da SEFAZ
	 */
	public RetConsReciNFeDocument buscarRespostaLote(final long nProtRec, final UF uf) throws FalhaComunicacaoException,
	LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Both values are in seconds. The deadline is measured from the moment this call starts,
		// before the header and body are built.
		final long intervaloSeg = this.comunicacaoConfig.getIntervaloConsultasSeg();
		final long timeout = this.comunicacaoConfig.getTempoMaximoProcessamentoSeg();

		final Date dhRecbto = new Date();

		final ConsReciNFeDocument doc = this.montarDadosConsultaRecibo(String.valueOf(nProtRec));
		final MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(Servicos.RET_AUTORIZACAO, uf);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}
		// The header and body are built once and resent unchanged on every poll.
		final MessageElement dados = this.getDadosLote(XmlBeanUtil.xmlText(doc));

		// Example: with timeout 60, a new query may start up to 60000 ms after the call. With
		// intervaloSeg 5, the loop sleeps 5000 ms between queries while the lot is only received.
		final Date dataFim = new Date(dhRecbto.getTime() + (timeout * 1000));

		String respLote = null;

		try {
			// A query that starts before the deadline is still judged even if its reply arrives
			// after it. Leaving the loop normally means the deadline passed while the lot was
			// still only received.
			while (new Date().compareTo(dataFim) <= 0) {
				try {
					respLote = this.client.sendConsultaLote(cabecalho, dados);
				} catch (final Exception e) {
					throw new FalhaComunicacaoException(e.getMessage(), e);
				}

				final RetConsReciNFeDocument docResp = RetConsReciNFeDocument.Factory.parse(respLote,
						new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

				final Mensagem stat = MensagemBuilder.mensagem(docResp.getRetConsReciNFe().getCStat(), MODELO_ME.NFE);
				if (stat.isLoteRecebido()) {
					NComunicacaoNFE4_00.LOGGER.info("Lote ainda nao processado, aguardando mais {} segundos para reconsultar!",
							intervaloSeg);
					Thread.sleep(intervaloSeg * 1000);
				} else if (stat.isLoteProcessado()) {
					NComunicacaoNFE4_00.LOGGER.debug("Lote processado");
					return docResp;
				} else {
					NComunicacaoNFE4_00.LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciNFe().getXMotivo());
					// Any status other than received or processed ends polling with
					// LoteRejeitadoException, carrying no receipt date.
					throw new LoteRejeitadoException(docResp.getRetConsReciNFe().getXMotivo(), null, stat);
				}
			}
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before failing, so code further up the stack can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e);
		} catch (final XmlException e) {
			// respLote holds the last reply, the one that failed to parse.
			throw new RespostaInvalidaException(e, respLote);
		}

		throw new TimeoutProcessamentoLoteException(String.format(
				"Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout));
	}

	/**
	 * Pesquisa o resultado do processamento de um lote de NF-e, usando a UF
	 * dos dois primeiros dígitos do número do protocolo.
	 *
	 * @param nProtRec
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws LoteRejeitadoException
	 * @throws RespostaInvalidaException
	 *             Acontece quando ocorre uma exceção ao tentar ler a resposta
	 *             recebida da SEFAZ
	 */
	public RetConsReciNFeDocument buscarRespostaLote(final long nProtRec) throws FalhaComunicacaoException,
	LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Takes the UF code from the first two digits of the receipt number. A number with fewer
		// than two characters makes substring throw StringIndexOutOfBoundsException.
		final UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return this.buscarRespostaLote(nProtRec, uf);
	}

	/**
	 * TODO : Implementar no modelo atual.
	 * @param cancelamento
	 * @param assinador
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcCancNFeDocument cancelar(final ECancelamento cancelamento, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
				throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar1");
	}

	/**
	 * TODO : Implementar no modelo atual.
	 * @param xml
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcCancNFeDocument cancelarXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
				throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelarXmlPronto");
	}

	/**
	 * TODO : Implementar no modelo atual.
	 * @param cabecalho
	 * @param strCancCte
	 * @return
	 * @throws FalhaComunicacaoException
	 */
	public String cancelar(final MessageElement cabecalho, final MessageElement strCancCte)
			throws FalhaComunicacaoException {
				throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar2");
	}

	/**
	 * Monta, assina e envia a inutilização para a SEFAZ, retornando o
	 * procInutNFe com o pedido e a resposta da SEFAZ.
	 *
	 * @param einut
	 * @param assinador
	 * @return Resposta da inutilização
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcInutNFeDocument inutilizar(final Inut einut, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {

		// Flow: build the body, build the header, convert to DOM, sign, wrap, send, then pair the
		// signed request with the reply in procInutNFe.
		final InutNFeDocument doc = this.montarDadosInutilizacao(einut);

		final IServicoDFe servico = Servicos.INUTILIZACAO;

		final MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(servico, einut.getUf());
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		assinador.setDocument(docGerado);

		// Signs using the local names of the root and of infInut, the element that carries the Id
		// built by montarIdInut.
		NComunicacaoNFE4_00.assinar(assinador, docGerado, doc.getInutNFe().getDomNode().getLocalName(), doc.getInutNFe()
				.getInfInut().getDomNode().getLocalName());

		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Only a Signature directly under the root has its prefix cleared here. Unlike
		// setPrefixAssinatura, there is no recursive walk.
		final MessageElement signature = dados.getChildElement(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		if (signature != null) {
			signature.setPrefix("");
		}

		RetInutNFeDocument retInut;
		try {
			// A reply that does not parse becomes RespostaInvalidaException. Every other failure,
			// including a FalhaComunicacaoException from the send, is rewrapped as
			// FalhaComunicacaoException.
			retInut = RetInutNFeDocument.Factory.parse(this.inutilizar(servico, cabecalho, dados), new XmlOptions()
					.setDocumentType(RetInutNFeDocument.type));
		} catch (final XmlException e) {
			throw new RespostaInvalidaException(e);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		final ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcInutNFeDocument.type));
		final TProcInutNFe proc = procDoc.addNewProcInutNFe();

		try {
			// Reparses the signed DOM instead of reusing doc, because the signature was added only
			// to docGerado.
			final TInutNFe tinut = InutNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions()
					.setDocumentType(InutNFeDocument.type)).getInutNFe();
			proc.setInutNFe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}
		proc.setRetInutNFe(retInut.getRetInutNFe());

		return procDoc;

	}

	/**
	 *
	 * Envia uma inutilização com o XML pronto, retornando o procInutNFe com o
	 * pedido e a resposta da SEFAZ.
	 *
	 * @param xml
	 * @return Resposta da inutilização
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcInutNFeDocument inutilizarXmlPronto(final String xml) throws FalhaComunicacaoException,
	RespostaInvalidaException {

		// The given XML is sent as it is. No signing happens in this method.
		final InutNFeDocument inutDoc;
		try {
			inutDoc = InutNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutNFeDocument.type));
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final IServicoDFe servico = Servicos.INUTILIZACAO;

		final MessageElement cabecalho;
		try {
			// The header UF is read from cUF inside infInut of the given XML.
			cabecalho = this.montarCabecalho(servico, UF.fromCodigo(inutDoc.getInutNFe().getInfInut().getCUF().toString()));
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final MessageElement dados = this.getDadosLote(xml);

		this.setPrefixAssinatura(dados);

		RetInutNFeDocument retInut;

		try {
			retInut = RetInutNFeDocument.Factory.parse(this.inutilizar(servico, cabecalho, dados), new XmlOptions()
					.setDocumentType(RetInutNFeDocument.type));
		} catch (final XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		final ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcInutNFeDocument.type));
		final TProcInutNFe proc = procDoc.addNewProcInutNFe();

		// The parsed input itself goes into procInutNFe as the request part.
		proc.setInutNFe(inutDoc.getInutNFe());
		proc.setVersao(inutDoc.getInutNFe().getVersao());

		proc.setRetInutNFe(retInut.getRetInutNFe());

		return procDoc;

	}

	/**
	 * Envia a inutilização para a SEFAZ.
	 *
	 * @param servico
	 *            Serviço
	 * @param cabecalho
	 *            Cabecalho do SOAP
	 * @param strInut
	 *            XML de inutilização
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 */
	public String inutilizar(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement strInut)
			throws FalhaComunicacaoException {
		// Any client failure becomes FalhaComunicacaoException, keeping the original message and
		// cause.
		try {
			return this.client.sendInutilizacao(servico, cabecalho, strInut);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Sempre conferir nos retornos da SEFAZ se o evento foi registrado.
	 * Recomendamos armazenar o xml de retorno dos eventos.
	 *
	 */
	public ProcEventoNFeDocument registrarEventoNFe(final EEventoNFe eEvento, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {

		/* Montagem do documento */
		final EnvEventoDocument envEvento = this.montarDadosEventoNFe(eEvento);

		MessageElement cabecalho;
		try {
			// The header UF is the emitter UF from the event's access key, so the event must carry
			// a key.
			cabecalho = this.montarCabecalho(Servicos.RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		// With a null signer the event is sent unsigned. Otherwise only the first event of the
		// envelope is signed.
		if (assinador != null) {
			assinador.setDocument(docGerado);
			NComunicacaoNFE4_00.assinar(assinador, docGerado, envEvento.getEnvEvento().getEventoArray()[0].getDomNode()
					.getLocalName(), envEvento.getEnvEvento().getEventoArray()[0].getInfEvento().getDomNode().getLocalName());
		}

		// Shared with the ready-XML path: wraps the DOM, builds procEventoNFe, sends it and
		// attaches the reply.
		return this.getProcEventoNFeDocument(cabecalho, docGerado);
	}

	/**
	 * Recepção do evento com o XML do evento pronto.
	 *
	 */
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(final String xml) throws FalhaComunicacaoException,
	RespostaInvalidaException {

		final EnvEventoDocument envEventoDoc;
		try {
			envEventoDoc = EnvEventoDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnvEventoDocument.type));
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		MessageElement cabecalho;
		try {
			// The UF is taken from the first two characters of the first event's chNFe, which hold
			// the emitter's UF code in the access key.
			final UF uf = UF.fromCodigo(envEventoDoc.getEnvEvento().getEventoArray()[0].getInfEvento().getChNFe().substring(0, 2));
			cabecalho = this.montarCabecalho(Servicos.RECEPCAO_EVENTO, uf);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final Document docGerado;
		try {
			// The raw XML is parsed directly, so any signature it already carries is sent
			// unchanged.
			docGerado = DOMUtil.parse(xml);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		return this.getProcEventoNFeDocument(cabecalho, docGerado);
	}

	private TRetEvento gettRetEvento(final MessageElement cabecalho, final MessageElement dados)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		try {
			// Only the first retEvento is returned. Any further ones in the reply are dropped.
			final RetEnvEventoDocument retEnvDoc = RetEnvEventoDocument.Factory.parse(this.registrarEventoNFe(cabecalho, dados),
					new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			TRetEvento retEvento;
			if ((retEnvDoc.getRetEnvEvento().getRetEventoArray() != null)
					&& (retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0)) {
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray()[0];
			} else {
				// When the reply carries no retEvento, one is built from the reply's own header
				// fields.
				retEvento = this.preencherRetEventoComOQueTem(retEnvDoc);
			}
			return retEvento;
		} catch (final XmlException e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/*
	 * Quando o retEnvEvento não traz nenhum retEvento, monta um retEvento com
	 * os dados do próprio retEnvEvento.
	 */
	private TRetEvento preencherRetEventoComOQueTem(final RetEnvEventoDocument retEnvDoc) {
		// Copies version, tpAmb, verAplic, cOrgao, cStat and xMotivo with the typed xset methods,
		// so the values keep their schema types. chNFe, nProt and the other event fields stay
		// empty.
		final TRetEnvEvento retEnv = retEnvDoc.getRetEnvEvento();
		final TRetEvento retEvento = TRetEvento.Factory.newInstance();

		retEvento.setVersao(retEnv.getVersao());

		final TRetEvento.InfEvento inf = retEvento.addNewInfEvento();
		inf.xsetTpAmb(retEnv.xgetTpAmb());
		inf.xsetVerAplic(retEnv.xgetVerAplic());
		inf.xsetCOrgao(retEnv.xgetCOrgao());
		inf.xsetCStat(retEnv.xgetCStat());
		inf.xsetXMotivo(retEnv.xgetXMotivo());
		return retEvento;
	}

	/**
	 * Envia um evento da NF-e
	 *
	 * @param cabecalho
	 * @param strEven
	 *            Evento em formato de cadeia de caracteres
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 */
	public String registrarEventoNFe(final MessageElement cabecalho, final MessageElement strEven)
			throws FalhaComunicacaoException {
		// Any client failure becomes FalhaComunicacaoException.
		try {
			return this.client.sendEventoNFe(cabecalho, strEven);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Consulta o status do serviço da NF-e de uma UF.
	 *
	 * @param uf
	 *            UF
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public RetConsStatServDocument consultarStatusServico(final UF uf) throws FalhaComunicacaoException,
	RespostaInvalidaException {

		// The given UF sets both the header cUF and the cUF inside the request.
		final ConsStatServDocument doc = this.montarDadosConsultaStatServ(uf);

		final IServicoDFe servico = Servicos.STATUS_SERVICO;

		final MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(servico, uf);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final MessageElement dados = this.getDadosLote(XmlBeanUtil.xmlText(doc));

		String retConsStat;

		try {
			// Sending and parsing are wrapped separately, so a transport failure and an unreadable
			// reply produce different exceptions.
			retConsStat = this.client.sendConsultaStatServ(servico, cabecalho, dados);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		try {
			return RetConsStatServDocument.Factory.parse(retConsStat, new XmlOptions()
					.setDocumentType(RetConsStatServDocument.type));
		} catch (final Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Consulta uma NF-e. Esse serviço consulta a NF-e pela chave de acesso.
	 *
	 * @param chaveAcesso
	 *            Chave de acesso da NF-e
	 * @return Resposta da SEFAZ
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 *             Acontece quando ocorre uma exceção ao tentar ler a resposta
	 *             recebida da SEFAZ
	 */
	public RetConsSitNFeDocument consultar(final ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
	RespostaInvalidaException {

		// The header UF is the emitter UF taken from the access key.
		final IServicoDFe servico = NFE4_00AmbienteConfig.Servicos.CONSULTA_NF;

		MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(servico, chaveAcesso.getUfEmitente());
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final ConsSitNFeDocument doc = this.montarDadosConsultaNFE(chaveAcesso);

		final MessageElement dados = this.getDadosLote(XmlBeanUtil.xmlText(doc));

		final String retConsultaNfe;

		try {
			// Unlike the other sends, this one passes the retry count and the timeout in ms for
			// synchronous services from the communication config.
			retConsultaNfe = this.client.send(servico, cabecalho, dados, this.comunicacaoConfig.getRetriesServicosSincronos(),
					this.comunicacaoConfig.getTimeoutServicosSincronosMs());
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		/* interpretação da resposta */
		try {
			return RetConsSitNFeDocument.Factory.parse(retConsultaNfe, new XmlOptions()
					.setDocumentType(RetConsSitNFeDocument.type));
		} catch (final Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Consulta o cadastro de um contribuinte.<br>
	 * Para o Mato Grosso é utilizado um serviço próprio.
	 *
	 * @param uf
	 *            UF para a consulta
	 * @param tipoArg
	 *            Tipo do argumento
	 * @param argumento
	 *            Argumento
	 * @return Resposta da SEFAZ
	 */
	public IXmlRetConsCadContribuinte consultarCadastro(final UF uf, final ARGS_CONS_CAD tipoArg, final String argumento) throws FalhaComunicacaoException {

		Servicos servico = NFE4_00AmbienteConfig.Servicos.CONSULTA_CAD;

		// Mato Grosso uses its own service entry, which changes the URL check, the header version
		// and the request version.
		if (uf == UF.MATO_GROSSO) {
			servico = NFE4_00AmbienteConfig.Servicos.CONSULTA_CAD_MT;
		}

		// Throws NotImplementedException when no URL is configured, before anything is built.
		validarDadosServico(servico, uf);

		final MessageElement cabecalho;

		try {
			cabecalho = this.montarCabecalho(servico, uf);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		ConsCadDocument consCadDocument = this.montarDadosConsultaCadastro(uf, tipoArg, argumento, servico);

		final MessageElement dados = this.getDadosLote(XmlBeanUtil.xmlText(consCadDocument));

		String respConsCad;

		try {
			// Logs the service, version, SSL protocol and URL before the call. Normalization runs
			// inside the same try, so any exception it throws also comes out as
			// FalhaComunicacaoException.
			logConsultaCadastro(servico);
			respConsCad = this.client.sendConsultaCadastro(cabecalho, dados, servico);
			respConsCad = tratarCpfCnpjSemZerosAEsquerda(respConsCad);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		// The reply is wrapped as text. No schema parse happens in this method.
		return new XmlRetConsCadContribuinteNFeV400(respConsCad);
	}

	private void logConsultaCadastro(final Servicos servico) {
		final String versao = this.client.getAmbienteConfig().getVersaoCabecalho(servico);
		String ssl = this.client.getAmbienteConfig().getSSLProtocol(servico);
		// A missing SSL protocol is logged as "Ausente".
		ssl = StringUtils.isNotEmpty(ssl) ? ssl : "Ausente";
		final String url = this.client.getAmbienteConfig().getURL(servico);
		final String nomeServico = servico.getTagName();

		LOGGER.info("Disparando {} Versão: {} SSL-Protocol: {} URL: {}", nomeServico, versao, ssl, url);
	}

	/**
	 * Rewrites CPF and CNPJ values in the reply that fail validation. A reply that dom4j cannot
	 * parse is logged and returned unchanged.
	 */
	private String tratarCpfCnpjSemZerosAEsquerda(final String respConsCad) {
		try {
			final org.dom4j.Document respConsCadDocument = Dom4JUtil.parse(respConsCad);
			final Element rootElement = respConsCadDocument.getRootElement();

			tratarCpfs(rootElement);
			tratarCnpjs(rootElement);

			return respConsCadDocument.asXML();
		} catch (final DocumentException e) {
			LOGGER.warn( "Falha ao parsear o XML do respConsCad para tratar casos de CPF/CNPJ invalidos. Retornando o XML original da Sefaz", e);
			return respConsCad;
		}
	}

	/**
	 * Only non-blank values that fail CPF validation are changed: each is parsed as a long and
	 * rendered again through UCpfCnpj without mask. Non-numeric text makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private void tratarCpfs(final Element respConsCadDocument) {
		final List<Element> cpfs = Dom4JUtil.getElementsByName(respConsCadDocument, "CPF");
		for (final Element cpfElement : cpfs) {
			final String cpf = cpfElement.getText();

			if (StringUtils.isNotBlank(cpf) && !UCpfCnpj.isValidCpf(cpf)) {
				final String cpfTratado = UCpfCnpj.getCpfInstance(Long.parseLong(cpf)).getNoMask();
				cpfElement.setText(cpfTratado);
			}
		}
	}

	/**
	 * Same rule for CNPJ: non-blank values that fail validation are parsed as a long and replaced
	 * with UCpfCnpj.getCnpjString of that number.
	 */
	private void tratarCnpjs(final Element respConsCadDocument) {
		final List<Element> cnpjs = Dom4JUtil.getElementsByName(respConsCadDocument, "CNPJ");
		for (final Element cnpjElement : cnpjs) {
			final String cnpj = cnpjElement.getText();

			if (StringUtils.isNotBlank(cnpj) && !UCpfCnpj.isValidCNPJ(cnpj)) {
				final String cnpjTratado = UCpfCnpj.getCnpjString(Long.parseLong(cnpj));
				cnpjElement.setText(cnpjTratado);
			}
		}
	}

	/* (I) CONFIGURAÇÕES PADRÕES */

	public void setNComunicacaoConfig(final INComunicacaoMEConfig conf) {
		// Null resets to the default config. The result is also passed to the client through
		// setClientConfig when a client exists.
		this.comunicacaoConfig = conf == null ? new NComunicacaoNFE4_00DefaultConfig() : conf;
		if(this.client != null) {
			this.client.setClientConfig(this.comunicacaoConfig);
		}
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		// Delegates to the client, so header versions and URLs always come from the client's own
		// config.
		return this.client.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return this.ambiente;
	}

	/**
	 * The header UF is the author's UF. A header failure here aborts the call with
	 * ErroInesperadoCabecalhoException.
	 */
	public String distribuicaoDFe(final DistDFe distDFe) throws FalhaComunicacaoException {

		final MessageElement cabecalho;
		try {
			cabecalho = this.montarCabecalho(Servicos.DIST_DFE_INT, distDFe.getUfAutor());
		} catch (final Exception e) {
			throw new ErroInesperadoCabecalhoException("Erro inesperado ao montar o cabecalho: " + e.getMessage(), e);
		}

		final MessageElement dados = this.getDadosLote(distDFe.getXmlText());

		try {
			return this.client.sendDistribuicaoDFe(cabecalho, dados);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/*
	 * A UF do cabeçalho é indiferente para a consultaDistribuicaoDFe; uma falha
	 * ao montar o cabeçalho é ignorada e o envio segue sem ele.
	 */
	public String distribuicaoDFe(final IXmlDistDFe distDFe) throws FalhaComunicacaoException {

		MessageElement cabecalho;
		try {
			// Unlike the other overload, a header failure leaves cabecalho null and the request is
			// still sent, without a header.
			cabecalho = this.montarCabecalho(Servicos.DIST_DFE_INT, distDFe.getUfType());
		} catch (final Exception e) {
			cabecalho = null;
			LOGGER.warn("Erro inesperado ao montar o cabecalho. Porém será ignorado pois o WS não necessita mais");
		}

		final MessageElement dados = this.getDadosLote(distDFe.getXmlText());

		try {
			return this.client.sendDistribuicaoDFe(cabecalho, dados);
		} catch (final Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Parses any request string into a DOM and wraps its root with an empty prefix. Nested
	 * Signature prefixes are left for setPrefixAssinatura.
	 */
	private MessageElement getDadosLote(final String lote) {
		final Document docGerado;
		try {
			docGerado = DOMUtil.parse(lote);
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		return dados;
	}

	/**
	 * The signed DOM is reparsed to put the first event into procEventoNFe before anything is
	 * sent, so a parse failure stops the call early. The reply's retEvento is attached afterwards.
	 */
	private ProcEventoNFeDocument getProcEventoNFeDocument(final MessageElement cabecalho, final Document docGerado) throws FalhaComunicacaoException, RespostaInvalidaException {
		final MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		// Signature prefixes are cleared before the root prefix, both on the same wrapped tree
		// that is sent.
		this.setPrefixAssinatura(dados);
		dados.setPrefix("");

		final ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcEventoNFeDocument.type));
		final TProcEvento proc = procDoc.addNewProcEventoNFe();

		try {
			final TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray()[0]);
			proc.setVersao(tEvento.getVersao());
		} catch (final Exception e) {
			throw new RuntimeException(NComunicacaoNFE4_00.logErroInesperado() + e.getMessage(), e);
		}

		final TRetEvento retEvento = this.gettRetEvento(cabecalho, dados);
		proc.setRetEvento(retEvento);
		return procDoc;
	}

	/**
	 * Without delivery-proof data the method returns early, and detEvento keeps only the common
	 * fields.
	 */
	private void preencherDetalhesComprovanteEntrega(final EEventoNFe evento, final DetEvento detEvento) {
		final EEventoNfeComprovanteEntrega eventoComprovanteEntrega = evento.getEvComprovanteEntrega();

		if(eventoComprovanteEntrega == null) {
			return;
		}

		// Date-times are written in ISO offset form, ending in an offset such as "-03:00".
		// Latitude, longitude and hash time are set only when present.
		detEvento.setDhEntrega(eventoComprovanteEntrega.getDhEntrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		detEvento.setNDoc(eventoComprovanteEntrega.getNDoc());
		detEvento.setXNome(eventoComprovanteEntrega.getXNome());
		if(eventoComprovanteEntrega.getLatitude() != null) {
			detEvento.setLatGPS(eventoComprovanteEntrega.getLatitude());
		}
		if(eventoComprovanteEntrega.getLongitude() != null) {
			detEvento.setLongGPS(eventoComprovanteEntrega.getLongitude());
		}
		// The proof hash arrives as Base64 text and is decoded into the raw bytes that the schema
		// field holds.
		detEvento.setHashComprovante(Base64.decodeBase64(eventoComprovanteEntrega.getHashComprovante()));
		if(eventoComprovanteEntrega.getDhHashComprovante() != null) {
			detEvento.setDhHashComprovante(eventoComprovanteEntrega.getDhHashComprovante().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		}
	}

	/**
	 * Without cancellation data nothing is added. Otherwise only the protocol of the delivery
	 * event being cancelled is set.
	 */
	private void preencherDetalhesCancComprovanteEntrega(final EEventoNFe evento, final DetEvento detEvento) {
		final EEventoNfeCancComprovanteEntrega eventoCancComprovanteEntrega = evento.getEvCancComprovanteEntrega();
		if(eventoCancComprovanteEntrega == null) {
			return;
		}

		detEvento.setNProtEvento(eventoCancComprovanteEntrega.getNProtEvento());
	}
}
