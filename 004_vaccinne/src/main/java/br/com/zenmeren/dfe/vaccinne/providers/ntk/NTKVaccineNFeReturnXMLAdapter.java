/*
 * Parses the XML returned for one NF-e request into fixed fields, all filled during construction.
 * The root's status child gives the request status, and the optional vaccineNFe child supplies
 * number, key, message, protocol, the two counts and the occurrence list. Each occurrence element
 * is handed to NTKVaccineOccurrenceXMLAdapter as its own XML text. The vaccine status is derived
 * last from the two counts, so the counts must be read before it and before the occurrences. If
 * parsing fails, every field stays null except the raw xml.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoDeterminadoException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The getters only return what the constructor stored, and there are no setters, so each field
 * reads null when its source was absent or could not be parsed.
 */
public class NTKVaccineNFeReturnXMLAdapter implements NTKVaccineNFeReturn {

    private static final Logger LOG = Logger.getLogger(NTKVaccineNFeReturnXMLAdapter.class);

    private VACCINE_REQUEST_STATUS requestStatus;
    private VACCINE_STATUS vaccineStatus;
    private ChaveAcesso chaveAcesso;
    private Long numeroDFe;
    private String mensagem;
    private Long protocolo;
    /**
     * The explicit null keeps "not sent or not numeric" apart from zero, and translateOcorrencias
     * tests for null before unboxing.
     */
    private Integer quantidadeCriticas = null;
    private Integer quantidadeSugestoes = null;
    /**
     * Stays null when parsing fails or vaccineNFe is absent. It is an immutable empty list when
     * neither count is positive.
     */
    private List<IVaccineOccurrence> ocorrencias;

    private String xml;

    /**
     * Kept as a field so the translate methods share it without parameters. It is only assigned
     * after a successful parse.
     */
    private Element vaccineNFe;

    public NTKVaccineNFeReturnXMLAdapter(String xml) {
        doTranslate(xml);
    }

    private void doTranslate(String xml) {
        this.xml = xml;

        Document doc;
        try {
            doc = Dom4JUtil.parse(xml);
        } catch (DocumentException e) {
            LOG.error("Falha ao parsear o XML de retorno da NTK: ", e);
            // Returning here also skips translateVaccineStatus, so every status is null. The xml
            // field was already set, so getXmlRetorno still returns the input.
            return;
        }

        Element root = doc.getRootElement();
        // Runs before the vaccineNFe check, so the request status is available even when the
        // return carries no vaccineNFe element.
        translateRequestStatus(root);

        vaccineNFe = root.element("vaccineNFe");
        if (vaccineNFe != null) {
            translateNumNFe();
            translateChNFe();
            translateMensagem();
            translateProtocolo();
            // Both counts are read before translateOcorrencias and translateVaccineStatus, which
            // depend on them.
            translateQuantidadeCriticas();
            translateQuantidadeSugestoes();
            translateOcorrencias();
        }

        // Sits outside the if, so it also runs when vaccineNFe is absent, passing two null counts
        // to fromQuantidadeSugestoesECriticas.
        translateVaccineStatus();
    }

    private void translateRequestStatus(Element root) {
        int statusXml;
        try {
            // elementText gives null when there is no status child, and parseInt rejects null with
            // NumberFormatException. Untrimmed text such as " 1" also fails, leaving requestStatus
            // null.
            statusXml = Integer.parseInt(root.elementText("status"));
        } catch (NumberFormatException e) {
            return;
        }

        try {
            // An unrecognised code is only logged at info level, so requestStatus stays null and
            // construction continues.
            requestStatus = VACCINE_REQUEST_STATUS.fromCodigo(statusXml);
        } catch (VaccineRequestStatusNaoReconhecidoException e) {
            LOG.info("Status nao reconhecido: " + statusXml, e);
        }
    }

