/*
 * Builds the XML for MDF-e events in schema version 3.00 from an EEventoDFe, either signed as a
 * DOM Document or unsigned as an XmlBeans document. montarXmlEventoAssinado calls montarXmlEvento.
 * That method fills the common infEvento header, gets the type-specific detail from
 * montarXmlDetalhamentoTipoEvento, splices the detail into detEvento as text, and reparses the
 * result. The detail dispatcher switches on the event type and calls one private builder per
 * supported type. The two payment builders share helper overloads for freight components,
 * installments and bank data, one overload set for each generated schema type. Callers share one
 * lazily created instance obtained through getInstance.
 */
package br.com.zenmeren.evento.mdfe_300;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.evento.AbstractXmlEventoFactory;
import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeAlteracaoPagamentoServico;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeInclusaoDfe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.pagto_opr.CompomentePagamentoFrete;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamentoAPrazo;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.mdfe3_00.EvAlteracaoPagtoServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvCancMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvConfirmaServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvEncMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvIncCondutorMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvIncDFeMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvPagtoOperMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TCOrgaoIBGE;
import br.inf.portalfiscal.mdfe3_00.TCodUfIBGEEX;
import br.inf.portalfiscal.mdfe3_00.TEvento;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

/**
 * Responsavel pela montagem do XML do Evento do MDFe.
 */
public class MdfeXmlEventoFactory300 extends AbstractXmlEventoFactory {

    /**
     * Single shared instance; it stays null until the first getInstance call creates it.
     */
    private static MdfeXmlEventoFactory300 instance;

    /**
     * Private, so instances only come from getInstance; it hands the MDFe 3.00 version string from
     * VERSAO_ME to the base factory.
     */
    private MdfeXmlEventoFactory300() {
        super(VERSAO_ME.MDFE_3_00.getVersao());
    }

