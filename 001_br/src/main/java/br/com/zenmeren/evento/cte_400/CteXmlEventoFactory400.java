/*
 * Builds the XML for CT-e events, covering only correction letter and cancellation, and can return
 * it as a signed DOM document. montarXmlEventoAssinado calls montarXmlEvento, which fills the
 * event header from the EEventoDFe and asks montarXmlDetalhamentoTipoEvento for the type-specific
 * detail block. The finished document is rendered to text, parsed into DOM and signed there. A
 * lazily created shared instance is offered through getInstance, though the public constructor
 * still allows separate instances.
 */
package br.com.zenmeren.evento.cte_400;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.evento.AbstractXmlEventoFactory;
import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte4_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte4_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte4_00.EventoCTeDocument;
import br.inf.portalfiscal.cte4_00.TAmb;
import br.inf.portalfiscal.cte4_00.TCOrgaoIBGE;
import br.inf.portalfiscal.cte4_00.TEvento;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class CteXmlEventoFactory400 extends AbstractXmlEventoFactory {

	private static CteXmlEventoFactory400 instance;

	public CteXmlEventoFactory400() {
		// Every event built here uses the CTe 4.00 layout version as its default.
		super(VERSAO_ME.CTE_4_00.getVersao());
	}
	
	public static CteXmlEventoFactory400 getInstance() {
		if (instance==null)
			synchronized (CteXmlEventoFactory400.class) {
				if (instance==null)
					instance = new CteXmlEventoFactory400();					
			}
			
		return instance;
	}

	
	/**
	 * Signing runs on a DOM parsed from the XMLBeans text, using the local names of the root event
	 * element and its infEvento child. Any failure, including XmlException, an unsupported event
	 * type or a signing error, comes out as FalhaParseXmlRuntimeException.
	 */
	public Document montarXmlEventoAssinado(EEventoDFe evento, String tpAmb, AssinaturaME assinador) {
		try{
			EventoCTeDocument eventoCTeDocument = montarXmlEvento(evento, getVersaoDefault(), tpAmb);
			Document docAssinado = DOMUtil.parse(XmlBeanUtil.xmlText(eventoCTeDocument));
			TEvento tEvento = eventoCTeDocument.getEventoCTe();
			assinar(assinador, docAssinado, tEvento.getDomNode().getLocalName(), tEvento.getInfEvento().getDomNode().getLocalName());
			return docAssinado;
		} catch (Exception e){
			throw new FalhaParseXmlRuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}
	
	public EventoCTeDocument montarXmlEvento(EEventoDFe evento, String versao, String tpAmb) 
			throws XmlException{

		// The document type is fixed up front so the root element is created under the CTe 4.00
		// event schema.
		EventoCTeDocument enventoDoc = EventoCTeDocument.Factory.newInstance(
				new XmlOptions().setDocumentType(EventoCTeDocument.type));
		TEvento eventoCTe = enventoDoc.addNewEventoCTe();
		eventoCTe.setVersao(versao);
		TEvento.InfEvento infEvento = eventoCTe.addNewInfEvento();
		infEvento.setId(getIdEvento(evento));
		
		/**
		 * Quando o órgão é do Ambiente Nacional e o tipo de evento é de
		 * Ambiente Nacional, o evento é enviado com cOrgao 90.
		 */
		UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
		TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
		if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()){
			cOrgao = UF.AMBIENTE_NACIONAL_90;
		}
		
		// cOrgao may have been swapped for the national-environment code just above, so the header
		// carries the adjusted code rather than the event's own organ.
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
		infEvento.setTpAmb(TAmb.Enum.forString(tpAmb));
		
		UCpfCnpj cpfCnpj = evento.getCnpjAutor();
		// The author CNPJ is written without its mask characters.
		infEvento.setCNPJ(cpfCnpj.getNoMask());
		infEvento.setChCTe(evento.getChaveAcessoString());
		infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
		infEvento.setTpEvento(tipoEvento.getTipoId().toString());

		infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());
		
		TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();
		// The detail is built as a separate document and its content is copied into detEvento;
		// versaoEvento is then set to the same version as the root.
		detEvento.set(montarXmlDetalhamentoTipoEvento(evento));
		detEvento.setVersaoEvento(versao);
		
		// The round trip through text hands back a document parsed against EventoCTeDocument.type,
		// so the copied detail content is read back as part of one typed tree; a failed parse
		// surfaces as XmlException.
		return EventoCTeDocument.Factory.parse(XmlBeanUtil.xmlText(enventoDoc),
				new XmlOptions().setDocumentType(EventoCTeDocument.type));
	}
	
	public XmlObject montarXmlDetalhamentoTipoEvento(EEventoDFe evento) {
		// Only CARTA_CORRECAO and CANCELAMENTO are handled; any other type throws
		// IllegalArgumentException.
		switch (evento.getTipoEvento()) {
		case CARTA_CORRECAO:
			return montarXmlEventoCartaCorrecao(evento);
		case CANCELAMENTO:
			return montarXmlEventoCancelamento(evento);
		default:
			throw new IllegalArgumentException("Nao implementado para tipo evento: "+ evento.getTipoEvento().toString());
		}
	}

	public String getIdEvento(EEventoDFe evento) {
		// The pattern {0,number,#} prints the type id with no grouping separators. For example,
		// type id 123, access key K and sequence 7 give "ID123K" followed by 7 formatted with the
		// pattern 000.
		return MessageFormat.format("ID{0,number,#}{1}{2}", 
				evento.getTipoEvento().getTipoId(),
				evento.getChaveAcessoString(),
				Numero.formatar(evento.getNumSeqEvento().intValue(), "000"));
	}
	
	private EvCCeCTeDocument montarXmlEventoCartaCorrecao(EEventoDFe evento) {
		EvCCeCTeDocument ccedoc = EvCCeCTeDocument.Factory.newInstance(
				new XmlOptions().setDocumentType(EvCCeCTeDocument.type));
		
		EvCCeCTeDocument.EvCCeCTe evcce = ccedoc.addNewEvCCeCTe();
		evcce.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
		
		// The cast requires a CTe-specific event; any other EEventoDFe subclass fails here with
		// ClassCastException.
		EEventoCTeCC eventoCC = ((EEventoCTe)evento).getEvCC(); 
		List<EEventoDFeInfCorrecao> listCorrecao = eventoCC.getInfCorrecaoCCEventos();
		
		// One InfCorrecao is added per correction in list order, so an empty list produces a
		// correction letter with no InfCorrecao entries.
		for (EEventoDFeInfCorrecao ecorrecao : listCorrecao) {
			EvCCeCTeDocument.EvCCeCTe.InfCorrecao infcorrecao = evcce.addNewInfCorrecao();
			infcorrecao.setGrupoAlterado(ecorrecao.getGrupoAlterado());
			infcorrecao.setCampoAlterado(ecorrecao.getCampoAlterado());
			infcorrecao.setValorAlterado(ecorrecao.getValorAlterado());
			// The item number is written only when it is non-null and not blank, so an empty or
			// whitespace-only value leaves the element out.
			if (StringUtils.isNotBlank(ecorrecao.getNrItemAlterado()))
				infcorrecao.setNroItemAlterado(ecorrecao.getNrItemAlterado());
		}
		evcce.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
		return ccedoc;
	}
	
	private EvCancCTeDocument montarXmlEventoCancelamento(EEventoDFe evento){
		EvCancCTeDocument evcancdoc = EvCancCTeDocument.Factory.newInstance(
				new XmlOptions().setDocumentType(EvCancCTeDocument.type));
		EvCancCTeDocument.EvCancCTe evcanc = evcancdoc.addNewEvCancCTe();
		evcanc.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);
		// The protocol number goes in as its toString text and the justification is copied
		// unchanged.
		evcanc.setNProt(evento.getNProtStatusDFe().toString());
		evcanc.setXJust(evento.getJustificativa());
		return evcancdoc;
	}
	
}