    private void translateNumNFe() {
        String numNFe;
        try {
            // A missing numNFe attribute yields null, which parseLong rejects with
            // NumberFormatException, leaving numeroDFe null.
            numNFe = vaccineNFe.attributeValue("numNFe");
            numeroDFe = Long.parseLong(numNFe);
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void translateChNFe() {
        // A blank or missing attribute leaves chaveAcesso null. Otherwise a value of length n
        // becomes a key of n minus 3 characters.
        String chNFe = vaccineNFe.attributeValue("chNFe");
        if (StringUtils.isNotBlank(chNFe)) {
            // Descarta os 3 primeiros caracteres
            chaveAcesso = new ChaveAcesso(chNFe.substring(3, chNFe.length()));
        }
    }

    private void translateMensagem() {
        mensagem = vaccineNFe.elementText("mensagem");
    }

    private void translateProtocolo() {
        String protocoloXml;
        try {
            // A missing protocolo child gives null, which parseLong rejects the same way as
            // non-numeric text, leaving protocolo null.
            protocoloXml = vaccineNFe.elementText("protocolo");
            protocolo = Long.parseLong(protocoloXml);
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void translateQuantidadeCriticas() {
        try {
            // For example, "3" gives 3, while an empty element or a missing one throws
            // NumberFormatException and leaves the count null.
            quantidadeCriticas = Integer.parseInt(vaccineNFe
                    .elementText("qtdeCriticas"));
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void translateQuantidadeSugestoes() {
        try {
            quantidadeSugestoes = Integer.parseInt(vaccineNFe
                    .elementText("qtdeSugestoes"));
        } catch (NumberFormatException e) {
            return;
        }
    }

    @SuppressWarnings("boxing")
    private void translateOcorrencias() {
        // && binds tighter than ||, so either positive count is enough. For example, criticas 0
        // and sugestoes 2 builds the list. The number of ocorrencia elements is not checked
        // against the counts.
        if (quantidadeCriticas != null && quantidadeCriticas > 0
                || quantidadeSugestoes != null && quantidadeSugestoes > 0) {
            translateListOcorrencias();
        } else {
            ocorrencias = Collections.emptyList();
        }
    }

    private void translateVaccineStatus() {
        try {
            // The arguments go sugestoes first, then criticas. The log message below lists them in
            // the opposite order.
            this.vaccineStatus = VACCINE_STATUS.fromQuantidadeSugestoesECriticas(quantidadeSugestoes,
                                                                             quantidadeCriticas);
        } catch (VaccineStatusNaoDeterminadoException e) {
            LOG.error(String.format("Nao foi possivel determinar o VACCINE_STATUS a partir dos parametros %s (qtdeCriticas) e %s (qtdeSugestoes).",
                                    quantidadeCriticas, quantidadeSugestoes), e);
        }
    }

    private void translateListOcorrencias() {

        List<Element> ocorrenciasXml = Dom4JUtil.getElementsByName(
                vaccineNFe, "ocorrencia");

        ocorrencias = new ArrayList<IVaccineOccurrence>();
        for (Element ocorrenciaXml : ocorrenciasXml) {

            // Each element is serialised with asXML and parsed again by the occurrence adapter,
            // which gets its own document rooted at that ocorrencia element.
            NTKVaccineOccurrenceXMLAdapter ocorrencia = new NTKVaccineOccurrenceXMLAdapter(
                    ocorrenciaXml.asXML());
            ocorrencias.add(ocorrencia);
        }
    }

    @Override
    public String toString() {
        // TODO toString nao vai imprimir o conteudo de ocorrencias!
        StringBuilder sb = new StringBuilder();
        // Null fields print as "null" through StringBuilder.append(Object). The number and the
        // vaccine status are not printed either.
        sb.append("Status: ").append(getRequestStatus());
        sb.append("| Chave de acesso: ").append(getChaveAcesso());
        sb.append("| Mensagem: ").append(getMensagem());
        sb.append("| Numero Protocolo: ").append(getProtocolo());
        sb.append("| Qtde Criticas: ").append(getQuantidadeCriticas());
        sb.append("| Qtde Sugestoes: ").append(getQuantidadeSugestoes());
        return sb.toString();
    }

    @Override
    public VACCINE_REQUEST_STATUS getRequestStatus() {
        return requestStatus;
    }

    @Override
    public VACCINE_STATUS getVaccineStatus() {
        return vaccineStatus;
    }

    @Override
    public Long getNumeroDFe() {
        return numeroDFe;
    }

    @Override
    public ChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    @Override
    public String getMensagem() {
        return mensagem;
    }

    @Override
    public Long getProtocolo() {
        return protocolo;
    }

    @Override
    public Integer getQuantidadeCriticas() {
        return quantidadeCriticas;
    }

    @Override
    public Integer getQuantidadeSugestoes() {
        return quantidadeSugestoes;
    }

    @Override
    public List<IVaccineOccurrence> getOcorrencias() {
        // May be null, an immutable empty list, or the ArrayList built in
        // translateListOcorrencias.
        return ocorrencias;
    }

    @Override
    public String getXmlRetorno() {
        // Returns the exact string passed to the constructor, even when it could not be parsed.
        return xml;
    }
}
