/*
 * Builds the XML request for each NF-e 2.00 web-service operation with XmlBeans and converts it to
 * a DOM tree. It wraps that tree in an Axis MessageElement next to a SOAP header made from a
 * classpath template, and sends both through the NFE2Client. The reply comes back as a string,
 * which is parsed into the matching XmlBeans response type. Cancellation, number-range disabling
 * (inutilização) and event calls also pair the sent request with the reply in a "proc" document.
 * The environment field sets tpAmb in the requests built here, and the client supplies the schema
 * versions and the transport. A batch sent with enviarLote is then polled with buscarRespostaLote,
 * using the configured interval and timeout.
 */
package br.com.zenmeren.nfe2_00.negocio;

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
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.nfe.v400.XmlRetConsCadContribuinteNFeV400;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe2.client.NFE2Client;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe2_00.CancNFeDocument;
import br.inf.portalfiscal.nfe2_00.ConsCadDocument;
import br.inf.portalfiscal.nfe2_00.ConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe2_00.ConsStatServDocument;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.InutNFeDocument;
import br.inf.portalfiscal.nfe2_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetCancNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe2_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetInutNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TCancNFe;
import br.inf.portalfiscal.nfe2_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe2_00.TConsCad;
import br.inf.portalfiscal.nfe2_00.TConsReciNFe;
import br.inf.portalfiscal.nfe2_00.TConsSitNFe;
import br.inf.portalfiscal.nfe2_00.TConsStatServ;
import br.inf.portalfiscal.nfe2_00.TInutNFe;
import br.inf.portalfiscal.nfe2_00.TMod;
import br.inf.portalfiscal.nfe2_00.TProcCancNFe;
import br.inf.portalfiscal.nfe2_00.TProcInutNFe;
import br.inf.portalfiscal.nfe2_00.TUfCons;
import br.inf.portalfiscal.nfe2_00.TVerConsSitNFe;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;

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

