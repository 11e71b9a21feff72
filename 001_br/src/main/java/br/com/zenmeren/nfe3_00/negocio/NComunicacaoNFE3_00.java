/*
 * Builds the request XML for the NF-e 3.00 web services, wraps it with a SOAP header, sends it
 * through NFE3Client and turns the replies into typed XMLBeans documents or exceptions. A request
 * is either built by a montar... method or parsed from given XML. Then montarCabecalho fills the
 * header template for the service and UF, and the body is serialized and reparsed as DOM, signed
 * where a signer is used, wrapped in a MessageElement with its prefixes cleared, and handed to the
 * client. Transport errors become FalhaComunicacaoException, unparsable replies
 * RespostaInvalidaException, and local build errors RuntimeException. The environment, the client
 * and comunicacaoConfig are shared by every call, and buscarRespostaLote uses comunicacaoConfig to
 * poll a receipt until it is processed or the time limit passes.
 */
package br.com.zenmeren.nfe3_00.negocio;

import static br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig.SERVICOS.CONSULTA_NF;
import static br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig.SERVICOS.INUTILIZACAO;
import static br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig.SERVICOS.RECEPCAO_EVENTO;

import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe3.client.NFE3Client;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig.SERVICOS;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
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
import br.inf.portalfiscal.nfe3_00.ConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_00.ConsStatServDocument;
import br.inf.portalfiscal.nfe3_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.InutNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetInutNFeDocument;
import br.inf.portalfiscal.nfe3_00.TAmb;
import br.inf.portalfiscal.nfe3_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_00.TConsReciNFe;
import br.inf.portalfiscal.nfe3_00.TConsSitNFe;
import br.inf.portalfiscal.nfe3_00.TConsStatServ;
import br.inf.portalfiscal.nfe3_00.TInutNFe;
import br.inf.portalfiscal.nfe3_00.TMod;
import br.inf.portalfiscal.nfe3_00.TProcInutNFe;
import br.inf.portalfiscal.nfe3_00.TProtNFe;
import br.inf.portalfiscal.nfe3_00.TRetConsReciNFe;
import br.inf.portalfiscal.nfe3_00.TRetEnviNFe;
import br.inf.portalfiscal.nfe3_00.TVerConsSitNFe;
import br.inf.portalfiscal.www.nfe.wsdl.NfeAutorizacao.NfeCabecMsg;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.LoteSincronoRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

/**
 * Each instance is bound to one environment and one client, so every request it builds carries the
 * same tpAmb and goes through the same endpoints and header versions.
 */
@Deprecated
public class NComunicacaoNFE3_00 extends NComunicacaoDFE {
	private static final Logger LOGGER = Logger.getLogger(NComunicacaoNFE3_00.class);
	/**
	 * SOAP header template with ${namespaceURI}, ${cUF} and ${versaoDados} placeholders. It is
	 * loaded once when the class is initialized and copied with replacements on every call.
	 */
	private static final String CABECALHO;
	private final TIPO_AMBIENTE ambiente;
	private final NFE3Client client;
	/**
	 * Never null after construction or after setNComunicacaoConfig, because both put the default
	 * config in place of null. It supplies the polling interval and the time limit used by
	 * buscarRespostaLote.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;

	static {
		try {
			// A missing or unreadable template makes class initialization fail, so the class
			// cannot be used at all rather than failing on the first request.
			CABECALHO = Arquivo.getConteudos(Arquivo
					.getInputStreamRelativoClasspath("br/com/zenmeren/nfe3/negocio/template/cabecalho.xml"), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Delegates with a null config, which the main constructor turns into
	 * NComunicacaoNFE3_00DefaultConfig.
	 */
	public NComunicacaoNFE3_00(TIPO_AMBIENTE ambiente, NFE3Client client) {
		this(ambiente, client, null);
	}

	public NComunicacaoNFE3_00(TIPO_AMBIENTE ambiente, NFE3Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		// Only the substitution for null happens here; the given client is used as is.
		comunicacaoConfig = (config == null) ? new NComunicacaoNFE3_00DefaultConfig() : config;
	}