    public static MdfeXmlEventoFactory300 getInstance() {

        // The check outside the lock avoids synchronizing once the instance exists. The second
        // check inside the lock stops two threads that both saw null from each creating an
        // instance.
        if (instance == null) {
            synchronized (MdfeXmlEventoFactory300.class) {
                if (instance == null) {
                    instance = new MdfeXmlEventoFactory300();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the event with the factory's default version, converts it to a W3C DOM Document, and
     * signs that Document in place. Any exception from building, parsing or signing, checked or
     * unchecked, is rethrown as FalhaParseXmlRuntimeException with the original as its cause and
     * its message after "Erro inesperado: ".
     */
    @Override
    public Document montarXmlEventoAssinado(EEventoDFe evento, String tpAmb, AssinaturaME assinador) {
        try {
            EventoMDFeDocument eventoMdfeDocument = montarXmlEvento(evento, getVersaoDefault(), tpAmb);

            // The XmlBeans document is serialized to text and parsed again, because assinar works
            // on a DOM Document rather than on the XmlBeans object.
            Document docAssinado = DOMUtil.parse(XmlBeanUtil.xmlText(eventoMdfeDocument));

            // The root and infEvento element names are read from the generated types' DOM nodes
            // rather than written as literals, so the names given to the signer always match the
            // XML that was actually built.
            assinar(assinador, docAssinado, eventoMdfeDocument.getEventoMDFe().getDomNode().getLocalName(), eventoMdfeDocument.getEventoMDFe().getInfEvento().getDomNode().getLocalName());

            return docAssinado;

        } catch (Exception e) {
            throw new FalhaParseXmlRuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a newly parsed document, not the one it builds, because the type-specific detail is
     * first inserted only as text. The same versao value goes on the root element and on
     * detEvento's versaoEvento.
     */
    @Override
    public EventoMDFeDocument montarXmlEvento(EEventoDFe evento, String versao, String tpAmb)
            throws XmlException {

        // The document type option ties the new instance to the EventoMDFe schema type; the final
        // parse uses the same option.
        EventoMDFeDocument enventoDoc = EventoMDFeDocument.Factory.newInstance(
                new XmlOptions().setDocumentType(EventoMDFeDocument.type));
        TEvento enventoNFe = enventoDoc.addNewEventoMDFe();
        enventoNFe.setVersao(versao);

        TEvento.InfEvento infEvento = enventoNFe.addNewInfEvento();
        TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();

        // The Id attribute comes from the inherited getIdEvento, computed from the event itself.
        infEvento.setId(getIdEvento(evento));

        // Orgaos atendidos pelo ambiente nacional usam o codigo 90.
        UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
        // The organ code is first resolved to a UF from its IBGE code string. The replacement code
        // is then written through the same getCodIbgeString path as any other UF.
        if (cOrgao.isAmbienteNacionalNFe()) {
            cOrgao = UF.AMBIENTE_NACIONAL_90;
        }

        infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
        // tpAmb is passed through as given, so it must be one of the TAmb enumeration strings.
        infEvento.setTpAmb(TAmb.Enum.forString(tpAmb));
        UCpfCnpj cpfCnpj = evento.getCnpjAutor();

        // The author's CNPJ is written in its unmasked form, as returned by getNoMask.
        infEvento.setCNPJ(cpfCnpj.getNoMask());
        infEvento.setChMDFe(evento.getChaveAcessoString());

        // The event timestamp is formatted in the event's own timezone, not the JVM default, so
        // the offset in dhEvento matches the timezone the event carries.
        infEvento.setDhEvento(Data.formatarDataComTimeZoneEspecifico(evento.getDhEvento(), evento.getTimezoneDataEvento()));
        // Both the type id and the sequence number are converted with toString, so a null in
        // either one throws NullPointerException here.
        infEvento.setTpEvento(evento.getTipoEvento().getTipoId().toString());
        infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

        detEvento.setVersaoEvento(versao);

        // The cursor starts at detEvento's start. toEndToken moves it to just before detEvento's
        // closing tag, so the inserted content lands as the last child.
        XmlCursor cursor = detEvento.newCursor();

        cursor.toEndToken();
        // The detail XML is inserted as character content, not as elements. At this point
        // detEvento holds the markup only as text, and the markup becomes real child elements only
        // after the CDATA stripping and reparse below.
        cursor.insertChars(XmlBeanUtil.xmlText(montarXmlDetalhamentoTipoEvento(evento), false));

        // Remove os marcadores CDATA do XML gerado antes de reinterpreta-lo
        String s = XmlBeanUtil.xmlText(enventoDoc).replace("<![CDATA[", "").replace("]]>", "");

        // Reparsing the stripped string turns the spliced text into real elements under detEvento.
        // If that text is not well-formed, the XmlException propagates to the caller.
        return EventoMDFeDocument.Factory.parse(s, new XmlOptions().setDocumentType(EventoMDFeDocument.type));
    }

    /**
     * Accepts only EEventoNFe instances, which carry the MDF-e event fields used by the builders
     * below. Any other subtype throws IllegalArgumentException naming the event type. Seven event
     * types are supported, and any other type also throws.
     */
    @Override
    public XmlObject montarXmlDetalhamentoTipoEvento(EEventoDFe evento) {
        if (!(evento instanceof EEventoNFe)) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Evento {0} somente aplicavel a instancia de EEventoNFe", evento.getTipoEvento()));
        }

        EEventoNFe eventoMdfe = (EEventoNFe) evento;

        // Each case returns a standalone detail document. montarXmlEvento serializes it into
        // detEvento, so none of the builders touch the header.
        switch (eventoMdfe.getTipoEvento()) {
        case CANCELAMENTO:
            return montarXmlEventoCancelamento(eventoMdfe);
        case ENCERRAMENTO:
            return montarXmlEventoEncerramento(eventoMdfe);
        case INCLUSAO_CONDUTOR:
            return montarXmlEventoInclusaoCondutor(eventoMdfe);
        case INCLUSAO_DE_DFE:
            return montarXmlEventoInclusaoDfe(eventoMdfe);
        case PAGAMENTO_OPERACAO_TRANSPORTE:
            return montarXmlEventoPagamentoOperacao(eventoMdfe);
        case CONFIRMACAO_SERVICO_TRANSPORTE:
            return montarXmlEventoConfirmacaoServico(eventoMdfe);
        case ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE:
            return montarXmlEventoAlteracaoPagamentoServico(eventoMdfe);
        default:
            // The message uses the type's description rather than its enum name.
            throw new IllegalArgumentException(String.format("tipo de evento %s nao suportado pelo modelo MDFe ", eventoMdfe.getTipoEvento().getDescricao()));
        }
    }

    /**
     * The descEvento text is derived from the event type's description, so that description must
     * equal a value of the schema's enumeration. nProt is the protocol number of the MDF-e status
     * being cancelled, and xJust is the justification.
     */
    private EvCancMDFeDocument montarXmlEventoCancelamento(EEventoNFe eventoMdfe) {
        EvCancMDFeDocument evCancMDFeDocument = EvCancMDFeDocument.Factory.newInstance();
        EvCancMDFeDocument.EvCancMDFe evCancMDFe = evCancMDFeDocument.addNewEvCancMDFe();
        evCancMDFe.setDescEvento(
                EvCancMDFeDocument.EvCancMDFe.DescEvento.Enum.forString(eventoMdfe.getTipoEvento().getDescricao())
        );
        evCancMDFe.setNProt(eventoMdfe.getNProtStatusDFe().toString());
        evCancMDFe.setXJust(eventoMdfe.getJustificativa());
        return evCancMDFeDocument;
    }

    /**
     * The closing date defaults to the current date when the event has none. The date is written
     * with the pattern yyyy-MM-dd, so the time of day is dropped. The municipality code and the
     * IBGE code of the closing UF are also written.
     */
    private EvEncMDFeDocument montarXmlEventoEncerramento(EEventoNFe eventoMdfe) {
        EvEncMDFeDocument evEncMDFeDocument = EvEncMDFeDocument.Factory.newInstance();
        EvEncMDFeDocument.EvEncMDFe evEncMDFe = evEncMDFeDocument.addNewEvEncMDFe();
        evEncMDFe.setDescEvento(EvEncMDFeDocument.EvEncMDFe.DescEvento.Enum.forString(eventoMdfe.getTipoEvento().getDescricao()));
        evEncMDFe.setNProt(eventoMdfe.getNProtStatusDFe().toString());
        Date dataEncerramento;
        if (eventoMdfe.getDtEncerramento() != null) {
            dataEncerramento = eventoMdfe.getDtEncerramento();
        } else {
            dataEncerramento = new Date();
        }
        evEncMDFe.setDtEnc(Data.formatar(dataEncerramento, "yyyy-MM-dd"));
        evEncMDFe.setCMun(eventoMdfe.getCodMunEncerramento().toString());
        evEncMDFe.setCUF(TCodUfIBGEEX.Enum.forString(eventoMdfe.getUfEncerramento().getCodIbgeString()));
        return evEncMDFeDocument;
    }

    /**
     * Unlike the other builders, descEvento is a fixed schema constant rather than derived from
     * the event's description. One condutor element is added, with the driver's name and CPF.
     */
    private EvIncCondutorMDFeDocument montarXmlEventoInclusaoCondutor(EEventoNFe eventoMdfe) {
        EvIncCondutorMDFeDocument evIncCondutorMDFeDocument = EvIncCondutorMDFeDocument.Factory.newInstance();
        EvIncCondutorMDFeDocument.EvIncCondutorMDFe evIncCondutorMDFe = evIncCondutorMDFeDocument.addNewEvIncCondutorMDFe();
        evIncCondutorMDFe.setDescEvento(EvIncCondutorMDFeDocument.EvIncCondutorMDFe.DescEvento.INCLUSAO_CONDUTOR);
        EvIncCondutorMDFeDocument.EvIncCondutorMDFe.Condutor newCondutor = evIncCondutorMDFe.addNewCondutor();
        newCondutor.setXNome(eventoMdfe.getNomeCondutor());
        newCondutor.setCPF(eventoMdfe.getCpfCondutorString());
        return evIncCondutorMDFeDocument;
    }

    /**
     * Writes the loading municipality once. It then adds one infDoc per entry in getInfDocs, each
     * with its unloading municipality and the unmasked NF-e key. An empty list produces no infDoc
     * elements.
     */
    private EvIncDFeMDFeDocument montarXmlEventoInclusaoDfe(EEventoNFe eventoMdfe) {
        EvIncDFeMDFeDocument evInclusaoDfeDocument = EvIncDFeMDFeDocument.Factory.newInstance(
                new XmlOptions().setDocumentType(EvIncDFeMDFeDocument.type)
        );
        EvIncDFeMDFeDocument.EvIncDFeMDFe evInclusaoDfeSefaz = evInclusaoDfeDocument.addNewEvIncDFeMDFe();
        evInclusaoDfeSefaz.setDescEvento(EvIncDFeMDFeDocument.EvIncDFeMDFe.DescEvento.INCLUSAO_DF_E);
        evInclusaoDfeSefaz.setNProt(eventoMdfe.getNProtStatusDFe().toString());

        EEventoMdfeInclusaoDfe evInclusaoDfe = eventoMdfe.getEvInclusaoDfe();
        evInclusaoDfeSefaz.setCMunCarrega(evInclusaoDfe.getCodMunCarregamento().toString());
        evInclusaoDfeSefaz.setXMunCarrega(evInclusaoDfe.getNomeMunCarregamento());

        for (EEventoMdfeInclusaoDfe.InfDoc infDoc : evInclusaoDfe.getInfDocs()) {
            EvIncDFeMDFeDocument.EvIncDFeMDFe.InfDoc infDocSefaz = evInclusaoDfeSefaz.addNewInfDoc();
            infDocSefaz.setCMunDescarga(String.valueOf(infDoc.getCodMunDescarregamento()));
            infDocSefaz.setXMunDescarga(infDoc.getNomeMunDescarregamento());
            infDocSefaz.setChNFe(infDoc.getChNfe().getNoMask());
        }

        return evInclusaoDfeDocument;
    }

    /**
     * descEvento comes from getDescricaoEvento rather than from the event type's description. The
     * trip count and trip number go into one infViagens element. Each InfPagamento then becomes
     * one infPag element, built with the helpers below in a fixed order: components, contract
     * value and payment indicator, advance, installments, bank data.
     */
    private EvPagtoOperMDFeDocument montarXmlEventoPagamentoOperacao(EEventoNFe eventoMdfe) {
        EvPagtoOperMDFeDocument evPagtoOperMDFeDocument = EvPagtoOperMDFeDocument.Factory.newInstance();
        EvPagtoOperMDFeDocument.EvPagtoOperMDFe evPagtoOperMDFe = evPagtoOperMDFeDocument.addNewEvPagtoOperMDFe();
        evPagtoOperMDFe.setDescEvento(
                EvPagtoOperMDFeDocument.EvPagtoOperMDFe.DescEvento.Enum.forString(eventoMdfe.getDescricaoEvento())
        );
        evPagtoOperMDFe.setNProt(eventoMdfe.getNProtStatusDFe().toString());

        EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfViagens infViagens = evPagtoOperMDFe.addNewInfViagens();

        EEventoMdfePagtoOperacao evPagtoOpr = eventoMdfe.getEvPagtoOperacao();
        infViagens.setQtdViagens(evPagtoOpr.getQtdViagens());
        infViagens.setNroViagem(evPagtoOpr.getNroViagem());

        for (InfPagamento infPagamento : evPagtoOpr.getInfPagamento()) {
            EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag infPagXmlObj = evPagtoOperMDFe.addNewInfPag();

            // The payee name is optional and is written only when it is not blank.
            if (StringUtils.isNotBlank(infPagamento.getxNome())) {
                infPagXmlObj.setXNome(infPagamento.getxNome());
            }

            // Only one identifier is written, checked in the order CPF, CNPJ, foreign id. For
            // example, if both CPF and CNPJ are filled, only the CPF appears. If all three are
            // blank, no identifier is written.
            if (StringUtils.isNotBlank(infPagamento.getCpf())) {
                infPagXmlObj.setCPF(infPagamento.getCpf());
            } else if (StringUtils.isNotBlank(infPagamento.getCnpj())) {
                infPagXmlObj.setCNPJ(infPagamento.getCnpj());
            } else if (StringUtils.isNotBlank(infPagamento.getIdEstrangeiro())) {
                infPagXmlObj.setIdEstrangeiro(infPagamento.getIdEstrangeiro());
            }

            preencherComponentePagamentoFrete(infPagamento, infPagXmlObj);
            infPagXmlObj.setVContrato(infPagamento.getvContrato());
            // indPag must be one of the schema's enumeration strings.
            infPagXmlObj.setIndPag(EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag.IndPag.Enum.forString(infPagamento.getIndPag()));
            // The advance value is optional and is written only when it is not blank.
            if (StringUtils.isNotBlank(infPagamento.getvAdiant())) {
                infPagXmlObj.setVAdiant(infPagamento.getvAdiant());
            }
            preencherInformacoesPagamentoAPrazo(infPagamento, infPagXmlObj);
            preencherInformacoesDoBanco(infPagamento, infPagXmlObj);
        }

        return evPagtoOperMDFeDocument;
    }

    /**
     * Always adds an infBanc element. It holds the payment institution CNPJ if that is filled,
     * otherwise the PIX key if filled, otherwise the bank and agency codes. Bank and agency are
     * written without a blank check.
     */
    private void preencherInformacoesDoBanco(InfPagamento infPagamento, EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag infPagXmlObj) {
        EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag.InfBanc infBancXmlObj = infPagXmlObj.addNewInfBanc();
        if (StringUtils.isNotBlank(infPagamento.getCnpjIPEF())) {
            infBancXmlObj.setCNPJIPEF(infPagamento.getCnpjIPEF());
        } else if (StringUtils.isNotBlank(infPagamento.getPix())) {
            infBancXmlObj.setPIX(infPagamento.getPix());
        } else {
            infBancXmlObj.setCodBanco(infPagamento.getCodBanco());
            infBancXmlObj.setCodAgencia(infPagamento.getCodAgencia());
        }
    }

    /**
     * Adds one infPrazo per installment. Installment number and due date are optional, and the
     * installment value is always set. An empty installment list adds nothing.
     */
    private void preencherInformacoesPagamentoAPrazo(InfPagamento infPagamento, EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag infPagXmlObj) {
        for (InfPagamentoAPrazo infPagamentoAPrazo : infPagamento.getInfPagamentoAPrazo()) {
            EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag.InfPrazo infPrazoXmlObj = infPagXmlObj.addNewInfPrazo();
            if (StringUtils.isNotBlank(infPagamentoAPrazo.getnParcela())) {
                infPrazoXmlObj.setNParcela(infPagamentoAPrazo.getnParcela());
            }
            if (StringUtils.isNotBlank(infPagamentoAPrazo.getdVenc())) {
                infPrazoXmlObj.setDVenc(infPagamentoAPrazo.getdVenc());
            }
            infPrazoXmlObj.setVParcela(infPagamentoAPrazo.getvParcela());
        }
    }

    /**
     * Adds one comp per freight component. The component type must match the schema enumeration
     * text, the value is always written, and the description only when it is not blank.
     */
    private void preencherComponentePagamentoFrete(InfPagamento infPagamento, EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag infPagXmlObj) {
        for (CompomentePagamentoFrete comp : infPagamento.getComp()) {
            EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag.Comp compXmlObj = infPagXmlObj.addNewComp();
            compXmlObj.setTpComp(EvPagtoOperMDFeDocument.EvPagtoOperMDFe.InfPag.Comp.TpComp.Enum.forString(comp.getTpComp()));
            compXmlObj.setVComp(comp.getvComp());
            if (StringUtils.isNotBlank(comp.getxComp())) {
                compXmlObj.setXComp(comp.getxComp());
            }
        }
    }

    /**
     * Same per-payment layout as the payment-operation event, but without infViagens. The
     * generated InfPag types of the two schemas are distinct classes, so this method uses the
     * overloads typed for the alteration schema.
     */
    private EvAlteracaoPagtoServMDFeDocument montarXmlEventoAlteracaoPagamentoServico(EEventoNFe eventoMdfe) {
        EvAlteracaoPagtoServMDFeDocument evAlteracaoPagtoServMdfeDocument = EvAlteracaoPagtoServMDFeDocument.Factory.newInstance();
        EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe evAlteracaoPagtoServMdfe = evAlteracaoPagtoServMdfeDocument.addNewEvAlteracaoPagtoServMDFe();
        evAlteracaoPagtoServMdfe.setDescEvento(EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.DescEvento.Enum.forString(eventoMdfe.getDescricaoEvento()));
        evAlteracaoPagtoServMdfe.setNProt(eventoMdfe.getNProtStatusDFe().toString());

        EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico = eventoMdfe.getEvMdfeAlteracaoPagamentoServico();

        for (InfPagamento infPagamento : evMdfeAlteracaoPagamentoServico.getInfPagamento()) {

            EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag infPagXmlObj = evAlteracaoPagtoServMdfe.addNewInfPag();
            if (StringUtils.isNotBlank(infPagamento.getxNome())) {
                infPagXmlObj.setXNome(infPagamento.getxNome());
            }

            // Applies the same CPF, then CNPJ, then foreign id precedence as the payment-operation
            // builder.
            setResponsavelDocumento(infPagamento, infPagXmlObj);

            preencherComponentePagamentoFrete(infPagamento, infPagXmlObj);
            infPagXmlObj.setVContrato(infPagamento.getvContrato());
            infPagXmlObj.setIndPag(EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag.IndPag.Enum.forString(infPagamento.getIndPag()));
            if (StringUtils.isNotBlank(infPagamento.getvAdiant())) {
                infPagXmlObj.setVAdiant(infPagamento.getvAdiant());
            }
            preencherInformacoesPagamentoAPrazo(infPagamento, infPagXmlObj);
            preencherInformacoesDoBanco(infPagamento, infPagXmlObj);
        }

        return evAlteracaoPagtoServMdfeDocument;
    }

    /**
     * At most one identifier is written, the first non-blank of CPF, CNPJ and foreign id.
     */
    private void setResponsavelDocumento(InfPagamento infPagamento, EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag infPagXmlObj) {
        if (StringUtils.isNotBlank(infPagamento.getCpf())) {
            infPagXmlObj.setCPF(infPagamento.getCpf());
        } else if (StringUtils.isNotBlank(infPagamento.getCnpj())) {
            infPagXmlObj.setCNPJ(infPagamento.getCnpj());
        } else if (StringUtils.isNotBlank(infPagamento.getIdEstrangeiro())) {
            infPagXmlObj.setIdEstrangeiro(infPagamento.getIdEstrangeiro());
        }
    }

    /**
     * Counterpart of the component helper above, for the alteration schema's InfPag; the rules are
     * identical.
     */
    private void preencherComponentePagamentoFrete(InfPagamento infPagamento, EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag infPagXmlObj) {
        for (CompomentePagamentoFrete comp : infPagamento.getComp()) {
            EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag.Comp compXmlObj = infPagXmlObj.addNewComp();
            compXmlObj.setTpComp(EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag.Comp.TpComp.Enum.forString(comp.getTpComp()));
            compXmlObj.setVComp(comp.getvComp());
            if (StringUtils.isNotBlank(comp.getxComp())) {
                compXmlObj.setXComp(comp.getxComp());
            }
        }
    }

    /**
     * Counterpart of the installment helper above, for the alteration schema; number and due date
     * stay optional and the value is always written.
     */
    private void preencherInformacoesPagamentoAPrazo(InfPagamento infPagamento, EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag infPagXmlObj) {
        for (InfPagamentoAPrazo infPagamentoAPrazo : infPagamento.getInfPagamentoAPrazo()) {
            EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag.InfPrazo infPrazoXmlObj = infPagXmlObj.addNewInfPrazo();
            if (StringUtils.isNotBlank(infPagamentoAPrazo.getnParcela())) {
                infPrazoXmlObj.setNParcela(infPagamentoAPrazo.getnParcela());
            }
            if (StringUtils.isNotBlank(infPagamentoAPrazo.getdVenc())) {
                infPrazoXmlObj.setDVenc(infPagamentoAPrazo.getdVenc());
            }
            infPrazoXmlObj.setVParcela(infPagamentoAPrazo.getvParcela());
        }
    }

    /**
     * Counterpart of the bank helper above, for the alteration schema, with the same order of
     * payment institution CNPJ, PIX, then bank and agency.
     */
    private void preencherInformacoesDoBanco(InfPagamento infPagamento, EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag infPagXmlObj) {
        EvAlteracaoPagtoServMDFeDocument.EvAlteracaoPagtoServMDFe.InfPag.InfBanc infBancXmlObj = infPagXmlObj.addNewInfBanc();
        if (StringUtils.isNotBlank(infPagamento.getCnpjIPEF())) {
            infBancXmlObj.setCNPJIPEF(infPagamento.getCnpjIPEF());
        } else if (StringUtils.isNotBlank(infPagamento.getPix())) {
            infBancXmlObj.setPIX(infPagamento.getPix());
        } else {
            infBancXmlObj.setCodBanco(infPagamento.getCodBanco());
            infBancXmlObj.setCodAgencia(infPagamento.getCodAgencia());
        }
    }

    /**
     * The confirmation detail carries only descEvento, taken from getDescricaoEvento, and the
     * protocol number; the event has no other fields.
     */
    private EvConfirmaServMDFeDocument montarXmlEventoConfirmacaoServico(EEventoNFe eventoMdfe) {
        EvConfirmaServMDFeDocument evConfirmaServMdfeDocument = EvConfirmaServMDFeDocument.Factory.newInstance();
        EvConfirmaServMDFeDocument.EvConfirmaServMDFe evConfirmaServMdfe = evConfirmaServMdfeDocument.addNewEvConfirmaServMDFe();
        evConfirmaServMdfe.setDescEvento(EvConfirmaServMDFeDocument.EvConfirmaServMDFe.DescEvento.Enum.forString(eventoMdfe.getDescricaoEvento()));
        evConfirmaServMdfe.setNProt(eventoMdfe.getNProtStatusDFe().toString());

        return evConfirmaServMdfeDocument;
    }
}
