/*
 * Builds the XML request documents for cancelling NF-e and CT-e, voiding number ranges
 * (inutilizacao) and sending NF-e, MDF-e and CT-e events. Each public method fills an XMLBeans
 * object tree from its arguments and serializes it with XmlBeanUtil.xmlText. It then parses the
 * text into a W3C DOM Document with DOMUtil.parse. When a signer is given, it passes the DOM to
 * assinar together with the local names of the root element and its info element, which the signer
 * receives as tag and subTag. The class keeps no mutable state; the only shared values are the
 * schema version constants and the logger.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte1_04.CancCTeDocument;
import br.inf.portalfiscal.cte1_04.InutCTeDocument;
import br.inf.portalfiscal.cte1_04.TCancCTe;
import br.inf.portalfiscal.cte1_04.TCodUfIBGE;
import br.inf.portalfiscal.cte1_04.TInutCTe;
import br.inf.portalfiscal.cte1_04.TModCT;
import br.inf.portalfiscal.cte3_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte3_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte3_00.EvEPECCTeDocument;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;
import br.inf.portalfiscal.mdfe3_00.EvCancMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvEncMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EvIncCondutorMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.EventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TCodUfIBGEEX;
import br.inf.portalfiscal.nfe2_00.CancNFeDocument;
import br.inf.portalfiscal.nfe2_00.InutNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TCancNFe;
import br.inf.portalfiscal.nfe2_00.TInutNFe;
import br.inf.portalfiscal.nfe2_00.TMod;
import br.inf.portalfiscal.nfe2_00.eventos.DetEvento;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TTpEvento;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Classe fabrica de arquivos XML para realizar a requisicao de Inutilizar,
 * Cancelar e Eventos.
 */
public class NFeXmlFactory2_00 {

    /**
     * Written to only by assinar, which logs a signing failure before rethrowing it.
     */
    private static final Logger LOGGER = Logger.getLogger(NFeXmlFactory2_00.class);

    /**
     * Schema versions written into the versao attribute of the cancellation root: 2.00 for NF-e
     * and 1.04 for CT-e.
     */
    private static final String VERSAO_SCHEMA_CANCELAMENTO = "2.00";
    private static final String VERSAO_SCHEMA_CANCELAMENTO_CTE = "1.04";

    /**
     * Versions for the inutilizacao roots; the NF-e and CT-e builders each pick their own
     * constant.
     */
    private static final String VERSAO_SCHEMA_INUTILIZACAO = "2.00";
    private static final String VERSAO_SCHEMA_INUTILIZACAO_CTE = "1.04";

    /**
     * The NF-e event builder writes this value into four places: the envEvento versao, the evento
     * versao, verEvento and the detEvento versao. MDF-e and CT-e events use their own 3.00
     * constants.
     */
    private static final String VERSAO_SCHEMA_RECEPCAO_EVENTO = "1.00";
    private static final String VERSAO_SCHEMA_RECEPCAO_EVENTO_CTE = "3.00";
    private static final String VERSAO_SCHEMA_RECEPCAO_EVENTO_MDFE = "3.00";

    /**
     * Gera o XML de cancelamento da NF-e ou do CT-e, conforme o modelo da
     * chave de acesso.
     * 
     * @param chaveAcesso
     *            - Chave de acesso do documento.
     * @param nProt
     *            - Protocolo de autorizacao de uso.
     * @param justificativa
     *            - Justificativa do cancelamento.
     * @param amb
     *            - {@link TIPO_AMBIENTE}.
     * @param assinador
     *            - Assinador para o XML gerado.
     * @return XML assinado.
     */
    public static Document montarXmlCancelamento(final String chaveAcesso, final long nProt, final String justificativa, final TIPO_AMBIENTE amb,
            final AssinaturaME assinador) {
        // The document model is read from the access key itself, so the same public entry point
        // serves both NF-e and CT-e keys.
        MODELO_ME modelo = new ChaveAcesso(chaveAcesso).getModelo();

        // Only CTE and NFE are handled. Any other model, such as an MDF-e key, leaves the switch
        // and reaches the IllegalArgumentException below.
        switch (modelo) {

        case CTE:
            return _montarXmlCancelamentoCte(chaveAcesso, nProt, justificativa, amb, assinador);
        case NFE:
            return _montarXmlCancelamentoNFe(chaveAcesso, nProt, justificativa, amb, assinador);

        }
        throw new IllegalArgumentException("Modelo da chave de acesso nao reconhecido: " + chaveAcesso);
    }

