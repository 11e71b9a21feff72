/*
 * Builds CT-e 3.00 event XML from an EEventoDFe entity with XMLBeans and can return it signed.
 * montarXmlEventoAssinado calls montarXmlEvento, which fills the common infEvento fields. It then
 * asks montarXmlDetalhamentoTipoEvento for the per-type detail, either a correction letter or a
 * cancellation. The typed document is serialized, parsed into a DOM Document and passed to the
 * inherited assinar. getInstance supplies one lazily created shared instance.
 */
package br.com.zenmeren.evento.cte_300;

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
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte3_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte3_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;
import br.inf.portalfiscal.cte3_00.TAmb;
import br.inf.portalfiscal.cte3_00.TCOrgaoIBGE;
import br.inf.portalfiscal.cte3_00.TEvento;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

public class CteXmlEventoFactory300 extends AbstractXmlEventoFactory {

    /**
     * Holds the instance created on the first getInstance call; the public constructor still
     * allows other instances.
     */
    private static CteXmlEventoFactory300 instance;
    
    public CteXmlEventoFactory300() {
        // Registers the CT-e 3.00 version string as the default that getVersaoDefault returns when
        // signing.
        super(VERSAO_ME.CTE_3_00.getVersao());
    }
    
    public static CteXmlEventoFactory300 getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (CteXmlEventoFactory300.class) {
                if (instance == null) {
                    CteXmlEventoFactory300.instance = new CteXmlEventoFactory300();
                }
            }
        }
        return instance;
    }
    
    @Override
    public Document montarXmlEventoAssinado(EEventoDFe evento, String tpAmb, AssinaturaME assinador) {
        try {
            // Always built with the default version; the versao parameter of montarXmlEvento is
            // not exposed here.
            EventoCTeDocument eventoCTeDocument = montarXmlEvento(evento, getVersaoDefault(), tpAmb);

            // Signing works on a W3C DOM, so the XMLBeans document is turned into text and parsed
            // into a separate DOM copy.
            Document docAssinado = DOMUtil.parse(XmlBeanUtil.xmlText(eventoCTeDocument));
            TEvento tEvento = eventoCTeDocument.getEventoCTe();

            // The local names of the event root and of its infEvento child are read from the
            // XMLBeans tree and applied to the DOM copy.
            assinar(assinador, docAssinado, tEvento.getDomNode().getLocalName(),
                    tEvento.getInfEvento().getDomNode().getLocalName());

            return docAssinado;

        } catch (Exception e) {
            // Every failure is rethrown unchecked, including the IllegalArgumentException for an
            // unsupported event type and XmlException from parsing.
            throw new FalhaParseXmlRuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }
    
    @Override
    public EventoCTeDocument montarXmlEvento(EEventoDFe evento, String versao, String tpAmb) throws XmlException {
        EventoCTeDocument enventoDoc = EventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EventoCTeDocument.type));
        TEvento eventoCTe = enventoDoc.addNewEventoCTe(); 
        eventoCTe.setVersao(versao);

        TEvento.InfEvento infEvento = eventoCTe.addNewInfEvento();
        infEvento.setId(getIdEvento(evento));

        // Starts from the entity's organ code, which is replaced below only when both the organ
        // and the event type qualify.
        UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
        TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
        // Example: an organ flagged as national environment plus a national-environment event type
        // sends code 90 instead of the state code.
        if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
            cOrgao = UF.AMBIENTE_NACIONAL_90;
        }

        infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
        infEvento.setTpAmb(TAmb.Enum.forString(tpAmb));
        UCpfCnpj cpfCnpj = evento.getCnpjAutor();
        // The mask is removed so that only digits reach the CNPJ element.
        infEvento.setCNPJ(cpfCnpj.getNoMask()); // somente numeros
        infEvento.setChCTe(evento.getChaveAcessoString());
        infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
        infEvento.setTpEvento(tipoEvento.getTipoId().toString());
        infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

        TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();
        // set() replaces the element's whole content with the type-specific document, so
        // versaoEvento is set afterwards to survive it.
        detEvento.set(montarXmlDetalhamentoTipoEvento(evento));
        detEvento.setVersaoEvento(versao);

        // Returns a new document parsed from the serialized text rather than the built instance;
        // parse problems surface as XmlException.
        return EventoCTeDocument.Factory.parse(XmlBeanUtil.xmlText(enventoDoc), new XmlOptions().setDocumentType(EventoCTeDocument.type));
    }
    
    @Override
    public XmlObject montarXmlDetalhamentoTipoEvento(EEventoDFe evento) {
        // Only correction letter and cancellation are supported; any other type throws.
        switch (evento.getTipoEvento()) {
            case CARTA_CORRECAO:
                return montarXmlEventoCartaCorrecao(evento);
            case CANCELAMENTO:
                return montarXmlEventoCancelamento(evento);
            default:
                throw new IllegalArgumentException("Nao implementado para tipo evento: " + evento.getTipoEvento().toString());
        }
    }
    
    private EvCCeCTeDocument montarXmlEventoCartaCorrecao(EEventoDFe evento) {
        EvCCeCTeDocument ccedoc = EvCCeCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCCeCTeDocument.type));
        EvCCeCTeDocument.EvCCeCTe evcce = ccedoc.addNewEvCCeCTe();
        evcce.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);

        // The cast requires a CT-e event entity; any other EEventoDFe subtype fails with
        // ClassCastException.
        EEventoCTe eventoCTe = (EEventoCTe) evento;
        EEventoCTeCC eventoCC = eventoCTe.getEvCC();
        List<EEventoDFeInfCorrecao> listCorrecao = eventoCC.getInfCorrecaoCCEventos();
        // Adds one InfCorrecao per correction entry, in list order; an empty list produces none.
        for (EEventoDFeInfCorrecao ecorrecao : listCorrecao) {
            EvCCeCTeDocument.EvCCeCTe.InfCorrecao infcorrecao = evcce.addNewInfCorrecao(); 
            infcorrecao.setGrupoAlterado(ecorrecao.getGrupoAlterado());
            infcorrecao.setCampoAlterado(ecorrecao.getCampoAlterado());
            infcorrecao.setValorAlterado(ecorrecao.getValorAlterado());
            // The item number is optional and is written only when it has non-whitespace text.
            if (StringUtils.isNotBlank(ecorrecao.getNrItemAlterado())) {
                infcorrecao.setNroItemAlterado(ecorrecao.getNrItemAlterado());
            }
        }

        // The conditions-of-use text is a fixed enum value, not taken from the entity.
        evcce.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
        return ccedoc;
    }

    private EvCancCTeDocument montarXmlEventoCancelamento(EEventoDFe evento) {
        EvCancCTeDocument evcancdoc = EvCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancCTeDocument.type));
        EvCancCTeDocument.EvCancCTe evcanc = evcancdoc.addNewEvCancCTe();
        evcanc.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);
        
        // The protocol number is converted with toString, so a null protocol throws
        // NullPointerException here.
        evcanc.setNProt(evento.getNProtStatusDFe().toString());
        evcanc.setXJust(evento.getJustificativa());
        return evcancdoc;
    }
}