	/**
	 * Esse método constrói o objeto NFE3Client com acesso às configurações do ambiente e
	 * as configurações definidas.
	 * 
	 * @param ambiente
	 * @param ambienteConfig
	 * @param config
	 */
	public NComunicacaoNFE3_00(TIPO_AMBIENTE ambiente, NFE3AmbienteConfig ambienteConfig, INComunicacaoMEConfig config) {
		// The client is created from the environment settings and the same config object, so both
		// sides start from the same settings.
		this(ambiente, NFE3Client.newInstance(ambienteConfig, config), config);
	}
	/**
	 * Esse método constrói o objeto NFE3Client com acesso às configurações do ambiente e
	 * as configurações padrão.
	 * @param ambiente
	 * @param ambienteConfig
	 */
	public NComunicacaoNFE3_00(TIPO_AMBIENTE ambiente, NFE3AmbienteConfig ambienteConfig) {
		this(ambiente, ambienteConfig, null);
	}
	/**
	 * Builds the SOAP header for one service call. The data version comes from the environment
	 * config and the namespace from the generated stub type for that service. Both go into the
	 * template together with the IBGE code of the UF, and the result is parsed into a
	 * MessageElement.
	 */
	private MessageElement montarCabecalho(NFE3AmbienteConfig.SERVICOS servico, UF uf)
			throws Exception {
		// The version is looked up per service, so different services can use different header
		// versions in the same environment.
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho(servico);
		String namespaceURI = null;

		// Each supported service takes its namespace from the type descriptor of its own generated
		// NfeCabecMsg class. The header then matches the namespace that service's stub expects.
		switch (servico) {
		case AUTORIZACAO:
			namespaceURI = NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			break;
		case RET_AUTORIZACAO:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.NfeRetAutorizacao.NfeCabecMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			break;
		case CANCELAMENTO:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.NfeCancelamento2.NfeCabecMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			break;
		case INUTILIZACAO:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.NfeInutilizacao2.NfeCabecMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			break;
		case CONSULTA_NF:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.NfeConsulta2.NfeCabecMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			break;
		case STATUS_SERVICO:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.NfeStatusServico2.NfeCabecMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			break;
		case CONSULTA_CAD:
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e: "+ servico.getTagName());
		case RECEPCAO_EVENTO:
			namespaceURI = br.inf.portalfiscal.www.nfe.wsdl.RecepcaoEvento.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			break;
		case CONSULTA_DEST:
		case DOWNLOAD_NF:
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e: "+ servico.getTagName());
		}

		// Plain text replacement on the template; for a UF whose IBGE code string is "35", ${cUF}
		// becomes 35.
		String cabecalho = CABECALHO.replace("${namespaceURI}", namespaceURI)
				.replace("${cUF}", uf.getCodIbgeString())
				.replace("${versaoDados}", versaoDados);
		
		MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho)
			.getDocumentElement());
		// The empty prefix makes the header element serialize in its default namespace, without a
		// prefix.
		messageElement.setPrefix("");

		return messageElement;
	}

	// Monta o xml de serviço da consulta da situação da nota através da chave de acesso.
	private ConsSitNFeDocument montarDadosConsultaNFE(ChaveAcesso chaveAcesso) {
		// tpAmb comes from the instance environment and chNFe is the access key without mask. The
		// version is the CONSULTA_NF header version, so the body and header versions agree.
		ConsSitNFeDocument consDoc = ConsSitNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitNFeDocument.type));

		TConsSitNFe cons = consDoc.addNewConsSitNFe();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setChNFe(chaveAcesso.getNoMask());
		cons.setXServ(TConsSitNFe.XServ.CONSULTAR);
		cons.setVersao(TVerConsSitNFe.Enum.forString(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.CONSULTA_NF)));

		return consDoc;
	}

	// Monta o xml de serviço da consulta do recibo do lote.
	private ConsReciNFeDocument montarDadosConsultaRecibo(String nProtReci) {
		// The receipt number is sent exactly as given, and the version is the RET_AUTORIZACAO
		// header version.
		ConsReciNFeDocument docEnvi = ConsReciNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciNFeDocument.type));

		TConsReciNFe cons = docEnvi.addNewConsReciNFe();
		cons.setNRec(nProtReci);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RET_AUTORIZACAO));
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));

		return docEnvi;
	}

	// Monta o xml de serviço da consulta do status do serviço da SEFAZ na UF.
	private ConsStatServDocument montarDadosConsultaStatServ(UF uf) {
		// cUF is the IBGE code of the queried UF, the same code montarCabecalho puts in the header
		// for the STATUS_SERVICO call.
		ConsStatServDocument doc = ConsStatServDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServDocument.type));

		TConsStatServ cons = doc.addNewConsStatServ();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		cons.setXServ(TConsStatServ.XServ.STATUS);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.STATUS_SERVICO));

		return doc;
	}

	/**
	 * Builds an envEvento batch holding one event. Its Id, organ, author, timestamp and details
	 * are taken from the EEventoDFe, and the batch, event and detail versions all come from the
	 * RECEPCAO_EVENTO header version.
	 */
	private EnvEventoDocument montarDadosEventoNFe(EEventoDFe evento) {

		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		EnvEventoDocument enventoDoc = EnvEventoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnvEventoDocument.type));
		TEnvEvento enventoNFe = enventoDoc.addNewEnvEvento();
		String versaoEvento = client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO);
		enventoNFe.setVersao(versaoEvento);
		enventoNFe.setIdLote(evento.getIdLote().toString());
		TEvento tEvento = enventoNFe.addNewEvento();
		tEvento.setVersao(versaoEvento);		
		
		TEvento.InfEvento infEvento = tEvento.addNewInfEvento();

		// The Id is "ID" + event type id + access key + sequence number padded to two digits.
		// Sequence 1 becomes "01", so the Id ends with the key followed by 01.
		StringBuilder idEvento = new StringBuilder();
		idEvento.append("ID");
		idEvento.append(tipoEvento.getTipoId().toString());
		idEvento.append(evento.getChaveAcessoString());
		idEvento.append(Numero.formatar(evento.getNumSeqEvento(), "00"));
		infEvento.setId(idEvento.toString());

		// Starts from the UF of the event's organ code. Only when that UF is flagged for the
		// national environment and the event type is also a national one is the organ replaced by
		// code 90.
		UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
		if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

		infEvento.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(ambiente.getValueString()));
		UCpfCnpj cpfCnpj = evento.getCnpjAutor();
		// A complete CNPJ goes into CNPJ; any other value is sent as CPF, both without mask.
		if (cpfCnpj.isCnpjCompleto()) {
			infEvento.setCNPJ(cpfCnpj.getNoMask());
		} else {
			infEvento.setCPF(cpfCnpj.getNoMask());
		}
		infEvento.setChNFe(evento.getChaveAcessoString());
		// The event time is written with its timezone offset.
		infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getTipoId().toString()));
		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());
		infEvento.setVerEvento(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO));

		// descrição do evento
		DetEvento detEvento = infEvento.addNewDetEvento();
		detEvento.setVersao(DetEvento.Versao.Enum.forString(client.getAmbienteConfig()
				.getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO)));
		// A description set on the event wins; otherwise the event type's default description is
		// used.
		if (evento.getDescricaoEvento() == null) {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricao()));
		} else {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(evento.getDescricaoEvento()));

		}

		// Only these event types get type-specific detail fields. Other types keep only the common
		// fields set above.
		switch (tipoEvento) {
		case CARTA_CORRECAO:
			detEvento.setXCorrecao(evento.getJustificativa());
			if (evento.getCondicaoUso() == null) {
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUso()));
			} else {
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(evento.getCondicaoUso()));
			}
			// Runs after the generic values are set and overwrites them. When the organ is Mato
			// Grosso, the description and condition of use switch to their unaccented variants and
			// the correction text has its special characters replaced.
			if (cOrgao == UF.MATO_GROSSO) {
				detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricaoSemAcentuacao()));
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUsoSemAcentuacao()));
				detEvento.setXCorrecao(Texto.substituirCaracteresEspeciais(evento.getJustificativa()));				
			}
			break;
		case CANCELAMENTO:
			// The protocol number is zero-padded to 15 digits; 12345 becomes 000000000012345.
			detEvento.setNProt(Numero.formatar(evento.getNProtStatusDFe(), "000000000000000"));
			detEvento.setXJust(evento.getJustificativa());
			break;
		case DESCONHECIMENTO_OPERACAO:
		case OPERACAO_NAO_REALIZADA:
			detEvento.setXJust(evento.getJustificativa());
			break;
		}
		return enventoDoc;
	}

	/**
	 * Builds the inutNFe request for a range of numbers of one model and series. The Id and the
	 * ano field are derived from the Inut values below.
	 */
	private InutNFeDocument montarDadosInutilizacao(Inut einut) {
		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutNFeDocument.type));
		TInutNFe inutNFe = inutDoc.addNewInutNFe();
		inutNFe.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.INUTILIZACAO));

		TInutNFe.InfInut inut = inutNFe.addNewInfInut();
		inut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
		inut.setCUF(TCodUfIBGE.Enum.forString(einut.getUf().getCodIbgeString()));
		inut.setCNPJ(einut.getCnpjEmit().getNoMask());
		inut.setMod(TMod.Enum.forString(einut.getModString()));
		inut.setSerie(Integer.toString(einut.getSerie()));
		inut.setNNFIni(Long.toString(einut.getNIni()));
		inut.setNNFFin(Long.toString(einut.getNFim()));
		inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(einut.getJustificativa());
		// Keeps only the last two digits of a four-digit year: 2023 becomes 2023 - 20*100 = 23,
		// written as "23"; a year of 5 is written as "05".
		Integer ano = einut.getAno();
		if (ano > 99) {
			ano = ano - ((ano / 100) * 100);
		}
		inut.setAno(Numero.formatar(ano, "00"));

		// Id is "ID" + cUF + 2-digit year + CNPJ + model + series in 3 digits + start and end
		// numbers in 9 digits each. Series 1 becomes "001" and number 10 becomes "000000010".
		StringBuffer sb = new StringBuffer(50);
		sb.append("ID");
		sb.append(einut.getUf().getCodIbge());
		sb.append(StringUtils.leftPad(einut.getAnoString(), 2, "0"));
		sb.append(einut.getCnpjEmit().getNoMask());
		sb.append(einut.getModString());
		sb.append(Numero.formatar(einut.getSerie(), "000"));
		sb.append(Numero.formatar(einut.getNIni(), "000000000"));
		sb.append(Numero.formatar(einut.getNFim(), "000000000"));
		inut.setId(sb.toString());

		return inutDoc;
	}

	/**
	 * Signs the element named tag over its child subTag in doc. Any failure is logged and rethrown
	 * unchecked, so callers do not declare signing exceptions.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String tag,
			String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			LOGGER.error("Erro inesperado: " + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}

	/**
	 * Sends a ready batch XML to the authorization service. An accepted reply is returned, and
	 * every other status becomes a specific exception, so callers only get a document they can go
	 * on with.
	 */
	public RetEnviNFeDocument enviarLote(String lote)
			throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

		// validacao do xml gerado
		EnviNFeDocument doc;
		MessageElement cabecalho = null;
		try {
			// Parsing against the EnviNFe type checks the batch before anything is sent. A parse
			// failure stops here as a RuntimeException.
			doc = EnviNFeDocument.Factory.parse(lote, new XmlOptions()
					.setDocumentType(EnviNFeDocument.type));
			// The header UF is read from the cUF of the first NF-e in the batch; the other notes
			// are assumed to belong to that same UF.
			UF uf = UF.fromCodigo(doc.getEnviNFe().getNFeArray(0).getInfNFe()
					.getIde().getCUF().toString());
			cabecalho = montarCabecalho(SERVICOS.AUTORIZACAO, uf);
		} catch (XmlException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// envio ao WS
		Document docGerado = null;
		try {
			// The same text is parsed again as DOM, because the client takes MessageElements built
			// from DOM and not XMLBeans objects.
			docGerado = DOMUtil.parse(lote);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Clears the prefix of the Signature elements so the signature is sent in its default
		// namespace form.
		this.setPrefixAssinatura("", dados); // remove o prefixo da assinatura
		String respostaEnvio;
		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		} catch (Exception e) {
			// When isErroRedeSemComunicacao accepts the cause, the cause itself is raised as
			// FalhaTransmissaoException. Every other client failure becomes
			// FalhaComunicacaoException.
			if (isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			}
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		// The reply can come in either retConsReciNFe or retEnviNFe form; both are brought into
		// retEnviNFe form before their status is read.
		RetEnviNFeDocument retEnvi = adaptarRespostaConsultaParaRespostaEnvio(respostaEnvio);
		Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);
		// Accepted when the status is not a schema failure and means received, processed or
		// duplicate rejection. A duplicate is returned, not thrown, so the caller can go on with
		// an already known note.
		if (!cStat.isRejeicaoFalhaSchema() && (cStat.isLoteRecebido() || cStat.isLoteProcessado() || cStat.isRejeicaoDuplicidade())) {
			return retEnvi;
		} else if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: "
					+ retEnvi.getRetEnviNFe().getXMotivo());
		} else {
			// The receipt time is parsed only when the reply has one; otherwise the exception gets
			// null.
			Date dhRecbto = null;
			if (retEnvi.getRetEnviNFe().getDhRecbto() != null) {
				dhRecbto = Data.parseDataWithTimezone(retEnvi.getRetEnviNFe().getDhRecbto());
			}
			// No protNFe means the batch itself was rejected. When one is present, the batch was
			// processed but a note in it was rejected.
			if (retEnvi.getRetEnviNFe().getProtNFe() == null) {
				// lote rejeitado
				throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
			} else {
				// lote processado, mas alguma das notas foi rejeitada
				throw new LoteSincronoRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
			}
		}
	}

	/**
	 * Formata a string da RetConsReciNFeDocument para carregar um RetEnviNFeDocument na
	 * posterior conversão.
	 * 
	 * @param respostaEnvio
	 * @return
	 */
	private RetEnviNFeDocument adaptarRespostaConsultaParaRespostaEnvio(String respostaEnvio)
			throws RespostaInvalidaException {
		try {
			// A reply that matches "<retConsReciNFe.*" as a whole string is copied field by field
			// into a new retEnviNFe. Any other reply is parsed directly as retEnviNFe.
			if (respostaEnvio.matches("<retConsReciNFe.*")) {
				RetConsReciNFeDocument retConsReciDoc = RetConsReciNFeDocument.Factory.parse(respostaEnvio,
						new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));
				TRetConsReciNFe retConsReciNFe = retConsReciDoc.getRetConsReciNFe();

				// retEnviNFe
				RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.newInstance();
				TRetEnviNFe retEnviNfe = retEnvi.addNewRetEnviNFe();
				retEnviNfe.setTpAmb(retConsReciNFe.getTpAmb());
				retEnviNfe.setVerAplic(retConsReciNFe.getVerAplic());
				retEnviNfe.setCStat(retConsReciNFe.getCStat());
				retEnviNfe.setXMotivo(retConsReciNFe.getXMotivo());
				retEnviNfe.setCUF(retConsReciNFe.getCUF());
				retEnviNfe.setDhRecbto(retConsReciNFe.getDhRecbto());

				// infRec
				TRetEnviNFe.InfRec infRec = retEnviNfe.addNewInfRec();
				// The receipt number is kept so the converted reply can still be used to query the
				// receipt.
				infRec.setNRec(retConsReciNFe.getNRec());
				// resposta síncrona não tem tempo
				infRec.setTMed("1");

				// Each protNFe of the receipt reply is copied into the new document. Id, nProt and
				// digVal are optional and are copied only when set, so unset elements are not
				// written as empty.
				for (int i = 0; i < retConsReciNFe.getProtNFeArray().length; i++) {
					TProtNFe protNFeCons = retConsReciNFe.getProtNFeArray()[i];
					TProtNFe protNFe = retEnviNfe.addNewProtNFe();
					protNFe.setVersao(protNFeCons.getVersao());
					TProtNFe.InfProt infProt = protNFe.addNewInfProt();
					if (protNFeCons.getInfProt().isSetId())
						infProt.setId(protNFeCons.getInfProt().getId());
					infProt.setTpAmb(protNFeCons.getInfProt().getTpAmb());
					infProt.setVerAplic(protNFeCons.getInfProt().getVerAplic());
					infProt.setChNFe(protNFeCons.getInfProt().getChNFe());
					infProt.setDhRecbto(protNFeCons.getInfProt().getDhRecbto());
					if (protNFeCons.getInfProt().isSetNProt())
						infProt.setNProt(protNFeCons.getInfProt().getNProt());
					if (protNFeCons.getInfProt().isSetDigVal())
						infProt.setDigVal(protNFeCons.getInfProt().getDigVal());
					infProt.setCStat(protNFeCons.getInfProt().getCStat());
					infProt.setXMotivo(protNFeCons.getInfProt().getXMotivo());
				}

				return retEnvi;

			} else {
				RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.parse(respostaEnvio, new XmlOptions()
						.setDocumentType(RetEnviNFeDocument.type));
				return retEnvi;
			}
		} catch (XmlException e) {
			// The raw reply text goes into the exception so it can be inspected.
			throw new RespostaInvalidaException(e, respostaEnvio);
		}
	}

	/**
	 * Walks the element tree depth-first. Every Signature element found gets an empty prefix, and
	 * its own children are not visited.
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {

		Iterator iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (next instanceof MessageElement) {
				// The match is on the local name only, so a Signature element in any namespace is
				// treated the same way.
				if (((MessageElement) next).getLocalName().equals("Signature")) {
					((MessageElement) next).setPrefix("");
				} else {
					setPrefixAssinatura("", (MessageElement) next);
				}

			}
		}

	}

	/**
	 * Works out the UF from the first two digits of the receipt number; for 351000012345678 the
	 * code used is "35".
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long nProtRec)
			throws FalhaComunicacaoException, LoteRejeitadoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {

		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return buscarRespostaLote(nProtRec, uf);
	}

	/**
	 * Polls the receipt with the same header and body on each attempt. It returns when the batch
	 * is processed, throws on rejection, and throws TimeoutProcessamentoLoteException once the
	 * time limit passes.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long nProtRec, final UF uf)
			throws FalhaComunicacaoException, LoteRejeitadoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {

		// Both values are in seconds and come from comunicacaoConfig, so changing them through
		// setNComunicacaoConfig affects the next call.
		int intervalo = comunicacaoConfig.getIntervaloConsultasSeg();
		int timeout = comunicacaoConfig.getTempoMaximoProcessamentoSeg();

		Date dhRecbto = new Date();
		ConsReciNFeDocument doc = montarDadosConsultaRecibo(String
				.valueOf(nProtRec));

		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(SERVICOS.RET_AUTORIZACAO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(
				docGerado.getDocumentElement());
		dados.setPrefix("");

		// The 1000L makes the product a long, so large second values do not overflow int. With
		// timeout 60 and interval 5, the deadline is start + 60000 ms and the loop makes about 13
		// queries when the calls themselves are quick.
		Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
		long intervaloms = intervalo * 1000L;

		String respLote = null;
		try {
			// The time is checked before each query, so a query is always made when the time limit
			// has not yet passed.
			while (new Date().compareTo(dataFim) <= 0) {

				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					throw new FalhaComunicacaoException(e.getMessage(), e);
				}

				RetConsReciNFeDocument docResp = RetConsReciNFeDocument.Factory
						.parse(respLote, new XmlOptions()
								.setDocumentType(RetConsReciNFeDocument.type));

				Mensagem cStat = MensagemBuilder.mensagem(docResp.getRetConsReciNFe().getCStat(),
						MODELO_ME.NFE);
				// Received but not yet processed: wait one interval and ask again.
				if (cStat.isLoteRecebido()) {
					LOGGER.info("Lote ainda nao processado");
					Thread.sleep(intervaloms);
				} else if (cStat.isLoteProcessado()) {
					LOGGER.debug("Lote processado");
					// OK
					return docResp;
				} else {
					LOGGER.warn("Lote rejeitado no retorno: "
							+ docResp.getRetConsReciNFe().getXMotivo());
					// Any other status ends polling at once, with no receipt time.
					throw new LoteRejeitadoException(docResp.getRetConsReciNFe().getXMotivo(), null, cStat);
				}

			}
		} catch (InterruptedException e) {
			// An interrupted sleep ends the polling as an unchecked error.
			throw new RuntimeException("Erro inesperado: " + e);
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e, respLote);
		}

		// Reached only when the deadline passes while the status still says received.
		throw new TimeoutProcessamentoLoteException(String.format(
				"Tempo maximo de %s segundos foi excedido e o lote nao foi processado.",
				timeout));
	}

	public ProcCancNFeDocument cancelar(ECancelamento cancelamento,
			AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar1");
	}

	public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelarXmlPronto");
	}

	public String cancelar(MessageElement cabecalho, MessageElement strCancCte)
			throws FalhaComunicacaoException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar2");
	}

	/**
	 * Builds and signs the inutilization request, sends it, and returns a procInutNFe that pairs
	 * the signed request with the reply.
	 */
	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		InutNFeDocument doc = montarDadosInutilizacao(einut);

		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(INUTILIZACAO, einut.getUf());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// The signer works on the DOM, so signing must happen after the text is reparsed and
		// before the MessageElement is made from it.
		assinador.setDocument(docGerado);
		assinar(assinador, docGerado, doc.getInutNFe().getDomNode().getLocalName(),
				doc.getInutNFe().getInfInut().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Only a Signature that is a direct child of the root is searched for here, and its prefix
		// is cleared when present.
		MessageElement signature = dados.getChildElement(new QName(
				"http://www.w3.org/2000/09/xmldsig#", "Signature"));
		if (signature != null)
			signature.setPrefix("");

		RetInutNFeDocument retInut = null;
		try {
			// The raw reply goes through the public inutilizar(cabecalho, dados), which wraps
			// client failures in FalhaComunicacaoException.
			retInut = RetInutNFeDocument.Factory.parse(inutilizar(cabecalho, dados), new XmlOptions()
					.setDocumentType(RetInutNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcInutNFeDocument.type));
		TProcInutNFe proc = procDoc.addNewProcInutNFe();

		try {
			// The signed DOM is parsed back into XMLBeans, so the stored request includes the
			// signature; the proc version is taken from the request.
			TInutNFe tinut = InutNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(InutNFeDocument.type)).getInutNFe();
			proc.setInutNFe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// The proc stores the reply as parsed, with no status check, so a rejected reply is still
		// returned.
		proc.setRetInutNFe(retInut.getRetInutNFe());

		return procDoc;
	}

	public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - inutilizarXmlPronto");
	}

	/**
	 * Sends an already built header and body; any client exception becomes
	 * FalhaComunicacaoException.
	 */
	public String inutilizar(MessageElement cabecalho, MessageElement strInut)
			throws FalhaComunicacaoException {
		try {
			return client.sendInutilizacao(cabecalho, strInut);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Builds one event, signs it when a signer is given, sends it, and returns a procEventoNFe
	 * that pairs the event with the first retEvento.
	 */
	public ProcEventoNFeDocument registrarEventoNFe(EEventoDFe eEvento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		EnvEventoDocument envEvento = montarDadosEventoNFe(eEvento);

		MessageElement cabecalho = null;
		try {
			// The header UF is the emitter UF from the access key, not the organ chosen for the
			// event body.
			cabecalho = montarCabecalho(RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		
		
		// A null signer sends the event unsigned.
		if (assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado, envEvento.getEnvEvento().getEventoArray(0).getDomNode()
					.getLocalName(), envEvento.getEnvEvento().getEventoArray(0)
					.getInfEvento().getDomNode().getLocalName());
		}

		MessageElement dados = new MessageElement(
				docGerado.getDocumentElement());
		// Prefixes are cleared after signing, so the signature is computed on the DOM before the
		// prefixes change.
		this.setPrefixAssinatura("", dados); // remove o prefixo da assinatura
		dados.setPrefix("");

		RetEnvEventoDocument retEnvDoc = null;
		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados),
					new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			// When the reply has no retEvento, one is built from the batch-level fields, so the
			// proc always gets a retEvento.
			if (retEnvDoc.getRetEnvEvento().getRetEventoArray() != null
					&& retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0) {
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray()[0];
			} else {
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
			}
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}
		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			// Reparsing the signed DOM makes the stored event include its signature; only the
			// first event of the batch is kept.
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray()[0]);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		proc.setRetEvento(retEvento);

		return procDoc;
	}

	/**
	 * Sends event XML given as text without building or signing it; the rest follows
	 * registrarEventoNFe.
	 */
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		EnvEventoDocument envEventoDoc = null;
		MessageElement cabecalho;
		try {
			envEventoDoc = EnvEventoDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnvEventoDocument.type));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			// The header UF comes from the first two characters of the first event's chNFe.
			UF uf = UF.fromCodigo(envEventoDoc.getEnvEvento().getEventoArray(0)
					.getInfEvento().getChNFe().substring(0, 2));
			cabecalho = montarCabecalho(RECEPCAO_EVENTO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Prefixes are cleared on the given XML in the same way as on a locally signed event.
		this.setPrefixAssinatura("", dados); // remove o prefixo da assinatura

		RetEnvEventoDocument retEnvDoc = null;
		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados), new XmlOptions()
					.setDocumentType(RetEnvEventoDocument.type));
			if (retEnvDoc.getRetEnvEvento().getRetEventoArray() != null
					&& retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0) {
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray()[0];
			} else {
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
			}
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions()
				.setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado),
					new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray()[0]);
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		proc.setRetEvento(retEvento);

		return procDoc;
	}

	/**
	 * Builds a retEvento from the batch-level tpAmb, verAplic, cOrgao, cStat and xMotivo, for
	 * replies that carry only batch status.
	 */
	private TRetEvento preencherRetEventoComOQueTem(RetEnvEventoDocument retEnvDoc) {
		TRetEnvEvento retEnv = retEnvDoc.getRetEnvEvento();
		TRetEvento retEvento = TRetEvento.Factory.newInstance();
		retEvento.setVersao(retEnv.getVersao());
		TRetEvento.InfEvento inf = retEvento.addNewInfEvento();
		// Enum values are carried across through their string form, so the target enum must accept
		// the same code.
		inf.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(retEnv.getTpAmb().toString()));
		inf.setVerAplic(retEnv.getVerAplic());
		inf.setCOrgao(TCOrgaoIBGE.Enum.forString(retEnv.getCOrgao().toString()));
		inf.setCStat(retEnv.getCStat());
		inf.setXMotivo(retEnv.getXMotivo());
		return retEvento;
	}

	/**
	 * Sends an already built header and body to the event service; any client exception becomes
	 * FalhaComunicacaoException.
	 */
	public String registrarEventoNFe(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return client.sendEventoNFe(cabecalho, strEven);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Same path as consultar, but for the service status of one UF, with the UF used both in the
	 * body and in the header.
	 */
	public RetConsStatServDocument consultarStatusServico(UF uf)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServDocument doc = montarDadosConsultaStatServ(uf);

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
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		// Any parsing failure, not only XmlException, is reported as RespostaInvalidaException.
		try {
			return RetConsStatServDocument.Factory.parse(retConsStat, new XmlOptions()
					.setDocumentType(RetConsStatServDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}

	}

	/**
	 * Queries a note's status by access key. The header UF comes from the key's emitter, and the
	 * body is built from the same key.
	 */
	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		MessageElement cabecalho = null;
		try {
			cabecalho = montarCabecalho(CONSULTA_NF, chaveAcesso.getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		ConsSitNFeDocument doc = montarDadosConsultaNFE(chaveAcesso);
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
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		try {
			return RetConsSitNFeDocument.Factory.parse(retConsultaCte, new XmlOptions()
					.setDocumentType(RetConsSitNFeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}
	
	public XmlObject consultarCadastro(UF uf, ARGS_CONS_CAD tipoArg,
			String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - consultarCadastro");
	}	

	/**
	 * Null restores the default config. The chosen config is also pushed to the client so both use
	 * the same settings.
	 */
	public void setNComunicacaoConfig(INComunicacaoMEConfig conf) {
		comunicacaoConfig = (conf == null) ? new NComunicacaoNFE3_00DefaultConfig() : conf;
		if (client != null) {
			this.client.setClientConfig(comunicacaoConfig);
		}
	}

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return client.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return ambiente;
    }

}