public class NComunicacaoNFE2_00 extends NComunicacaoDFE {
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoNFE2_00.class);

	/**
	 * Header template read once when the class loads. Each call to montarCabecalho copies it and
	 * fills ${namespaceURI}, ${cUF} and ${versaoDados}.
	 */
	private static final String CABECALHO;

	static {
		// An IOException here is rethrown unchecked inside static initialization, so the class
		// fails to load and no instance can be created.
		try {
			InputStream inputStreamRelativoClasspath = Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/nfe2/negocio/template/cabecalho.xml");
			CABECALHO = Arquivo.getConteudos(inputStreamRelativoClasspath, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Fixed per instance; every request builder here turns it into the tpAmb element through its
	 * value string.
	 */
	private final TIPO_AMBIENTE ambiente;
	/**
	 * Gives the per-service header versions through getAmbienteConfig() and does every network
	 * send. It is final, so setNComunicacaoConfig can only reconfigure it, not replace it.
	 */
	private final NFE2Client client;
	/**
	 * Polling settings read by buscarRespostaLote. It is not final because setNComunicacaoConfig
	 * replaces it. The constructors and that setter put a default config in place of null.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;

	public NComunicacaoNFE2_00(TIPO_AMBIENTE ambiente, NFE2Client client) {
		this(ambiente, client, null);
	}

	/**
	 * A null config is replaced by NComunicacaoNFE2_00DefaultConfig for this object only; the
	 * client passed in keeps its own settings.
	 */
	public NComunicacaoNFE2_00(TIPO_AMBIENTE ambiente, NFE2Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		this.comunicacaoConfig = config == null ? new NComunicacaoNFE2_00DefaultConfig() : config;
	}

	/**
	 * The config is handed to NFE2Client.newInstance exactly as given, null included. Only the
	 * field in this object gets the default in its place.
	 */
	public NComunicacaoNFE2_00(TIPO_AMBIENTE ambiente, NFE2AmbienteConfig ambienteConfig, INComunicacaoMEConfig config) {
		this(ambiente, NFE2Client.newInstance(ambienteConfig, config), config);
	}

	public NComunicacaoNFE2_00(TIPO_AMBIENTE ambiente, NFE2AmbienteConfig ambienteConfig) {
		this(ambiente, ambienteConfig, null);
	}

	/**
	 * Returns the SOAP header for one service and state. The data version comes from the
	 * environment config for that service, so header and body can carry different versions per
	 * service. Callers wrap any exception from here in a RuntimeException.
	 */
	private MessageElement montarCabecalho(IServicoDFe servico, UF uf) throws Exception {
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho(servico);
		String namespaceURI = servico.getNamespaceURI();
		// A service without a namespace URI is treated as not offered. Failing here stops a
		// half-filled template from being sent.
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException(
					new StringBuilder("a\u00e7\u00e3o n\u00e3o implementada pela SEFAZ para o projeto piloto da NF-e: ").append(servico.getTagName()).toString());
		}

		// String.replace swaps every literal occurrence of a placeholder. A value that itself
		// contains "${...}" text is not expanded again, because the order of replacements is
		// fixed.
		String cabecalho = CABECALHO
				.replace("${namespaceURI}", namespaceURI)
				.replace("${cUF}", uf.getCodIbgeString())
				.replace("${versaoDados}", versaoDados);

		MessageElement messageElement;
		messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// An empty prefix makes the header serialize without a namespace prefix, matching how
		// every body element in this class is sent.
		messageElement.setPrefix("");
		return messageElement;
	}

	/*** Assina o documento XML ***/
	private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		// The document is set on the signer before assinar is called, because the signer works on
		// whatever document it holds. Any failure is logged and rethrown unchecked, so callers
		// never see a checked signing error.
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
			throw new RuntimeException(new StringBuilder("Erro inesperado:").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Builds the query-by-access-key request. The key is sent without its mask, and the version
	 * string must be one of the TVerConsSitNFe enum values for this schema.
	 */
	private ConsSitNFeDocument montarDadosConsultaNFE(ChaveAcesso chaveAcesso) {
		ConsSitNFeDocument consDoc = ConsSitNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitNFeDocument.type));
		TConsSitNFe cons = consDoc.addNewConsSitNFe();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setChNFe(chaveAcesso.getNoMask());
		cons.setXServ(TConsSitNFe.XServ.CONSULTAR);
		cons.setVersao(TVerConsSitNFe.Enum.forString(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.CONSULTA_NF)));
		return consDoc;
	}

	/**
	 * Builds the service-status request. cUF takes the state's IBGE code, and the version comes
	 * from the STATUS_SERVICO entry of the environment config.
	 */
	private ConsStatServDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServDocument doc = ConsStatServDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServDocument.type));

		TConsStatServ cons = doc.addNewConsStatServ();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		cons.setXServ(TConsStatServ.XServ.STATUS);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.STATUS_SERVICO));

		return doc;
	}

	/**
	 * Fills the one event inside an envEvento batch. The batch, the event and detEvento all get
	 * the RECEPCAO_EVENTO version, so all three carry the same version. Fields shared by every
	 * event type are set first; the switch then adds the fields specific to each type.
	 */
	private EnvEventoDocument montarDadosEventoNFe(EEventoNFe evento) {
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		EnvEventoDocument enventoDoc = EnvEventoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnvEventoDocument.type));

		TEnvEvento enventoNFe = enventoDoc.addNewEnvEvento();

		String versaoEvento = client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO);
		enventoNFe.setVersao(versaoEvento);
		enventoNFe.setIdLote(evento.getIdLote().toString());

		TEvento tEvento = enventoNFe.addNewEvento();
		tEvento.setVersao(versaoEvento);

		TEvento.InfEvento infEvento = tEvento.addNewInfEvento();

		// The event Id is "ID", then the event type code, then the access key, then the sequence
		// number in two digits. For example, sequence 1 becomes "01", so the Id ends with the key
		// followed by 01. The same key and sequence number always give the same Id.
		StringBuilder idEvento = new StringBuilder();
		idEvento.append("ID");
		idEvento.append(tipoEvento.getTipoId().toString());

		idEvento.append(evento.getChaveAcessoString());
		idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
		infEvento.setId(idEvento.toString());

		// The receiving body starts as the event's own state code. It is changed to the
		// national-environment code only when that state is flagged as served by the national
		// environment and the event type is flagged as a national-environment event. Both
		// conditions must hold.
		UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
		if ((cOrgao.isAmbienteNacionalNFe()) && tipoEvento.isTipoEventoAmbienteNacional()) {
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}

		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

		infEvento.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(this.ambiente.getValueString()));

		UCpfCnpj cpfCnpj = evento.getCnpjAutor();

		// The author is written as CNPJ only when the document is a complete CNPJ. In every other
		// case it goes to the CPF element, with no further check.
		if (cpfCnpj.isCnpjCompleto())
			infEvento.setCNPJ(cpfCnpj.getNoMask());
		else {
			infEvento.setCPF(cpfCnpj.getNoMask());
		}

		infEvento.setChNFe(evento.getChaveAcessoString());
		infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getTipoId().toString()));
		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());
		infEvento.setVerEvento(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO));

		DetEvento detEvento = infEvento.addNewDetEvento();

		detEvento.setVersao(DetEvento.Versao.Enum.forString(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO)));
		// The event's own description overrides the type's default when it is set. Either value
		// must match a DescEvento enum entry, or forString finds no match.
		if (evento.getDescricaoEvento() == null)
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricao()));
		else {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(evento.getDescricaoEvento()));
		}

		// Event types not listed here get only the common fields and an empty-bodied detEvento
		// apart from version and description.
		switch (tipoEvento) {
			case CARTA_CORRECAO:
				detEvento.setXCorrecao(evento.getJustificativa());
				if (evento.getCondicaoUso() == null)
					detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUso()));
				else {
					detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(evento.getCondicaoUso()));
				}

				// This branch runs after the default texts were set and overwrites description,
				// usage condition and correction text with accent-free versions. Only Mato Grosso
				// receives them.
				if (cOrgao == UF.MATO_GROSSO) {
					detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricaoSemAcentuacao()));
					detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUsoSemAcentuacao()));

					detEvento.setXCorrecao(Texto.substituirCaracteresEspeciais(evento.getJustificativa()));
				}
				break;
			case CANCELAMENTO:
				// A cancellation event must carry the authorization protocol. Without it the
				// method fails before anything is sent.
				if (evento.getNProtStatusDFe() == null) {
					throw new RuntimeException("NProtStatusDFe nao pode ser vazio no evento de cancelamento.");
				}
				detEvento.setNProt(evento.getNProtStatusDFe().toString());
				detEvento.setXJust(evento.getJustificativa());
				break;
			case EPEC_NFE:
				EEventoNFeEPEC epec = evento.getEvEPEC();

				detEvento.setCOrgaoAutor(br.inf.portalfiscal.nfe2_00.eventos.TCodUfIBGE.Enum.forString(epec.getOrgaoAutor().getCodIbgeString()));
				// The author type and application version are fixed values; the other EPEC fields
				// are copied from the EPEC data.
				detEvento.setTpAutor(DetEvento.TpAutor.X_1);
				detEvento.setVerAplic("oobj_nfe");
				detEvento.setDhEmi(Data.formatarDataWithTimezone(epec.getDhEmi()));
				detEvento.setTpNF(DetEvento.TpNF.Enum.forString(epec.getTpNF().toString()));
				detEvento.setIE(epec.getIeEmit());

				DetEvento.Dest dest = detEvento.addNewDest();

				dest.setUF(TUf.Enum.forString(epec.getUfDest().getSigla()));

				UCpfCnpj docDest = epec.getCpfCnpjDest();
				// A null recipient document means a foreign recipient, identified by
				// idEstrangeiro. A document that is neither a complete CNPJ nor a CPF sets no
				// identifier at all.
				if (docDest != null) {
					if (docDest.isCnpjCompleto())
						dest.setCNPJ(docDest.getNoMask());
					else if (docDest.isCpf()) {
						dest.setCPF(docDest.getNoMask());
					}
				}
				else {
					dest.setIdEstrangeiro(epec.getIdEstrangeiroDest());
				}

				// The recipient IE is written only when it has non-blank text. Null, empty and
				// whitespace-only values leave the element out.
				if (StringUtils.isNotBlank(epec.getIeDest())) {
					dest.setIE(epec.getIeDest());
				}

				dest.setVNF(epec.getValorNF());
				dest.setVICMS(epec.getValorICMS());
				dest.setVST(epec.getValorICMSST());

				break;
			case DESCONHECIMENTO_OPERACAO:
				// For this type the justification is optional and is written only when non-empty.
				if (StringUtils.isNotEmpty(evento.getJustificativa())) {
					detEvento.setXJust(evento.getJustificativa());
				}
				break;
			case OPERACAO_NAO_REALIZADA:
				// This is the last case, so it needs no break. The justification is always
				// written, even when null.
				detEvento.setXJust(evento.getJustificativa());
		}

		return enventoDoc;
	}

	/**
	 * Builds the cancellation request. The Id is "ID" followed by the unmasked access key, and the
	 * key also goes into chNFe, so the two always agree.
	 */
	private CancNFeDocument montarDadosCancelamento(ECancelamento cancelamento) {
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(CancNFeDocument.type));

		TCancNFe cancCTe = cancDoc.addNewCancNFe();
		cancCTe.setVersao(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.CANCELAMENTO));

		TCancNFe.InfCanc canc = cancCTe.addNewInfCanc();
		canc.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		canc.setId(new StringBuilder().append("ID").append(cancelamento.getChaveAcesso().getNoMask()).toString());
		canc.setXServ(TCancNFe.InfCanc.XServ.CANCELAR);
		canc.setChNFe(cancelamento.getChaveAcesso().getNoMask());
		// String.valueOf turns the protocol into its decimal text. A null boxed value would give
		// the text "null".
		canc.setNProt(String.valueOf(cancelamento.getNProt()));
		canc.setXJust(cancelamento.getJustificativa());

		return cancDoc;
	}

	/**
	 * Builds the request that disables a range of unused numbers. The range ends are read with
	 * intValue, so they must fit in an int.
	 */
	private InutNFeDocument montarDadosInutilizacao(Inut einut) {
		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutNFeDocument.type));

		TInutNFe inutNFe = inutDoc.addNewInutNFe();
		inutNFe.setVersao(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.INUTILIZACAO));

		TInutNFe.InfInut inut = inutNFe.addNewInfInut();

		inut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
		inut.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		inut.setCNPJ(einut.getCnpjEmit().getNoMask());
		inut.setMod(TMod.Enum.forString(einut.getModelo().getValue()));
		inut.setSerie(Integer.toString(einut.getSerie().intValue()));

		inut.setNNFIni(Long.toString(einut.getNIni().intValue()));
		inut.setNNFFin(Long.toString(einut.getNFim().intValue()));

		inut.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		inut.setXJust(einut.getJustificativa());

		// The year is reduced to its last two digits, so 2013 gives 2013 - 20*100 = 13, written as
		// "13". Values up to 99 are kept as they are, and 7 becomes "07".
		Integer ano = einut.getAno();
		if (ano.intValue() > 99) {
			ano = Integer.valueOf(ano.intValue() - ano.intValue() / 100 * 100);
		}
		inut.setAno(Numero.formatar(ano.intValue(), "00"));

		// The Id is "ID", then the state code, the two-digit year, the CNPJ, the model, the series
		// in three digits, and the start and end numbers in nine digits each. For example, series
		// 1 and range 15..20 add "001000000015000000020". The year here comes from getAnoString
		// and is only left-padded, never cut, unlike the ano element above.
		StringBuffer sb = new StringBuffer(50);
		sb.append("ID");
		sb.append(einut.getUf().getCodIbge());
		sb.append(StringUtils.leftPad(einut.getAnoString(), 2, "0"));
		sb.append(einut.getCnpjEmit().getNoMask());
		sb.append(einut.getModelo().getValue());
		sb.append(Numero.formatar(einut.getSerie().intValue(), "000"));
		sb.append(Numero.formatar(einut.getNIni().intValue(), "000000000"));
		sb.append(Numero.formatar(einut.getNFim().intValue(), "000000000"));

		inut.setId(sb.toString());

		return inutDoc;
	}

	/**
	 * Builds the receipt-query request. The receipt number is passed as text exactly as the caller
	 * formatted it.
	 */
	private ConsReciNFeDocument montarDadosConsultaRecibo(String nProtReci) {
		ConsReciNFeDocument docEnvi = ConsReciNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciNFeDocument.type));

		TConsReciNFe cons = docEnvi.addNewConsReciNFe();
		cons.setNRec(nProtReci);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.RET_RECEPCAO));
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));

		return docEnvi;
	}

	/**
	 * Builds the taxpayer-registry query. tipoArg decides whether the argument goes to IE, CPF or
	 * CNPJ; the argument is stored as given, with no unmasking.
	 */
	private ConsCadDocument montarDadosConsultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) {
		ConsCadDocument doc = ConsCadDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsCadDocument.type));

		TConsCad cons = doc.addNewConsCad();
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(NFE2AmbienteConfig.SERVICOS.CONSULTA_CAD));
		TConsCad.InfCons inf = cons.addNewInfCons();
		inf.setUF(TUfCons.Enum.forString(uf.getSigla()));
		inf.setXServ(TConsCad.InfCons.XServ.CONS_CAD);

		switch (tipoArg) {
			case INSCRICAO:
				inf.setIE(argumento);
				break;
			case CPF:
				inf.setCPF(argumento);
				break;
			case CNPJ:
				inf.setCNPJ(argumento);
		}

		return doc;
	}

	/**
	 * The batch XML is parsed twice. XmlBeans reads the state code of the first NF-e to pick the
	 * header, and the DOM copy is what gets sent, so the original markup and signatures go out
	 * unchanged.
	 */
	public RetEnviNFeDocument enviarLote(String lote) throws FalhaComunicacaoException,
			FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

		EnviNFeDocument doc = null;
		MessageElement cabecalho = null;
		try {
			doc = EnviNFeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviNFeDocument.type));
		} catch (XmlException e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		try {
			// The state code comes from the first note only. A batch with no notes fails at index
			// 0 and is wrapped as an unexpected RuntimeException.
			UF uf = UF.fromCodigo(doc.getEnviNFe().getNFeArray()[0].getInfNFe().getIde().getCUF().toString());
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO, uf);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(lote);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Every nested Signature element is set to an empty prefix, the same as the body root.
		this.setPrefixAssinatura("", dados);

		String respostaEnvio;
		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		} catch (Exception e) {
			// A failure whose cause the inherited check sees as a network error with no
			// communication is reported as FalhaTransmissaoException, carrying that cause. Any
			// other send failure becomes FalhaComunicacaoException.
			if (isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			}
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		RetEnviNFeDocument retEnvi;
		try {
			retEnvi = RetEnviNFeDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetEnviNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e, respostaEnvio);
		}

		// The batch is accepted when the status means "received" or "duplicate". Any other status
		// raises an error: ErroNaoCatalogadoException for the uncatalogued-error status, otherwise
		// LoteRejeitadoException with the reason, the status and the receipt time when one was
		// returned.
		Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);
		if ((!cStat.isLoteRecebido()) && (!cStat.isRejeicaoDuplicidade())) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException(new StringBuilder().append("A recepcao de lote retornou erro nao catalogado: ")
						.append(retEnvi.getRetEnviNFe().getXMotivo()).toString());
			}
			Date dhRecbto = null;
			if (retEnvi.getRetEnviNFe().getDhRecbto() != null) {
				dhRecbto = retEnvi.getRetEnviNFe().getDhRecbto().getTime();
			}
			throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
		}

		return retEnvi;
	}

	/**
	 * Walks the element tree depth first and gives every Signature element an empty prefix. It
	 * does not descend into a Signature it has matched. The prefix argument is not read: the empty
	 * string is always applied.
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {
		Iterator iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if ((next instanceof MessageElement)) {
				if (((MessageElement) next).getLocalName().equals("Signature"))
					((MessageElement) next).setPrefix("");
				else
					setPrefixAssinatura("", (MessageElement) next);
			}
		}
	}

	/**
	 * The state comes from the first two digits of the receipt number. For example,
	 * 351000012345678 gives "35". A number with fewer than two digits makes substring throw.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long nProtRec) throws FalhaComunicacaoException, LoteRejeitadoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return buscarRespostaLote(nProtRec, uf);
	}

	/**
	 * Sends the same receipt query again and again until the batch is processed, is rejected, or
	 * the timeout passes. The header and body are built once and reused on every try.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf) throws FalhaComunicacaoException,
			LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		this.comunicacaoConfig = (this.comunicacaoConfig == null ? new NComunicacaoNFE2_00DefaultConfig() : this.comunicacaoConfig);
		int intervalo = this.comunicacaoConfig.getIntervaloConsultasSeg();
		int timeout = this.comunicacaoConfig.getTempoMaximoProcessamentoSeg();
		Date dhRecbto = new Date();

		ConsReciNFeDocument doc = montarDadosConsultaRecibo(String.valueOf(protReci));

		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.RET_RECEPCAO, uf);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Both products are computed in long, so large settings do not overflow int. For example,
		// timeout 60 and interval 5 give a deadline 60000 ms after the start and a 5000 ms pause,
		// which allows about 13 queries if each reply is fast.
		Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
		long intervaloms = intervalo * 1000L;

		String respLote = null;
		try {
			// The deadline is checked only at the top of each loop. A query that starts just
			// before the deadline still runs in full, and a reply that arrives late is still used.
			while (new Date().compareTo(dataFim) <= 0) {
				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					throw new FalhaComunicacaoException(e.getMessage(), e);
				}
				RetConsReciNFeDocument docResp = RetConsReciNFeDocument.Factory.parse(respLote,
						new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

				Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciNFe().getCStat(), MODELO_ME.NFE);

				// "Received" means the batch is still queued, so the loop pauses and asks again.
				// "Processed" returns the reply. Any other status ends polling with
				// LoteRejeitadoException and no receipt time.
				if (cStat.isLoteRecebido()) {
					LOGGER.info("Lote ainda nao processado");
					Thread.sleep(intervaloms);
					continue;
				}
				else if (cStat.isLoteProcessado()) {
					LOGGER.debug("Lote processado");
					return docResp;
				}
				LOGGER.warn(new StringBuilder().append("Lote rejeitado no retorno: ").append(docResp.getRetConsReciNFe().getXMotivo()).toString());
				throw new LoteRejeitadoException(docResp.getRetConsReciNFe().getXMotivo(), null, cStat);
			}

		} catch (InterruptedException e) {
			// The interruption is turned into an unchecked exception that carries only its text.
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e).toString());
		} catch (XmlException e) {
			// A reply that is not valid XML is reported together with the raw reply text, so it
			// can be inspected.
			throw new RespostaInvalidaException(e, respLote);
		}

		// Reached only when the deadline passes while the status is still "received".
		throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", new Object[] { Integer.valueOf(timeout) }));
	}

	/**
	 * Builds, signs and sends a cancellation, then returns the signed request together with the
	 * reply. The signature is made on the DOM copy, and that signed DOM is what gets sent and what
	 * is stored in the proc.
	 */
	public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		CancNFeDocument doc = montarDadosCancelamento(cancelamento);
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.CANCELAMENTO, cancelamento.getChaveAcesso().getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		assinador.setDocument(docGerado);
		// The signer receives the local names of the root element and of infCanc, as taken from
		// the XmlBeans tree. These say which element to sign and where the signature goes.
		assinar(assinador, docGerado, doc.getCancNFe().getDomNode().getLocalName(),
				doc.getCancNFe().getInfCanc().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Only a Signature that is a direct child of the root is found here, which is where
		// signing placed it.
		MessageElement signature = dados.getChildElement(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		if (signature != null) {
			signature.setPrefix("");
		}

		String sendCancelamento = null;
		try {
			sendCancelamento = client.sendCancelamento(cabecalho, dados);

		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		RetCancNFeDocument retCanc = null;
		try {
			retCanc = RetCancNFeDocument.Factory.parse(sendCancelamento, new XmlOptions().setDocumentType(RetCancNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcCancNFeDocument procDoc = ProcCancNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcCancNFeDocument.type));
		TProcCancNFe proc = procDoc.addNewProcCancNFe();
		try {
			// The signed DOM is serialized and parsed again, because the XmlBeans object built
			// earlier has no signature. The proc version is copied from the cancellation's
			// version.
			TCancNFe tcanc = CancNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(CancNFeDocument.type)).getCancNFe();
			proc.setCancNFe(tcanc);
			proc.setVersao(tcanc.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		proc.setRetCancNFe(retCanc.getRetCancNFe());
		return procDoc;
	}


	/**
	 * Sends an envEvento batch that is already built and signed, then returns its first event
	 * together with the first retEvento in the reply. The header state comes from the access key
	 * of the first event.
	 */
	public ProcEventoNFeDocument cancelarXmlProntoAsEvento(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		EnvEventoDocument envEvento = null;
		MessageElement cabecalho;
		try {
			envEvento = EnvEventoDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnvEventoDocument.type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO,
					new ChaveAcesso(envEvento.getEnvEvento().getEventoArray()[0].getInfEvento().getChNFe()).getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// The caller's signature is left as it is; only prefixes are cleared before the send.
		this.setPrefixAssinatura("", dados);

		RetEnvEventoDocument retEnv;
		try {
			retEnv = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados), new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
		} catch (XmlException e1) {
			throw new RespostaInvalidaException(e1);
		}
		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			// The event is taken from the same DOM that was sent. The proc version is the event's
			// version, not the batch version.
			TEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento().getEventoArray()[0];
			proc.setEvento(tEvento);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		proc.setRetEvento(retEnv.getRetEnvEvento().getRetEventoArray()[0]);

		return procDoc;
	}

	/**
	 * Sends a cancellation that is already signed. The header state is the one found in the access
	 * key inside infCanc, and the same XML is read as the proc's cancellation.
	 */
	public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		CancNFeDocument cancNFeDocument = null;
		MessageElement cabecalho;
		try {
			cancNFeDocument = CancNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CancNFeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.CANCELAMENTO,
					new ChaveAcesso(cancNFeDocument.getCancNFe().getInfCanc().getChNFe()).getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		this.setPrefixAssinatura("", dados);

		RetCancNFeDocument retCanc;
		try {
			retCanc = RetCancNFeDocument.Factory.parse(cancelar(cabecalho, dados), new XmlOptions().setDocumentType(RetCancNFeDocument.type));
		} catch (XmlException e1) {
			throw new RespostaInvalidaException(e1);
		}
		ProcCancNFeDocument procDoc = ProcCancNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcCancNFeDocument.type));
		TProcCancNFe proc = procDoc.addNewProcCancNFe();
		try {
			TCancNFe tcanc = CancNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(CancNFeDocument.type)).getCancNFe();
			proc.setCancNFe(tcanc);
			proc.setVersao(tcanc.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		proc.setRetCancNFe(retCanc.getRetCancNFe());

		return procDoc;
	}

	/**
	 * Sends the given header and body as they are. Any exception, checked or not, becomes
	 * FalhaComunicacaoException; the raw reply string is returned without being parsed.
	 */
	public String cancelar(MessageElement cabecalho, MessageElement strCancCte) throws FalhaComunicacaoException {
		try {
			return this.client.sendCancelamento(cabecalho, strCancCte);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Same flow as cancellation: build, sign the DOM copy, clear the Signature prefix, send, then
	 * pair the signed request with the reply in a proc document. The header state is the Inut's
	 * own state.
	 */
	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		InutNFeDocument doc = montarDadosInutilizacao(einut);

		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.INUTILIZACAO, einut.getUf());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		assinador.setDocument(docGerado);
		assinar(assinador, docGerado, doc.getInutNFe().getDomNode().getLocalName(), doc.getInutNFe()
				.getInfInut().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		MessageElement signature = dados.getChildElement(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		if (signature != null) {
			signature.setPrefix("");
		}
		RetInutNFeDocument retInut = null;
		try {
			retInut = RetInutNFeDocument.Factory.parse(this.inutilizar(cabecalho, dados), new XmlOptions().setDocumentType(RetInutNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}
		ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutNFeDocument.type));
		TProcInutNFe proc = procDoc.addNewProcInutNFe();
		try {
			TInutNFe tinut = InutNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(InutNFeDocument.type)).getInutNFe();
			proc.setInutNFe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		proc.setRetInutNFe(retInut.getRetInutNFe());

		return procDoc;
	}

	/**
	 * Sends a disabling request that is already signed. The header state comes from its cUF. The
	 * proc reuses the XmlBeans object parsed at the start, which holds the caller's signature, so
	 * no second parse is needed.
	 */
	public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		InutNFeDocument inutDoc = null;
		MessageElement cabecalho;
		try {
			inutDoc = InutNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutNFeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.INUTILIZACAO,
					UF.fromCodigo(inutDoc.getInutNFe().getInfInut().getCUF().toString()));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		this.setPrefixAssinatura("", dados);

		RetInutNFeDocument retInut = null;
		try {
			retInut = RetInutNFeDocument.Factory.parse(this.inutilizar(cabecalho, dados), new XmlOptions().setDocumentType(RetInutNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}
		ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutNFeDocument.type));
		TProcInutNFe proc = procDoc.addNewProcInutNFe();
		proc.setInutNFe(inutDoc.getInutNFe());
		proc.setVersao(inutDoc.getInutNFe().getVersao());
		proc.setRetInutNFe(retInut.getRetInutNFe());

		return procDoc;
	}

	/**
	 * Raw send of a disabling request. Every exception becomes FalhaComunicacaoException.
	 */
	public String inutilizar(MessageElement cabecalho, MessageElement strInut) throws FalhaComunicacaoException {
		try {
			return this.client.sendInutilizacao(cabecalho, strInut);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Builds and sends one event. A null signer sends the event unsigned, because the signing step
	 * is skipped. The proc holds the sent event, the batch version and the event's reply.
	 */
	public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		EnvEventoDocument envEvento = montarDadosEventoNFe(eEvento);

		MessageElement cabecalho = null;
		try {
			// The header state is the emitting state taken from the access key. This can differ
			// from the cOrgao written into the event itself.
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		if (assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado,
					envEvento.getEnvEvento().getEventoArray()[0].getDomNode().getLocalName(),
					envEvento.getEnvEvento().getEventoArray()[0].getInfEvento().getDomNode().getLocalName());
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		this.setPrefixAssinatura("", dados);
		dados.setPrefix("");

		RetEnvEventoDocument retEnvDoc = null;

		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados),
					new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			// When the reply has no per-event retEvento, one is built from the batch-level status
			// fields, so the proc always holds a reply element.
			if ((retEnvDoc.getRetEnvEvento().getRetEventoArray() != null) && (retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0))
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray()[0];
			else
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
		}
		catch (XmlException e)
		{
			throw new RespostaInvalidaException(e);
		}

		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			// Parsed again from the sent DOM, so a signature added above is kept. The proc version
			// is the envEvento batch version.
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray()[0]);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		proc.setRetEvento(retEvento);

		return procDoc;
	}

	/**
	 * Sends an event batch that is already built and signed, with the same reply fallback as
	 * registrarEventoNFe.
	 */
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		EnvEventoDocument envEventoDoc = null;
		MessageElement cabecalho;

		try {
			envEventoDoc = EnvEventoDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnvEventoDocument.type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		Document docGerado;
		try {
			// The state comes from the first two characters of the first event's access key, which
			// hold the state code.
			UF uf = UF.fromCodigo(envEventoDoc.getEnvEvento().getEventoArray()[0].getInfEvento().getChNFe().substring(0, 2));
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, uf);
			docGerado = null;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		this.setPrefixAssinatura("", dados);

		RetEnvEventoDocument retEnvDoc = null;

		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados),
					new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			if ((retEnvDoc.getRetEnvEvento().getRetEventoArray() != null) && (retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0))
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray()[0];
			else
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
		}
		catch (XmlException e)
		{
			throw new RespostaInvalidaException(e);
		}

		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray()[0]);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		proc.setRetEvento(retEvento);
		return procDoc;
	}

	/**
	 * Builds a per-event reply only from batch-level fields: version, environment, application
	 * version, body code, status and reason. Event-specific values such as the protocol are left
	 * unset. The enums are converted through their text form.
	 */
	private TRetEvento preencherRetEventoComOQueTem(RetEnvEventoDocument retEnvDoc) {
		TRetEnvEvento retEnv = retEnvDoc.getRetEnvEvento();
		TRetEvento retEvento = TRetEvento.Factory.newInstance();
		retEvento.setVersao(retEnv.getVersao());
		TRetEvento.InfEvento inf = retEvento.addNewInfEvento();
		inf.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(retEnv.getTpAmb().toString()));
		inf.setVerAplic(retEnv.getVerAplic());

		inf.setCOrgao(TCOrgaoIBGE.Enum.forString(retEnv.getCOrgao().toString()));
		inf.setCStat(retEnv.getCStat());
		inf.setXMotivo(retEnv.getXMotivo());

		return retEvento;
	}

	/**
	 * Raw send of an event batch. Every exception becomes FalhaComunicacaoException, and the reply
	 * string is returned unparsed.
	 */
	public String registrarEventoNFe(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return this.client.sendEventoNFe(cabecalho, strEven);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the status request to the given state. Any parse failure of the reply, not only
	 * XmlException, is reported as RespostaInvalidaException.
	 */
	public RetConsStatServDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServDocument doc = montarDadosConsultaStatServ(uf);
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.STATUS_SERVICO, uf);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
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
			return RetConsStatServDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Queries one note by its access key. The header state is the emitting state taken from the
	 * key.
	 */
	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.CONSULTA_NF, chaveAcesso.getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		ConsSitNFeDocument doc = montarDadosConsultaNFE(chaveAcesso);
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		String retConsultaCte = null;
		try {
			retConsultaCte = client.sendConsultaNota(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		try {
			return RetConsSitNFeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitNFeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Sends the caller's distribution request as it stands and returns the raw reply. This class
	 * does not parse or check the reply. The header state is the author's state.
	 */
	public String distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		Document docGerado;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.DIST_DFE_INT, distDFe.getUfAutor());
			docGerado = null;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado ao montar o cabecalho: ").append(e.getMessage()).toString(), e);
		}

		try {
			docGerado = DOMUtil.parse(distDFe.getXmlText());
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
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
	 * Returns the registry reply wrapped in the response type. This method does not parse the
	 * reply, so malformed XML is not reported here as RespostaInvalidaException.
	 */
	public IXmlRetConsCadContribuinte consultarCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsCadDocument consCadDocument = montarDadosConsultaCadastro(uf, tipoArg, argumento);

		MessageElement cabecalho = null;
		Document docGerado;
		try {
			cabecalho = montarCabecalho(NFE2AmbienteConfig.SERVICOS.CONSULTA_CAD, uf);
			docGerado = null;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(consCadDocument));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		String respConsCad = null;
		try {
			respConsCad = client.sendConsultaCadastro(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
		return new XmlRetConsCadContribuinteNFeV400(respConsCad);
	}

	/**
	 * A null argument resets to the default config. The new config is also pushed to the client,
	 * so its timeouts and other client settings change for later calls from this instance.
	 */
	public void setNComunicacaoConfig(INComunicacaoMEConfig conf) {
		this.comunicacaoConfig = (conf == null ? new NComunicacaoNFE2_00DefaultConfig() : conf);
		if (this.client != null)
			client.setClientConfig(this.comunicacaoConfig);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.client.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return this.ambiente;
	}
}
