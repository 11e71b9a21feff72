package br.com.zenmeren.nfe3_10.negocio;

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
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.v400.XmlRetConsCadContribuinteNFeV400;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe3_10.client.NFE3_10Client;
import br.com.zenmeren.nfe3_10.client.NFE3_10HystrixClient;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig.SERVICOS;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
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
import br.inf.portalfiscal.nfe3_10.ConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.ConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_10.ConsStatServDocument;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.InutNFeDocument;
import br.inf.portalfiscal.nfe3_10.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_10.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetInutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TConsReciNFe;
import br.inf.portalfiscal.nfe3_10.TConsSitNFe;
import br.inf.portalfiscal.nfe3_10.TConsStatServ;
import br.inf.portalfiscal.nfe3_10.TInutNFe;
import br.inf.portalfiscal.nfe3_10.TMod;
import br.inf.portalfiscal.nfe3_10.TProcInutNFe;
import br.inf.portalfiscal.nfe3_10.TProtNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsReciNFe;
import br.inf.portalfiscal.nfe3_10.TRetEnviNFe;
import br.inf.portalfiscal.nfe3_10.TVerConsSitNFe;
import br.inf.portalfiscal.www.nfe.wsdl.NfeConsulta3.NfeCabecMsg;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.LoteSincronoRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class NComunicacaoNFE3_10 extends NComunicacaoDFE {

	private static final Logger LOGGER = Logger.getLogger(NComunicacaoNFE3_10.class);

	/**
	 * Header template text with the placeholders ${namespaceURI}, ${cUF} and ${versaoDados}; it is
	 * read once and then copied and filled in for every request by montarCabecalho.
	 */
	private static final String CABECALHO;

	static {
		// If the template cannot be read, the IOException is rethrown unchecked, so class
		// initialization fails with ExceptionInInitializerError and no instance can ever be
		// created.
		try {
			CABECALHO = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/nfe3/negocio/template/cabecalho.xml"), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Environment whose value is written as tpAmb into every request this class builds.
	 */
	private final TIPO_AMBIENTE ambiente;
	/**
	 * Transport for every send; it also supplies the ambiente config that gives the version
	 * strings and the UF sigla used to pick the Bahia service variants.
	 */
	private final NFE3_10Client client;

	/**
	 * Supplies the polling interval, maximum processing time, retries and timeouts; the
	 * constructors and setNComunicacaoConfig replace null with NComunicacaoNFE3_10DefaultConfig,
	 * so this field is never null after construction.
	 */
	private INComunicacaoMEConfig comunicacaoConfig;

	public NComunicacaoNFE3_10(TIPO_AMBIENTE ambiente, NFE3_10Client client) {
		this(ambiente, client, null);
	}

	/**
	 * A null config falls back to the default config here, but the given client is used as is and
	 * is not told about that default.
	 */
	public NComunicacaoNFE3_10(TIPO_AMBIENTE ambiente, NFE3_10Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		this.comunicacaoConfig = config == null ? new NComunicacaoNFE3_10DefaultConfig() : config;
	}

	/**
	 * Builds a Hystrix-backed client from the ambiente config. The raw config, possibly null, goes
	 * to the client, while this instance stores the default when it is null.
	 */
	public NComunicacaoNFE3_10(TIPO_AMBIENTE ambiente, NFE3_10AmbienteConfig ambienteConfig, INComunicacaoMEConfig config) {
		this(ambiente, NFE3_10HystrixClient.newInstance(ambienteConfig, config), config);
	}

	public NComunicacaoNFE3_10(TIPO_AMBIENTE ambiente, NFE3_10AmbienteConfig ambienteConfig) {
		this(ambiente, ambienteConfig, null);
	}

	/**
	 * Copies the cached template and replaces each placeholder: the namespace comes from the
	 * service, the cUF from the UF's IBGE code, and the versaoDados from the client config for
	 * that service. The text is then parsed into a DOM root and wrapped as a MessageElement. A
	 * service with a blank namespace is rejected with NotImplementedException before anything is
	 * sent.
	 */
	private MessageElement montarCabecalho(IServicoDFe servico, UF uf) throws DOMException, Exception {
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho(servico);
		String namespaceURI = servico.getNamespaceURI();
		if (StringUtils.isBlank(namespaceURI)) {
			throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NF-e: " + servico.getTagName());
		}
		String cabecalho = CABECALHO.replace("${namespaceURI}", namespaceURI).replace("${cUF}", uf.getCodIbgeString()).replace("${versaoDados}", versaoDados);
		MessageElement messageElement = new MessageElement(DOMUtil.parse(cabecalho).getDocumentElement());
		// Clears the prefix so the header element is written without a namespace prefix, matching
		// how the data elements are prepared in the public methods.
		messageElement.setPrefix("");
		return messageElement;
	}

	/**
	 * Situation query for a single access key. The key is written without its mask, and the
	 * version is the one configured for CONSULTA_NF.
	 */
	private ConsSitNFeDocument montarDadosConsultaNFE(ChaveAcesso chaveAcesso) {
		ConsSitNFeDocument consDoc = ConsSitNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitNFeDocument.type));
		TConsSitNFe cons = consDoc.addNewConsSitNFe();
		cons.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		cons.setChNFe(chaveAcesso.getNoMask());
		cons.setXServ(TConsSitNFe.XServ.CONSULTAR);
		cons.setVersao(TVerConsSitNFe.Enum.forString(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.CONSULTA_NF)));
		return consDoc;
	}

	/**
	 * Receipt query body. The receipt number is kept as given, and the version is the one
	 * configured for RET_AUTORIZACAO.
	 */
	private ConsReciNFeDocument montarDadosConsultaRecibo(String nProtReci) {
		ConsReciNFeDocument docEnvi = ConsReciNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciNFeDocument.type));
		TConsReciNFe cons = docEnvi.addNewConsReciNFe();
		cons.setNRec(nProtReci);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RET_AUTORIZACAO));
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		return docEnvi;
	}

	/**
	 * Status query body for one UF. cUF is the UF's IBGE code, so the same UF drives both this
	 * body and the header built by the caller.
	 */
	private ConsStatServDocument montarDadosConsultaStatServ(UF uf) {
		ConsStatServDocument doc = ConsStatServDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServDocument.type));
		TConsStatServ cons = doc.addNewConsStatServ();
		cons.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		cons.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		cons.setXServ(TConsStatServ.XServ.STATUS);
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.STATUS_SERVICO));
		return doc;
	}

	/**
	 * Fills a single-event envEvento lot from the domain event. All three version fields come from
	 * the RECEPCAO_EVENTO setting. The common infEvento fields are written first, then the switch
	 * adds the fields specific to the event type. Event types with no case in the switch get only
	 * the common fields.
	 */
	private EnvEventoDocument montarDadosEventoNFe(EEventoNFe evento) {
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		EnvEventoDocument enventoDoc = EnvEventoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnvEventoDocument.type));
		TEnvEvento enventoNFe = enventoDoc.addNewEnvEvento();

		String versaoEvento = this.client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO);

		enventoNFe.setVersao(versaoEvento);
		enventoNFe.setIdLote(evento.getIdLote().toString());

		TEvento tEvento = enventoNFe.addNewEvento();
		tEvento.setVersao(versaoEvento);

		TEvento.InfEvento infEvento = tEvento.addNewInfEvento();

		// The Id is "ID", then the event type id, then the access key, then the sequence number
		// padded to two digits; for example, sequence 3 ends the Id with "03".
		StringBuilder idEvento = new StringBuilder();
		idEvento.append("ID");
		idEvento.append(tipoEvento.getTipoId().toString());
		idEvento.append(evento.getChaveAcessoString());
		idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
		infEvento.setId(idEvento.toString());

		// The receiving body starts as the event's own body. It is swapped for
		// AMBIENTE_NACIONAL_90 only when that UF is flagged for the national environment and the
		// event type is also flagged as a national-environment type.
		UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());

		if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

		infEvento.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forInt(this.ambiente.getValue()));

		UCpfCnpj cpfCnpj = evento.getCnpjAutor();

		// Anything that is not a complete CNPJ is sent as CPF, with no further check.
		if (cpfCnpj.isCnpjCompleto()) {
			infEvento.setCNPJ(cpfCnpj.getNoMask());
		} else {
			infEvento.setCPF(cpfCnpj.getNoMask());
		}
		infEvento.setChNFe(evento.getChaveAcessoString());

		// The event time is formatted with the timezone of the event's body, not with the timezone
		// of the receiving body chosen above.
		infEvento.setDhEvento(Data.formatarTimezone(evento.getCodOrgao(), evento.getDhEvento()));

		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getTipoId().toString()));

		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

		infEvento.setVerEvento(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO));
		DetEvento detEvento = infEvento.addNewDetEvento();

		detEvento.setVersao(DetEvento.Versao.Enum.forString(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.RECEPCAO_EVENTO)));

		// An explicit description on the event takes precedence over the default description of
		// its type.
		if (evento.getDescricaoEvento() == null) {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricao()));
		} else {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(evento.getDescricaoEvento()));
		}

		switch (tipoEvento) {
		case CANCELAMENTO: {
			// A cancellation needs the protocol number of the document being cancelled; without it
			// the build stops with a RuntimeException before any signing or sending.
			if (evento.getNProtStatusDFe() == null) {
				throw new RuntimeException("NProtStatusDFe nao pode ser vazio no evento de cancelamento.");
			}
			detEvento.setNProt(evento.getNProtStatusDFe().toString());
			detEvento.setXJust(evento.getJustificativa());
			break;
		}
		case OPERACAO_NAO_REALIZADA: {
			detEvento.setXJust(evento.getJustificativa());
			break;
		}
		case CARTA_CORRECAO: {
			// For a correction letter, the justification text becomes xCorrecao. The usage
			// condition defaults to the type's text unless the event carries its own.
			detEvento.setXCorrecao(evento.getJustificativa());

			if (evento.getCondicaoUso() == null) {
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUso()));
			} else {
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(evento.getCondicaoUso()));
			}

			// Para Mato Grosso, os textos da Carta de Correcao vao sem acentuacao.
			if (cOrgao == UF.MATO_GROSSO) {
				detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricaoSemAcentuacao()));
				detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUsoSemAcentuacao()));
				detEvento.setXCorrecao(Texto.substituirCaracteresEspeciais(evento.getJustificativa()));
			}
			break;
		}
		case DESCONHECIMENTO_OPERACAO: {
			// For this type the justification is optional and is set only when it is non-empty.
			if (StringUtils.isNotEmpty(evento.getJustificativa())) {
				detEvento.setXJust(evento.getJustificativa());
			}
			break;
		}
		case EPEC_NFE: {
			// EPEC data comes from the nested EPEC object, and the author type is fixed to X_1.
			// The issue time is converted with Data.mudarTimezoneSemTrocarHorario for the author
			// body.
			EEventoNFeEPEC epec = evento.getEvEPEC();
			detEvento.setCOrgaoAutor(br.inf.portalfiscal.nfe2_00.eventos.TCodUfIBGE.Enum.forString(epec.getOrgaoAutor().getCodIbgeString()));
			detEvento.setTpAutor(DetEvento.TpAutor.X_1);
			detEvento.setVerAplic("emissor_nfe");
			detEvento.setDhEmi(Data.mudarTimezoneSemTrocarHorario(epec.getOrgaoAutor(), epec.getDhEmi()));
			detEvento.setTpNF(DetEvento.TpNF.Enum.forString(epec.getTpNF().toString()));
			detEvento.setIE(epec.getIeEmit());

			DetEvento.Dest dest = detEvento.addNewDest();
			dest.setUF(TUf.Enum.forString(epec.getUfDest().getSigla()));

			UCpfCnpj docDest = epec.getCpfCnpjDest();
			// With a document present, a complete CNPJ is sent as CNPJ and a CPF as CPF, and any
			// other value sets neither. With no document at all, the foreign id is used.
			if (docDest != null) {
				if (docDest.isCnpjCompleto()) {
					dest.setCNPJ(docDest.getNoMask());
				} else if (docDest.isCpf()) {
					dest.setCPF(docDest.getNoMask());
				}
			} else {
				dest.setIdEstrangeiro(epec.getIdEstrangeiroDest());
			}

			if (StringUtils.isNotBlank(epec.getIeDest())) {
				dest.setIE(epec.getIeDest());
			}

			dest.setVNF(epec.getValorNF());
			dest.setVICMS(epec.getValorICMS());
			dest.setVST(epec.getValorICMSST());
			break;
		}
		}
		return enventoDoc;
	}

	/**
	 * Builds the number-range voiding request. The version comes from INUTILIZACAO, series and
	 * range limits are written as plain numbers, and the Id repeats them zero-padded.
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
		inut.setSerie(Integer.toString(einut.getSerie().intValue()));
		inut.setNNFIni(Long.toString(einut.getNIni().intValue()));
		inut.setNNFFin(Long.toString(einut.getNFim().intValue()));
		inut.setTpAmb(TAmb.Enum.forString(this.ambiente.getValueString()));
		inut.setXJust(einut.getJustificativa());

		// Ano com dois digitos
		Integer ano = einut.getAno();
		// Keeps only the last two digits of a four-digit year: 2019 gives 2019 - 20*100 = 19,
		// formatted "19". A value of 99 or less is used as is, so 7 becomes "07".
		if (ano.intValue() > 99) {
			ano = Integer.valueOf(ano.intValue() - ano.intValue() / 100 * 100);
		}
		inut.setAno(Numero.formatar(ano.intValue(), "00"));

		// The Id is built as "ID", UF code, two-digit year, CNPJ, model, then series padded to 3
		// digits and start and end numbers padded to 9. For example, series 1 with range 10 to 20
		// contributes "001000000010000000020".
		StringBuffer sb = new StringBuffer(50);
		sb.append("ID");
		sb.append(einut.getUf().getCodIbge());
		sb.append(StringUtils.leftPad(einut.getAnoString(), 2, "0"));
		sb.append(einut.getCnpjEmit().getNoMask());
		sb.append(einut.getModString());
		sb.append(Numero.formatar(einut.getSerie().intValue(), "000"));
		sb.append(Numero.formatar(einut.getNIni().intValue(), "000000000"));
		sb.append(Numero.formatar(einut.getNFim().intValue(), "000000000"));
		inut.setId(sb.toString());
		return inutDoc;
	}

	/**
	 * Registry query. Exactly one of IE, CPF or CNPJ is set, depending on tipoArg, and the
	 * argument is copied unchanged. The UF is written by its sigla, not by its IBGE code.
	 */
	private ConsCadDocument montarDadosConsultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) {
		ConsCadDocument doc = ConsCadDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsCadDocument.type));
		TConsCad cons = doc.addNewConsCad();
		cons.setVersao(client.getAmbienteConfig().getVersaoCabecalho(SERVICOS.CONSULTA_CAD));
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
			break;
		}
		return doc;
	}

	/**
	 * Points the signer at the DOM and signs the element named by tag, using subTag as the signed
	 * part. Any failure is logged and rethrown unchecked.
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
	 * Sends an already-built lot text. The header UF comes from the cUF of the first NFe in the
	 * lot, so an empty lot fails here with a RuntimeException. The lot is sent as parsed, with no
	 * signing. The method returns only for received, processed or duplicate statuses; every other
	 * status ends in an exception.
	 */
	public RetEnviNFeDocument enviarLote(String lote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {

		EnviNFeDocument doc;
		MessageElement cabecalho;
		try {
			doc = EnviNFeDocument.Factory.parse(lote, new XmlOptions().setDocumentType(EnviNFeDocument.type));
			cabecalho = null;
		} catch (XmlException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			// getNFeArray()[0] needs at least one NFe; the IndexOutOfBounds from an empty lot is
			// caught below and wrapped.
			UF uf = UF.fromCodigo(doc.getEnviNFe().getNFeArray()[0].getInfNFe().getIde().getCUF().toString());
			cabecalho = montarCabecalho(SERVICOS.AUTORIZACAO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			// The XMLBean parse above is used only to read the UF; the DOM parsed here from the
			// same text is what is actually sent.
			docGerado = DOMUtil.parse(lote);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// Clears the prefix on Signature elements inside the lot so that they are serialized like
		// the rest of the body.
		setPrefixAssinatura("", dados);

		String respostaEnvio;

		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		} catch (Exception e) {
			// A network error detected in the cause is reported as FalhaTransmissaoException; any
			// other send failure becomes FalhaComunicacaoException.
			if (isErroRedeSemComunicacao(e.getCause())) {
				throw new FalhaTransmissaoException(e.getCause().getMessage(), e.getCause());
			}
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}

		// The reply may come back as a receipt-query response instead of an envio response; the
		// adapter turns both into one RetEnviNFe view.
		RetEnviNFeDocument retEnvi = adaptarRespostaConsultaParaRespostaEnvio(respostaEnvio);

		Mensagem cStat = MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE);
		// A schema-failure status skips the early return and continues into the checks below.
		if (cStat.isRejeicaoFalhaSchema()) {

		} else if (cStat.isLoteRecebido() || cStat.isLoteProcessado() || cStat.isRejeicaoDuplicidade()) {
			return retEnvi;
		}

		// After the accepted statuses, an uncatalogued error is reported first. The reply is then
		// split by the presence of protNFe: a reply without it is a plain lot rejection, and a
		// reply with it is a synchronous rejection.
		if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException("A recepcao de lote retornou erro nao catalogado: " + retEnvi.getRetEnviNFe().getXMotivo());
		}

		Date dhRecbto = null;
		// dhRecbto is optional in the reply, so the date passed to the exceptions may be null.
		if (retEnvi.getRetEnviNFe().getDhRecbto() != null) {
			dhRecbto = Data.parseDataWithTimezone(retEnvi.getRetEnviNFe().getDhRecbto());
		}

		if (retEnvi.getRetEnviNFe().getProtNFe() == null) {
			throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
		}

		throw new LoteSincronoRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), dhRecbto, cStat);
	}

	/**
	 * A reply whose text contains "retConsReciNFe" is treated as a receipt-query response. It is
	 * copied field by field into a new RetEnviNFe, with tMed fixed to "1" and every protNFe
	 * copied. Any other text is parsed directly as RetEnviNFe. A parse failure in either branch
	 * becomes RespostaInvalidaException carrying the raw text.
	 */
	private static RetEnviNFeDocument adaptarRespostaConsultaParaRespostaEnvio(String respostaEnvio) throws RespostaInvalidaException {
		try {
			if (respostaEnvio.contains("retConsReciNFe")) {
				RetConsReciNFeDocument retConsReciDoc = RetConsReciNFeDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

				TRetConsReciNFe retConsReciNFe = retConsReciDoc.getRetConsReciNFe();

				RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.newInstance();

				TRetEnviNFe retEnviNfe = retEnvi.addNewRetEnviNFe();

				retEnviNfe.setTpAmb(retConsReciNFe.getTpAmb());
				retEnviNfe.setVerAplic(retConsReciNFe.getVerAplic());
				retEnviNfe.setCStat(retConsReciNFe.getCStat());
				retEnviNfe.setXMotivo(retConsReciNFe.getXMotivo());
				retEnviNfe.setCUF(retConsReciNFe.getCUF());
				retEnviNfe.setDhRecbto(retConsReciNFe.getDhRecbto());

				TRetEnviNFe.InfRec infRec = retEnviNfe.addNewInfRec();
				infRec.setNRec(retConsReciNFe.getNRec());
				infRec.setTMed("1");

				for (int i = 0; i < retConsReciNFe.getProtNFeArray().length; i++) {
					TProtNFe protNFeCons = retConsReciNFe.getProtNFeArray()[i];

					TProtNFe protNFe = retEnviNfe.addNewProtNFe();
					protNFe.setVersao(protNFeCons.getVersao());

					br.inf.portalfiscal.nfe3_10.TProtNFe.InfProt infProt = protNFe.addNewInfProt();
					// Id, nProt and digVal are optional in infProt, so they are copied only when
					// they are present in the source.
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
				}
				return retEnvi;
			}
			RetEnviNFeDocument retEnvi = RetEnviNFeDocument.Factory.parse(respostaEnvio, new XmlOptions().setDocumentType(RetEnviNFeDocument.type));
			return retEnvi;
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e, respostaEnvio);
		}
	}

	/**
	 * Walks the child elements depth-first and sets an empty prefix on each element whose local
	 * name is Signature. The walk does not descend into a Signature element once it has been
	 * found.
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {
		Iterator iterator = dados.getChildElements();
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if ((next instanceof MessageElement)) {
				if (((MessageElement) next).getLocalName().equals("Signature")) {
					((MessageElement) next).setPrefix("");
				} else {
					setPrefixAssinatura("", (MessageElement) next);
				}
			}
		}
	}

	/**
	 * Polls the receipt until the lot leaves the received state. A processed status returns the
	 * reply; any other status throws LoteRejeitadoException. For example, with an interval of 5 s
	 * and a maximum of 60 s, the deadline is the start time plus 60000 ms, and the method queries
	 * roughly every 5 s until that deadline passes.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long nProtRec, UF uf) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		int intervalo = this.comunicacaoConfig.getIntervaloConsultasSeg();
		int timeout = this.comunicacaoConfig.getTempoMaximoProcessamentoSeg();

		Date dhRecbto = new Date();
		ConsReciNFeDocument doc = montarDadosConsultaRecibo(String.valueOf(nProtRec));
		MessageElement cabecalho = null;

		Document docGerado = null;

		try {
			cabecalho = montarCabecalho(SERVICOS.RET_AUTORIZACAO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		// The seconds are multiplied as long (1000L), so a large timeout cannot overflow int
		// arithmetic.
		Date dataFim = new Date(dhRecbto.getTime() + timeout * 1000L);
		long intervaloms = intervalo * 1000L;
		String respLote = null;

		try {
			// The loop is checked against the wall clock, so a slow send can go past the deadline
			// by up to one call plus one sleep.
			while (new Date().compareTo(dataFim) <= 0) {
				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch (Exception e) {
					throw new FalhaComunicacaoException(e);
				}

				RetConsReciNFeDocument docResp = RetConsReciNFeDocument.Factory.parse(respLote, new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

				Mensagem stat = MensagemBuilder.mensagem(docResp.getRetConsReciNFe().getCStat(), MODELO_ME.NFE);
				// Still received means not yet processed, so the loop sleeps and asks again; this
				// is the only status that keeps polling.
				if (stat.isLoteRecebido()) {
					LOGGER.info("Lote ainda nao processado");
				} else {
					if (stat.isLoteProcessado()) {
						LOGGER.debug("Lote processado");
						return docResp;
					}
					LOGGER.warn("Lote rejeitado no retorno: " + docResp.getRetConsReciNFe().getXMotivo());
					throw new LoteRejeitadoException(docResp.getRetConsReciNFe().getXMotivo(), null, stat);
				}
				Thread.sleep(intervaloms);
			}
		} catch (InterruptedException e) {
			LOGGER.error("Thread interrompida por motivo desconhecido: " + e.getMessage(), e);
			Thread.currentThread().interrupt();
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e, respLote);
		}
		throw new TimeoutProcessamentoLoteException(String.format("Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", new Object[] { Integer.valueOf(timeout) }));
	}

	public RetConsReciNFeDocument buscarRespostaLote(long nProtRec) throws FalhaComunicacaoException, LoteRejeitadoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {

		// Takes the UF from the first two digits of the receipt number; for example,
		// 351000012345678 gives "35". The number must have at least two digits, or substring
		// throws.
		UF uf = UF.fromCodigo(String.valueOf(nProtRec).substring(0, 2));
		return buscarRespostaLote(nProtRec, uf);
	}

	public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar1");
	}

	public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelarXmlPronto");
	}

	public String cancelar(MessageElement cabecalho, MessageElement strCancCte) throws FalhaComunicacaoException {
		throw new NotImplementedException("ação não implementada pela SEFAZ para o projeto piloto da NFC-e - cancelar2");
	}

	/**
	 * Builds the voiding request, signs its root over infInut, sends it, and returns procInutNFe,
	 * which pairs the signed request with the reply.
	 */
	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		InutNFeDocument doc = montarDadosInutilizacao(einut);
		IServicoDFe servico = null;

		// The service variant is chosen from the client config's UF sigla, not from the request's
		// UF. The request's UF is used only for the header.
		if (this.client.getAmbienteConfig().getSigla().equals(UF.BAHIA.getSigla())) {
			servico = SERVICOS.INUTILIZACAO_BA;
		} else {
			servico = SERVICOS.INUTILIZACAO;
		}

		MessageElement cabecalho = null;
		Document docGerado = null;

		try {
			cabecalho = montarCabecalho(servico, einut.getUf());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		assinador.setDocument(docGerado);
		// The tag names passed to the signer are taken from the XMLBean's own DOM nodes, so they
		// always match the element names that were serialized.
		assinar(assinador, docGerado, doc.getInutNFe().getDomNode().getLocalName(), doc.getInutNFe().getInfInut().getDomNode().getLocalName());

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		// Only a Signature that is a direct child of the root is looked up here and given an empty
		// prefix. This differs from the recursive walk used by the ready-XML variants.
		MessageElement signature = dados.getChildElement(new QName("http://www.w3.org/2000/09/xmldsig#", "Signature"));
		if (signature != null) {
			signature.setPrefix("");
		}

		RetInutNFeDocument retInut = null;
		try {
			// Here any non-XML failure, including the FalhaComunicacaoException from inutilizar,
			// is wrapped again as FalhaComunicacaoException.
			retInut = RetInutNFeDocument.Factory.parse(inutilizar(servico, cabecalho, dados), new XmlOptions().setDocumentType(RetInutNFeDocument.type));
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		ProcInutNFeDocument procDoc = ProcInutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutNFeDocument.type));
		TProcInutNFe proc = procDoc.addNewProcInutNFe();
		try {
			// The signed DOM is reparsed because the signature exists only in the DOM, not in the
			// original XMLBean. The stored inutNFe therefore includes the signature.
			TInutNFe tinut = InutNFeDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(InutNFeDocument.type)).getInutNFe();
			proc.setInutNFe(tinut);
			proc.setVersao(tinut.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		proc.setRetInutNFe(retInut.getRetInutNFe());
		return procDoc;
	}

	/**
	 * Takes request XML that is already assembled and sends it unchanged. The header UF is read
	 * from its cUF, and the request as parsed is stored in the result. Only XML parse errors of
	 * the reply are converted here; communication failures propagate from inutilizar as they are.
	 */
	public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		InutNFeDocument inutDoc = null;
		try {
			inutDoc = InutNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutNFeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		IServicoDFe servico = null;
		if (this.client.getAmbienteConfig().getSigla().equals(UF.BAHIA.getSigla())) {
			servico = SERVICOS.INUTILIZACAO_BA;
		} else {
			servico = SERVICOS.INUTILIZACAO;
		}

		MessageElement cabecalho = null;
		Document docGerado = null;

		try {
			cabecalho = montarCabecalho(servico, UF.fromCodigo(inutDoc.getInutNFe().getInfInut().getCUF().toString()));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");
		setPrefixAssinatura("", dados);

		RetInutNFeDocument retInut = null;
		try {
			retInut = RetInutNFeDocument.Factory.parse(inutilizar(servico, cabecalho, dados), new XmlOptions().setDocumentType(RetInutNFeDocument.type));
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
	 * Low-level send for voiding. It returns the raw reply text and turns every client exception
	 * into FalhaComunicacaoException.
	 */
	public String inutilizar(IServicoDFe servico, MessageElement cabecalho, MessageElement strInut) throws FalhaComunicacaoException {
		try {
			return client.sendInutilizacao(servico, cabecalho, strInut);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Builds, optionally signs, sends and packages a single event. With a null signer the event
	 * goes out unsigned. The header UF is the emitter UF from the event's access key.
	 */
	public ProcEventoNFeDocument registrarEventoNFe(EEventoNFe eEvento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		EnvEventoDocument envEvento = montarDadosEventoNFe(eEvento);
		MessageElement cabecalho = null;
		Document docGerado = null;

		try {
			cabecalho = montarCabecalho(SERVICOS.RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		if (assinador != null) {
			assinador.setDocument(docGerado);
			// Signs the first evento element over its infEvento. Only index 0 is used, and
			// montarDadosEventoNFe always builds exactly one event.
			assinar(assinador, docGerado, envEvento.getEnvEvento().getEventoArray(0).getDomNode().getLocalName(), envEvento.getEnvEvento().getEventoArray(0).getInfEvento().getDomNode().getLocalName());
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());

		setPrefixAssinatura("", dados);
		dados.setPrefix("");

		RetEnvEventoDocument retEnvDoc = null;
		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados), new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			// When the reply has no retEvento entries, a substitute is built from the lot-level
			// status, so the result always carries a retEvento.
			if ((retEnvDoc.getRetEnvEvento().getRetEventoArray() != null) && (retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0)) {
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray(0);
			} else {
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
			}

		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			// The signed DOM is reparsed so the stored evento includes the signature, and the proc
			// version is taken from the lot.
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray(0));
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetEvento(retEvento);

		return procDoc;
	}

	/**
	 * Sends event XML that is already assembled as is. The header UF comes from the first two
	 * characters of the first event's chNFe, and the result pairs only that first event with the
	 * first reply entry, or with the substitute.
	 */
	public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		EnvEventoDocument envEventoDoc = null;
		MessageElement cabecalho;
		try {
			envEventoDoc = EnvEventoDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnvEventoDocument.type));
			cabecalho = null;
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		Document docGerado = null;
		try {
			UF uf = UF.fromCodigo(envEventoDoc.getEnvEvento().getEventoArray(0).getInfEvento().getChNFe().substring(0, 2));
			cabecalho = montarCabecalho(SERVICOS.RECEPCAO_EVENTO, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(xml);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		setPrefixAssinatura("", dados);

		RetEnvEventoDocument retEnvDoc = null;
		TRetEvento retEvento = null;
		try {
			retEnvDoc = RetEnvEventoDocument.Factory.parse(registrarEventoNFe(cabecalho, dados), new XmlOptions().setDocumentType(RetEnvEventoDocument.type));
			if ((retEnvDoc.getRetEnvEvento().getRetEventoArray() != null) && (retEnvDoc.getRetEnvEvento().getRetEventoArray().length > 0)) {
				retEvento = retEnvDoc.getRetEnvEvento().getRetEventoArray(0);
			} else {
				retEvento = preencherRetEventoComOQueTem(retEnvDoc);
			}
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}

		ProcEventoNFeDocument procDoc = ProcEventoNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoNFeDocument.type));
		TProcEvento proc = procDoc.addNewProcEventoNFe();
		try {
			TEnvEvento tEvento = EnvEventoDocument.Factory.parse(DOMUtil.documentToString(docGerado), new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento();
			proc.setEvento(tEvento.getEventoArray(0));
			proc.setVersao(tEvento.getVersao());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		proc.setRetEvento(retEvento);

		return procDoc;
	}

	/**
	 * Builds a retEvento carrying only the lot-level version, tpAmb, verAplic, cOrgao, cStat and
	 * xMotivo. tpAmb and cOrgao are passed through their string form to reach the enum types of
	 * the inner element.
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
	 * Low-level event send. It returns the raw reply and wraps any failure with its message.
	 */
	public String registrarEventoNFe(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException {
		try {
			return client.sendEventoNFe(cabecalho, strEven);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike the voiding methods, the Bahia variant here is chosen from the uf argument, not from
	 * the client config. A reply that does not parse becomes RespostaInvalidaException.
	 */
	public RetConsStatServDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsStatServDocument doc = montarDadosConsultaStatServ(uf);
		IServicoDFe servico = null;
		if (uf.equals(UF.BAHIA)) {
			servico = SERVICOS.STATUS_SERVICO_BA;
		} else {
			servico = SERVICOS.STATUS_SERVICO;
		}
		MessageElement cabecalho = null;

		Document docGerado = null;

		try {
			cabecalho = montarCabecalho(servico, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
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
			retConsStat = client.sendConsultaStatServ(servico, cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsStatServDocument.Factory.parse(retConsStat, new XmlOptions().setDocumentType(RetConsStatServDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Sends a situation query for the access key, with the Bahia fallback, and parses the text
	 * returned.
	 */
	public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {

		String retConsultaCte = realizarConsulta(chaveAcesso);

		try {
			return RetConsSitNFeDocument.Factory.parse(retConsultaCte, new XmlOptions().setDocumentType(RetConsSitNFeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * The reply text is not parsed here; it is handed to XmlRetConsCadContribuinteNFeV400 as is,
	 * so any parsing problem arises inside that wrapper rather than as a RespostaInvalidaException
	 * from this method.
	 */
	public IXmlRetConsCadContribuinte consultarCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		ConsCadDocument consCadDocument = montarDadosConsultaCadastro(uf, tipoArg, argumento);
		MessageElement cabecalho = null;
		Document docGerado = null;
		try {
			cabecalho = montarCabecalho(SERVICOS.CONSULTA_CAD, uf);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(consCadDocument));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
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
	 * A null config is replaced by the default, and the result is pushed to the client as well, so
	 * polling here and the client settings stay in step.
	 */
	public void setNComunicacaoConfig(INComunicacaoMEConfig conf) {
		this.comunicacaoConfig = (conf == null ? new NComunicacaoNFE3_10DefaultConfig() : conf);
		if (this.client != null) {
			this.client.setClientConfig(this.comunicacaoConfig);
		}
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.client.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return this.ambiente;
	}

	@Deprecated
	public String distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		Document docGerado;
		try {
			cabecalho = montarCabecalho(SERVICOS.DIST_DFE_INT, distDFe.getUfAutor());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado ao montar o cabecalho: " + e.getMessage(), e);
		}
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
			throw new FalhaComunicacaoException(e);
		}
	}

	public String distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException {
		MessageElement cabecalho;
		try {
			// A header failure is logged and the request is sent with a null header instead of
			// being aborted.
			cabecalho = montarCabecalho(SERVICOS.DIST_DFE_INT, distDFe.getUfType());
		} catch (Exception e) {
			cabecalho = null;
			LOGGER.warn("Erro inesperado ao montar o cabecalho. Porém será ignorado pois o WS não necessita mais");
		}

		Document docGerado = null;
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
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Builds the header and the situation-query body for the given service in one step. The same
	 * access key supplies both the header UF and the queried key.
	 */
	private ParametrosClientConsulta getParametrosConsulta(ChaveAcesso chaveAcesso, IServicoDFe servicoDFe) {
		MessageElement cabecalho;
		MessageElement dados;
		try {
			cabecalho = montarCabecalho(servicoDFe, chaveAcesso.getUfEmitente());
			Document docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(montarDadosConsultaNFE(chaveAcesso)));
			dados = new MessageElement(docGerado.getDocumentElement());
			dados.setPrefix("");
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		return new ParametrosClientConsulta(servicoDFe, cabecalho, dados);
	}

	/**
	 * A variant of CONSULTA_NF that keeps its name, tag and isConsultaDFe but fixes the package,
	 * method and locator. getLocatorMethod yields "get" + "NfeConsulta3" + "Soap12" =
	 * "getNfeConsulta3Soap12". The header namespace is taken from NfeCabecMsg's type description.
	 */
	private IServicoDFe criarServiceDFeCustomizadoBahia() {
		return new IServicoDFe() {
			public String getName() {
				return SERVICOS.CONSULTA_NF.getName();
			}

			@Override
			public String getTagName() {
				return SERVICOS.CONSULTA_NF.getTagName();
			}

			public String getPacote() {
				return "NfeConsulta3";
			}

			public String getMetodo() {
				return "nfeConsultaNF";
			}

			public String getLocator() {
				return "NfeConsultaLocator";
			}

			public String getLocatorMethod() {
				return new StringBuilder().append("get").append(getPacote()).append("Soap12").toString();
			}

			@Override
			public String getNamespaceURI() {
				return NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			}

			@Override
			public String toString() {
				return getName();
			}

			@Override
			public Boolean isConsultaDFe() {
				return SERVICOS.CONSULTA_NF.isConsultaDFe();
			}
		};
	}

	/**
	 * After an Axis fault, the consultation is retried once with the alternative service only when
	 * the configured UF is Bahia. For any other UF, the fault is reported as a communication failure.
	 */
	private String realizarConsulta(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException {
		try {
			// The first attempt always uses the standard CONSULTA_NF service. Retries and timeout
			// for each attempt come from the communication config through sendConsulta.
			return sendConsulta(getParametrosConsulta(chaveAcesso, SERVICOS.CONSULTA_NF));
		} catch (AxisFault fault) {
			if (this.client.getAmbienteConfig().getSigla().equals(UF.BAHIA.getSigla())) {
				try {
					LOGGER.info("Devido a esporadicidade dos parametros de consulta da Bahia, tentarei novamente a consulta com parametros diferentes!!");
					return sendConsulta(getParametrosConsulta(chaveAcesso, criarServiceDFeCustomizadoBahia()));
				} catch (Exception e3) {
					throw new FalhaComunicacaoException(e3);
				}

			}
			throw new FalhaComunicacaoException(fault);
		} catch (Exception e2) {
			throw new FalhaComunicacaoException(e2);
		}
	}

	/**
	 * The retry count and timeout are read from the current config on each call, so a config set
	 * later through setNComunicacaoConfig takes effect for the next query.
	 */
	private String sendConsulta(ParametrosClientConsulta parametros) throws SocketTimeoutException, RemoteException, ServiceException {
		return client.send(parametros.getServico(), parametros.getCabecalho(), parametros.getDados(), this.comunicacaoConfig.getRetriesServicosSincronos(), this.comunicacaoConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Holds the service, header and body for one synchronous query, so that a retry can rebuild
	 * all three together for a different service.
	 */
	private static class ParametrosClientConsulta {
		private IServicoDFe servico;
		private MessageElement cabecalho;
		private MessageElement dados;

		ParametrosClientConsulta(IServicoDFe servico, MessageElement cabecalho, MessageElement dados) {
			this.servico = servico;
			this.cabecalho = cabecalho;
			this.dados = dados;
		}

		public IServicoDFe getServico() {
			return servico;
		}

		public void setServico(IServicoDFe servico) {
			this.servico = servico;
		}

		public MessageElement getCabecalho() {
			return cabecalho;
		}

		public void setCabecalho(MessageElement cabecalho) {
			this.cabecalho = cabecalho;
		}

		public MessageElement getDados() {
			return dados;
		}

		public void setDados(MessageElement dados) {
			this.dados = dados;
		}

	}
}