    /**
     * Builds a cancNFe with one infCanc whose Id is "ID" followed by the key. The result is signed
     * only when assinador is non-null; with null, the unsigned DOM is returned.
     */
    public static Document _montarXmlCancelamentoNFe(final String chNFe, final long nProt, final String justificativa, final TIPO_AMBIENTE amb,
            final AssinaturaME assinador) {
        CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
        TCancNFe cancNFe = cancDoc.addNewCancNFe();
        cancNFe.setVersao(VERSAO_SCHEMA_CANCELAMENTO);
        TCancNFe.InfCanc canc = cancNFe.addNewInfCanc();
        // The ambiente's string value is looked up in the schema enumeration, so it has to match
        // one of that enumeration's literal values.
        canc.setTpAmb(br.inf.portalfiscal.nfe2_00.TAmb.Enum.forString(amb.getValueString()));
        canc.setId("ID" + chNFe);
        canc.setXServ(TCancNFe.InfCanc.XServ.CANCELAR);
        canc.setChNFe(chNFe);
        // nProt is a long, so it is written without zero padding; a protocol with leading zeros
        // would lose them here.
        canc.setNProt(String.valueOf(nProt));
        canc.setXJust(justificativa);

        /* Gerando o documento XML. */
        Document docGerado = null;
        // Serializing and re-parsing yields a plain DOM that the signer can work on. The checked
        // SAXException is wrapped so that callers see only unchecked failures.
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(cancDoc));
        } catch (final SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        // The element names for the signer are read from the XMLBeans tree rather than from the
        // parsed DOM, so they follow the schema's element names.
        TCancNFe tcanc = cancDoc.getCancNFe();
        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);
            assinar(assinador, docGerado, tcanc.getDomNode().getLocalName(), tcanc.getInfCanc().getDomNode().getLocalName());
        }
        return docGerado;
    }

    /**
     * Same steps as the NF-e variant, but with the CT-e 1.04 types. Here xServ is a plain string
     * rather than an enum constant.
     */
    private static Document _montarXmlCancelamentoCte(final String chCTe, final long nProt, final String justificativa, final TIPO_AMBIENTE amb,
            final AssinaturaME assinador) {
        CancCTeDocument cancDoc = CancCTeDocument.Factory.newInstance();
        TCancCTe cancCte = cancDoc.addNewCancCTe();
        cancCte.setVersao(VERSAO_SCHEMA_CANCELAMENTO_CTE);
        TCancCTe.InfCanc inf = cancCte.addNewInfCanc();
        inf.setTpAmb(br.inf.portalfiscal.cte1_04.TAmb.Enum.forString(amb.getValueString()));
        inf.setId("ID" + chCTe);
        inf.setXServ("CANCELAR");
        inf.setChCTe(chCTe);
        inf.setNProt(String.valueOf(nProt));
        inf.setXJust(justificativa);

        /* Gerando o documento XML. */
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(cancDoc));
        } catch (final SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        TCancCTe tcanc = cancDoc.getCancCTe();
        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);
            assinar(assinador, docGerado, tcanc.getDomNode().getLocalName(), tcanc.getInfCanc().getDomNode().getLocalName());
        }
        return docGerado;

    }

    /**
     * Montar o xml de inutilizacao do CT-e.
     * 
     * @param ambiente
     *            - Producao ou Homologacao
     * @param uf
     *            - C&oacute;digo da UF que est&aacute; solicitando a
     *            inutiliza&ccedil;&atilde;o
     * @param ano
     *            - Ano. Ser&atilde;o usados os dois &uacute;ltimos
     *            d&iacute;gitos do ano.
     * @param cnpj
     *            - CNPJ. Ser&aacute; devolvido s&oacute; os n&uacute;meros,
     *            sem m&aacute;scara.
     * @param modelo
     *            - Modelo de Documento Fiscal, usado no Id.
     * @param serie
     *            - S&eacute;rie do documento
     * @param nIni
     *            - Numero do CT-e inicial a ser inutilizado
     * @param nFim
     *            - Numero do CT-e final a ser inutilizado
     * @param justificativa
     *            - Justificativa
     * @param assinador
     *            - Assinador para assinar o xml
     * @return -XML Assinado
     */

    public static Document montarXmlInutilizacaoCTE(final TIPO_AMBIENTE ambiente, final UF uf, int ano, final UCpfCnpj cnpj, final String modelo,
            final int serie, final long nIni, final long nFim, final String justificativa, final AssinaturaME assinador) {

        // The document type is set on the options so that the new instance is bound to the inutCTe
        // schema type.
        InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutCTeDocument.type));
        TInutCTe inutCTe = inutDoc.addNewInutCTe();
        inutCTe.setVersao(VERSAO_SCHEMA_INUTILIZACAO_CTE);
        TInutCTe.InfInut inut = inutCTe.addNewInfInut();
        inut.setXServ("INUTILIZAR");
        inut.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
        // ano is reduced to its last two digits; 2014 becomes 14.
        ano = extrairUltimosDigitosAno(ano);
        // The year is formatted to two digits and then parsed back into a short. Because of that
        // the zero padding does not survive: 2005 gives "05", which is stored as 5.
        String anoFormatado = Numero.formatar(ano, "00");
        inut.setAno(Short.parseShort(anoFormatado));
        inut.setCNPJ(cnpj.getNoMask());

        // mod is always 57 here. The modelo argument is used only when building the Id below.
        inut.setMod(br.inf.portalfiscal.cte1_04.TModCT.X_57);
        inut.setSerie(Integer.toString(serie));
        inut.setNCTIni(Long.toString(nIni));
        inut.setNCTFin(Long.toString(nFim));
        inut.setTpAmb(br.inf.portalfiscal.cte1_04.TAmb.Enum.forString(ambiente.getValueString()));
        inut.setXJust(justificativa);

        // The Id is "ID" + IBGE UF code + bare CNPJ + modelo + serie padded to 3 digits + nIni and
        // nFim padded to 9 digits each. For UF 35, modelo "57", serie 1 and the range 10 to 20,
        // the tail after the CNPJ is "57001000000010000000020". Unlike the NF-e Id, this Id
        // contains no year.
        StringBuffer sb = new StringBuffer(50);
        sb.append("ID").append(uf.getCodIbge()).append(cnpj.getNoMask()).append(modelo).append(Numero.formatar(serie, "000"))
                .append(Numero.formatar(nIni, "000000000")).append(Numero.formatar(nFim, "000000000"));
        inut.setId(sb.toString());

        /* Gerando o documento XML. */
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
        } catch (final SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        // Signing is skipped when assinador is null. In that case the returned DOM carries no
        // signature.
        if (assinador != null) {
            assinador.setDocument(docGerado);
            assinar(assinador, docGerado, inutDoc.getInutCTe().getDomNode().getLocalName(), inutDoc.getInutCTe().getInfInut().getDomNode().getLocalName());
        }

        return docGerado;
    }

    /**
     * For values above 99 this strips the hundreds, which is the same as ano % 100. For 2014: 2014
     * / 100 = 20, 20 * 100 = 2000, 2014 - 2000 = 14. Values of 99 or less, negatives included, are
     * returned unchanged.
     */
    protected static int extrairUltimosDigitosAno(int ano) {
        if (ano > 99) {
            ano -= (ano / 100) * 100;
        }
        return ano;
    }

    /**
     * Gera o XML de inutilizacao da NFe.
     * 
     * @param ambiente
     *            - ProducaoUtil ou Homologacao.
     * @param uf
     *            - UF que solicitou a inutilizacao.
     * @param ano
     *            - Ano. Ser&atilde;o usados os dois &uacute;ltimos
     *            d&iacute;gitos do ano.
     * @param cnpj
     *            - CNPJ do declarante. Ser&aacute; devolvido s&oacute; os
     *            n&uacute;meros, sem m&aacute;scara.
     * @param modelo
     *            - Modelo de Documento Fiscal. NF-e = 55
     * @param serie
     *            - Serie de inutilizacao.
     * @param nIni
     *            - Numero inicial.
     * @param nFim
     *            - Numero final.
     * @param justificativa
     *            - Justificativa do pedido de inutilizacao.
     * @param assinador
     *            - Assinador para o XML gerado.
     * @return XML assinado.
     */
    public static Document montarXmlInutilizacao(final TIPO_AMBIENTE ambiente, final UF uf, int ano, final UCpfCnpj cnpj, final String modelo,
            final int serie, final long nIni, final long nFim, final String justificativa, final AssinaturaME assinador) {
        // Builds an inutNFe request with the same steps as the CT-e version, using the NF-e 2.00
        // types.
        InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutNFeDocument.type));
        TInutNFe inutNFe = inutDoc.addNewInutNFe();
        inutNFe.setVersao(VERSAO_SCHEMA_INUTILIZACAO);

        final TInutNFe.InfInut inut = inutNFe.addNewInfInut();
        inut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
        inut.setCUF(br.inf.portalfiscal.nfe2_00.TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
        // Unlike the CT-e variant, the two-digit year is kept as a string, so "05" stays "05" in
        // both ano and the Id.
        final int ultimosDigitosAno = extrairUltimosDigitosAno(ano);
        final String anoFormatado = Numero.formatar(ultimosDigitosAno, "00");
        inut.setAno(anoFormatado);
        inut.setCNPJ(cnpj.getNoMask());
        // mod is always 55. As in the CT-e method, modelo only feeds the Id.
        inut.setMod(TMod.X_55);
        inut.setSerie(Integer.toString(serie));
        inut.setNNFIni(Long.toString(nIni));
        inut.setNNFFin(Long.toString(nFim));
        inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
        inut.setXJust(justificativa);

        // The Id includes the year after the UF code: "ID" + cUF + ano(2) + CNPJ(14) + modelo +
        // serie(3) + nIni(9) + nFim(9). With UF 35, year "14", modelo "55", serie 1 and the range
        // 1 to 10, that is 2+2+2+14+2+3+9+9 = 43 characters.
        StringBuffer sb = new StringBuffer(50);
        sb.append("ID").append(uf.getCodIbge()).append(anoFormatado).append(cnpj.getNoMask()).append(modelo).append(Numero.formatar(serie, "000"))
                .append(Numero.formatar(nIni, "000000000")).append(Numero.formatar(nFim, "000000000"));
        inut.setId(sb.toString());

        /* Gerando o documento XML. */
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
        } catch (final SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);
            assinar(assinador, docGerado, inutDoc.getInutNFe().getDomNode().getLocalName(), inutDoc.getInutNFe().getInfInut().getDomNode().getLocalName());
        }

        return docGerado;
    }

    /**
     * Gera o XML de eventos da NFe.
     * 
     * @param evento
     *            - NfeEvento.
     * @param amb
     *            - ProducaoUtil ou Homologacao.
     * @param assinador
     *            - Assinador para o XML gerado.
     * @return XML assinado.
     */
    public static Document montarXmlEventoNFe(final EEventoDFe evento, final TIPO_AMBIENTE amb, final AssinaturaME assinador) {
        // Builds an envEvento batch containing one evento. The batch, the evento and its detEvento
        // all carry version 1.00.
        TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();

        final EnvEventoDocument enventoDoc = EnvEventoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnvEventoDocument.type));

        final TEnvEvento enventoNFe = enventoDoc.addNewEnvEvento();
        enventoNFe.setVersao(VERSAO_SCHEMA_RECEPCAO_EVENTO);
        // idLote and the other wrapper getters used below have toString called on them, so they
        // must be non-null or a NullPointerException is thrown.
        enventoNFe.setIdLote(evento.getIdLote().toString());

        final TEvento tEvento = enventoNFe.addNewEvento();
        tEvento.setVersao(VERSAO_SCHEMA_RECEPCAO_EVENTO);
        final TEvento.InfEvento infEvento = tEvento.addNewInfEvento();

        // The event Id is "ID" + event type id + access key + sequence number padded to two
        // digits. For type id 110110 and sequence 3 it ends in "11011003" appended after the key.
        final StringBuilder idEvento = new StringBuilder("ID").append(tipoEvento.getTipoId().toString()).append(evento.getChaveAcessoString())
                .append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
        infEvento.setId(idEvento.toString());

        // The issuing organ starts as the event's UF. It is replaced by the national environment
        // code 90 only when both the UF and the event type are flagged for the national
        // environment.
        UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());

        // This replacement happens before the Mato Grosso check below. An event redirected to code
        // 90 therefore never gets the accent-free texts.
        if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
            cOrgao = UF.AMBIENTE_NACIONAL_90;
        }
        infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

        infEvento.setTpAmb(br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum.forString(amb.getValueString()));

        final UCpfCnpj cpfCnpj = evento.getCnpjAutor();
        // The author goes into CNPJ when the value is a complete CNPJ; otherwise the same digits
        // are written as CPF.
        if (cpfCnpj.isCnpjCompleto()) {
            infEvento.setCNPJ(cpfCnpj.getNoMask());
        } else {
            infEvento.setCPF(cpfCnpj.getNoMask());
        }
        infEvento.setChNFe(evento.getChaveAcessoString());
        // The NF-e event uses the entity's preformatted date string. The MDF-e and CT-e builders
        // instead format getDhEvento() with Data.formatarDataWithTimezone.
        infEvento.setDhEvento(evento.getDhEventoString());

        // tpEvento is looked up in the schema enumeration by the type id's string form, so the id
        // has to be one of the schema's event codes.
        infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getTipoId().toString()));

        infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());
        infEvento.setVerEvento(VERSAO_SCHEMA_RECEPCAO_EVENTO);

        DetEvento detEvento = infEvento.addNewDetEvento();

        detEvento.setVersao(DetEvento.Versao.Enum.forString(VERSAO_SCHEMA_RECEPCAO_EVENTO));

        // A description set on the entity overrides the default description of the event type.
        if (evento.getDescricaoEvento() == null) {
            detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricao()));
        } else {
            detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(evento.getDescricaoEvento()));
        }

        // Each event type adds its own fields to detEvento. Types not listed keep only the versao
        // and descEvento set above.
        switch (tipoEvento) {
        // For a correction letter, the entity's justificativa becomes xCorrecao. The
        // condition-of-use text comes from the entity if it has one, otherwise from the event
        // type.
        case CARTA_CORRECAO:
            detEvento.setXCorrecao(evento.getJustificativa());
            if (evento.getCondicaoUso() == null) {
                detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUso()));
            } else {
                detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(evento.getCondicaoUso()));
            }
            /* tratando para o MT: textos sem acentuacao */
            if (cOrgao == UF.MATO_GROSSO) {
                // For Mato Grosso all three texts are rewritten. Descricao and condicao de uso
                // come from the type's accent-free values, replacing any override from the entity,
                // and the correction text has its special characters substituted.
                detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(tipoEvento.getDescricaoSemAcentuacao()));
                detEvento.setXCondUso(DetEvento.XCondUso.Enum.forString(tipoEvento.getCondicaoDeUsoSemAcentuacao()));
                detEvento.setXCorrecao(Texto.substituirCaracteresEspeciais(evento.getJustificativa()));
            }
            break;

        case CANCELAMENTO:
            // A cancellation needs the authorization protocol; getNProtStatusDFe() must be
            // non-null because toString is called on it.
            detEvento.setNProt(evento.getNProtStatusDFe().toString());
            detEvento.setXJust(evento.getJustificativa());
            break;

        // Both of these types carry only the justification text.
        case DESCONHECIMENTO_OPERACAO:
        case OPERACAO_NAO_REALIZADA:
            detEvento.setXJust(evento.getJustificativa());
            break;

        default:
            break;
        }

        /* Gerando o documento XML. */
        Document docGerado = null;
        // Here every Exception is wrapped, not just SAXException as in the cancellation builders.
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(enventoDoc));
        } catch (final Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);

            // Only one evento is ever added to the batch, so index 0 is that evento. The signer
            // gets evento and infEvento as its names; the outer envEvento wrapper is not passed.
            assinar(assinador, docGerado, enventoDoc.getEnvEvento().getEventoArray()[0].getDomNode().getLocalName(), enventoDoc.getEnvEvento().getEventoArray()[0]
                    .getInfEvento().getDomNode().getLocalName());
        }

        return docGerado;
    }

    /**
     * Assinando o arquivo.
     * 
     * @param ass
     *            - Assinador.
     * @param doc
     *            - XML a ser assinado.
     * @param tag
     *            - elemento raiz.
     * @param subTag
     *            - subelemento.
     */

    protected static void assinar(final AssinaturaME ass, final Document doc, final String tag, final String subTag) {
        // Any failure from the signer, checked or not, is logged and rethrown as a
        // RuntimeException. The public builders therefore never declare checked exceptions. Each
        // caller also calls setDocument before this, with the same document.
        try {
            ass.setDocument(doc);
            ass.assinar(tag, subTag);
        } catch (final Exception e) {
            LOGGER.error("Erro inesperado: " + e.getMessage(), e);
            throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
        }
    }

    /**
     * Gera o XML de eventos da MDFe.
     * 
     * @param evento
     *            - MDFeEvento.
     * @param amb
     *            - ProducaoUtil ou Homologacao.
     * @param assinador
     *            - Assinador para o XML gerado.
     * @return XML assinado.
     */
    public static Document montarXmlEventoMDFe(final EEventoDFe evento, final TIPO_AMBIENTE amb, final AssinaturaME assinador) {
        // Builds a single eventoMDFe root with no batch wrapper around it, using version 3.00
        // throughout.
        TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();

        final EventoMDFeDocument eventoDoc = EventoMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EventoMDFeDocument.type));

        final br.inf.portalfiscal.mdfe3_00.TEvento tEvento = eventoDoc.addNewEventoMDFe();
        tEvento.setVersao(VERSAO_SCHEMA_RECEPCAO_EVENTO_MDFE);

        final br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento infEvento = tEvento.addNewInfEvento();

        final StringBuilder idEvento = new StringBuilder("ID").append(tipoEvento.getTipoId().toString()).append(evento.getChaveAcessoString())
                .append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
        infEvento.setId(idEvento.toString());

        UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());

        // The national-environment substitution uses the same NF-e flag on the UF as the NF-e
        // builder does.
        if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
            cOrgao = UF.AMBIENTE_NACIONAL_90;
        }

        infEvento.setCOrgao(br.inf.portalfiscal.mdfe3_00.TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

        infEvento.setTpAmb(br.inf.portalfiscal.mdfe3_00.TAmb.Enum.forString(amb.getValueString()));

        final UCpfCnpj cpfCnpj = evento.getCnpjAutor();

        // The author is always written as CNPJ; there is no CPF branch, unlike the NF-e builder.
        infEvento.setCNPJ(cpfCnpj.getNoMask());

        infEvento.setChMDFe(evento.getChaveAcessoString());

        infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));

        infEvento.setTpEvento(tipoEvento.getTipoId().toString());

        infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

        br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();

        // The cast happens before the switch for every event type. Passing an EEventoDFe that is
        // not an EEventoNFe throws ClassCastException, even for types that fall to default.
        final EEventoNFe eventoMDFe = (EEventoNFe) evento;

        switch (tipoEvento) {

        case CANCELAMENTO:
            montarEventoCancelamentoMDFe(detEvento, eventoMDFe);
            break;
        case ENCERRAMENTO:
            montarEventoEncerramentoMDFe(detEvento, eventoMDFe);
            break;
        case INCLUSAO_CONDUTOR:
            montarEventoInclusaoCondutorMDFe(detEvento, eventoMDFe);
            break;
        // For any other type the switch does nothing. detEvento then gets versaoEvento but no
        // event content.
        default:

        }

        // versaoEvento is written after the switch, once the helper's set call has copied its
        // content into detEvento, so the attribute is applied on top of that content.
        detEvento.setVersaoEvento(VERSAO_SCHEMA_RECEPCAO_EVENTO_MDFE);

        /* Gerando o documento XML. */
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(eventoDoc));
        } catch (final Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);

            assinar(assinador, docGerado, eventoDoc.getEventoMDFe().getDomNode().getLocalName(), eventoDoc.getEventoMDFe().getInfEvento().getDomNode()
                    .getLocalName());
        }

        return docGerado;
    }

    /**
     * Each MDF-e helper builds a standalone event document and copies it into detEvento with set.
     * For cancellation the content is the fixed description, the authorization protocol and the
     * justification.
     */
    private static void montarEventoCancelamentoMDFe(final br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento.DetEvento detEvento,
            final EEventoNFe eventoMDFe) {

        final EvCancMDFeDocument evCancDocument = EvCancMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancMDFeDocument.type));
        final EvCancMDFeDocument.EvCancMDFe evcanc = evCancDocument.addNewEvCancMDFe();
        evcanc.setDescEvento(EvCancMDFeDocument.EvCancMDFe.DescEvento.CANCELAMENTO);
        evcanc.setNProt(eventoMDFe.getNProtStatusDFe().toString());
        evcanc.setXJust(eventoMDFe.getJustificativa());

        detEvento.set(evCancDocument);

    }

    private static void montarEventoEncerramentoMDFe(final br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento.DetEvento detEvento,
            final EEventoNFe eventoMDFe) {
        // The encerramento content holds the protocol, the closing date, the UF and the
        // municipality code. The UF and municipality values must be non-null because getters are
        // called on them.
        final EvEncMDFeDocument evEncDocument = EvEncMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvEncMDFeDocument.type));
        final EvEncMDFeDocument.EvEncMDFe evEnc = evEncDocument.addNewEvEncMDFe();
        evEnc.setDescEvento(EvEncMDFeDocument.EvEncMDFe.DescEvento.ENCERRAMENTO);
        evEnc.setNProt(eventoMDFe.getNProtStatusDFe().toString());
        // The closing date is formatted with the pattern yyyy-MM-dd, so no time or timezone is
        // included.
        evEnc.setDtEnc(Data.formatar(eventoMDFe.getDtEncerramento(), "yyyy-MM-dd"));
        // The UF code is looked up in the TCodUfIBGEEX enumeration, so it must be one of that
        // schema's codes.
        evEnc.setCUF(TCodUfIBGEEX.Enum.forString(eventoMDFe.getUfEncerramento().getCodIbgeString()));
        evEnc.setCMun(eventoMDFe.getCodMunEncerramento().toString());

        detEvento.set(evEncDocument);

    }

    private static void montarEventoInclusaoCondutorMDFe(final br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento.DetEvento detEvento,
            final EEventoNFe eventoMDFe) {
        final EvIncCondutorMDFeDocument evIncCondutorDocument = EvIncCondutorMDFeDocument.Factory.newInstance(new XmlOptions()
                .setDocumentType(EvIncCondutorMDFeDocument.type));
        final EvIncCondutorMDFeDocument.EvIncCondutorMDFe evIncCondutor = evIncCondutorDocument.addNewEvIncCondutorMDFe();
        evIncCondutor.setDescEvento(EvIncCondutorMDFeDocument.EvIncCondutorMDFe.DescEvento.INCLUSAO_CONDUTOR);
        // Exactly one condutor element is created. The two following getCondutor calls both fill
        // that same element with name and CPF.
        evIncCondutor.addNewCondutor();
        evIncCondutor.getCondutor().setXNome(eventoMDFe.getNomeCondutor());
        evIncCondutor.getCondutor().setCPF(eventoMDFe.getCpfCondutorString());

        detEvento.set(evIncCondutorDocument);
    }

    /**
     * Gera o XML de eventos da CTe.
     * 
     * @param evento
     *            - CTeEvento.
     * @param amb
     *            - ProducaoUtil ou Homologacao.
     * @param assinador
     *            - Assinador para o XML gerado.
     * @return XML assinado.
     */
    public static Document montarXmlEventoCTe(final EEventoDFe evento, final TIPO_AMBIENTE amb, final AssinaturaME assinador) {
        // Builds a single eventoCTe root with version 3.00. The Id, the organ code and the header
        // fields are filled the same way as in the MDF-e builder, with chCTe as the key field.
        TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();

        final EventoCTeDocument enventoDoc = EventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EventoCTeDocument.type));

        final br.inf.portalfiscal.cte3_00.TEvento eventoCTe = enventoDoc.addNewEventoCTe();
        eventoCTe.setVersao(VERSAO_SCHEMA_RECEPCAO_EVENTO_CTE);

        final br.inf.portalfiscal.cte3_00.TEvento.InfEvento infEvento = eventoCTe.addNewInfEvento();

        final StringBuilder idEvento = new StringBuilder("ID").append(tipoEvento.getTipoId().toString()).append(evento.getChaveAcessoString())
                .append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
        infEvento.setId(idEvento.toString());

        UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());

        if (cOrgao.isAmbienteNacionalNFe() && tipoEvento.isTipoEventoAmbienteNacional()) {
            cOrgao = UF.AMBIENTE_NACIONAL_90;
        }

        infEvento.setCOrgao(br.inf.portalfiscal.cte3_00.TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));

        infEvento.setTpAmb(br.inf.portalfiscal.cte3_00.TAmb.Enum.forString(amb.getValueString()));

        final UCpfCnpj cpfCnpj = evento.getCnpjAutor();

        // The author is always written as CNPJ, with no CPF alternative.
        infEvento.setCNPJ(cpfCnpj.getNoMask());

        infEvento.setChCTe(evento.getChaveAcessoString());

        infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));

        infEvento.setTpEvento(tipoEvento.getTipoId().toString());

        infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

        br.inf.portalfiscal.cte3_00.TEvento.InfEvento.DetEvento detEvento = infEvento.addNewDetEvento();

        // Correction letters and cancellations are built and copied into detEvento. EPEC and every
        // other type throw, so for those no document is returned. This differs from the MDF-e and
        // NF-e builders, which continue for unknown types.
        switch (tipoEvento) {
        case CARTA_CORRECAO:

            final EvCCeCTeDocument ccedoc = EvCCeCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCCeCTeDocument.type));

            final EvCCeCTeDocument.EvCCeCTe evcce = ccedoc.addNewEvCCeCTe();
            evcce.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
            // The cast to EEventoCTe happens only in this case. A correction event of another
            // entity class throws ClassCastException.
            final EEventoCTeCC eventoCC = ((EEventoCTe) evento).getEvCC();
            final List<EEventoDFeInfCorrecao> listCorrecao = eventoCC.getInfCorrecaoCCEventos();

            // Each correction entry becomes one infCorrecao, in list order. An empty list produces
            // an evCCeCTe with no infCorrecao elements.
            for (final EEventoDFeInfCorrecao ecorrecao : listCorrecao) {
                final EvCCeCTeDocument.EvCCeCTe.InfCorrecao infcorrecao = evcce.addNewInfCorrecao();

                infcorrecao.setGrupoAlterado(ecorrecao.getGrupoAlterado());
                infcorrecao.setCampoAlterado(ecorrecao.getCampoAlterado());
                infcorrecao.setValorAlterado(ecorrecao.getValorAlterado());
                // nroItemAlterado is optional and is written only when the item number is
                // non-blank. Blank or null values leave the element out.
                if (StringUtils.isNotBlank(ecorrecao.getNrItemAlterado())) {
                    infcorrecao.setNroItemAlterado(ecorrecao.getNrItemAlterado());
                }
            }

            // xCondUso is the single fixed enumeration constant from the schema; the entity's own
            // condition-of-use text is not used for CT-e.
            evcce.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
            detEvento.set(ccedoc);
            break;
        case CANCELAMENTO:
            final EvCancCTeDocument evcancdoc = EvCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancCTeDocument.type));
            final EvCancCTeDocument.EvCancCTe evcanc = evcancdoc.addNewEvCancCTe();
            evcanc.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);
            evcanc.setNProt(evento.getNProtStatusDFe().toString());
            evcanc.setXJust(evento.getJustificativa());

            detEvento.set(evcancdoc);
            break;
        // The EPEC document is created and set, but NotImplementedException is thrown right after,
        // so no EPEC event is ever returned from here.
        case EPEC_CTE:
            final EvEPECCTeDocument evepecdoc = EvEPECCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvEPECCTeDocument.type));
            evepecdoc.addNewEvEPECCTe();
            detEvento.set(evepecdoc);
            throw new NotImplementedException("Geracao de evento CT-e EPEC nao implementada para uso por esse meio");
        default:
            // Any type other than correction, cancellation or EPEC is rejected with its name in
            // the message.
            throw new IllegalArgumentException("Nao implementado para tipo evento: " + tipoEvento.toString());

        }

        // versaoEvento is applied after set has copied the event content into detEvento, following
        // the same order as in the MDF-e builder.
        detEvento.setVersaoEvento(VERSAO_SCHEMA_RECEPCAO_EVENTO_CTE);

        /* Gerando o documento XML. */
        Document docGerado = null;
        try {
            docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(enventoDoc));
        } catch (final Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        /* Assinando o XML. */
        if (assinador != null) {
            assinador.setDocument(docGerado);

            // The signer receives the eventoCTe root and its infEvento names. With a null
            // assinador the DOM is returned unsigned.
            assinar(assinador, docGerado, enventoDoc.getEventoCTe().getDomNode().getLocalName(), enventoDoc.getEventoCTe().getInfEvento().getDomNode()
                    .getLocalName());
        }

        return docGerado;
    }

}
