/*
 * Holds the tax check result for one note item, read from JSON through Gson's @SerializedName
 * keys. Most checks come as a group: a status text, the client's value, the value TaxVision
 * suggests and, for rates, MVA and base reduction, a legal basis. gerarListaDeSugestoes turns
 * these into readable messages. It always starts with the client's CFOP and then adds one message
 * for each group whose status contains "inconsistente" in any case. EX has no status key, so its
 * two values are compared directly. The five-argument gerarTextoIdentificacaoInconsistente builds
 * each message, and the four-argument form passes a null legal basis. Fields must be filled, by
 * Gson or by the setters, before the list is generated.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe que representa o elemento Validação
 * de um AuditXML de um item.
 * Nesta classe a TaxVision diz o que é de fato
 * o status dos tributos em um item do XML, caso
 * uma divergência seja encontrada, a aplicação
 * busca representar os possíveis problemas, bem como
 * uma sugestão de uso.
 */
public class Validacao {

    /**
     * The match is a case-insensitive substring test, so "Inconsistente", "INCONSISTENTE" or any
     * longer status containing the word all trigger a message. The lowercase literal is also the
     * status word printed for EX.
     */
    private static final String INCONSISTENTE = "inconsistente";

    /**
     * The NCM group has status, client and suggested values but no legal basis field, so its
     * message never ends with "Base legal".
     */
    @SerializedName("Status_NCM")
    private String statusNcm;

    @SerializedName("NCM_Cliente")
    private String ncmCliente;

    @SerializedName("NCM_Tax")
    private String ncmTax;

    /**
     * The CFOP has only the client value and no status, and it is printed without any condition as
     * the first suggestion.
     */
    @SerializedName("CFOP_Cliente")
    private String cfopCliente;

    /**
     * Pairs with exTax, which is declared further down. With no status key, a plain comparison of
     * these two values decides whether EX is reported.
     */
    @SerializedName("EX_Cliente")
    private String exCliente;

    /**
     * COFINS rate group of four fields: status, client value, suggested value and legal basis. All
     * four go to the five-argument message builder.
     */
    @SerializedName("Status_AliqCOFINS")
    private String statusAliqCofins;

    @SerializedName("AliqCOFINS_Cliente")
    private String aliqConfinsCliente;

    @SerializedName("AliqCOFINS_Tax")
    private String aliqConfinsTax;

    @SerializedName("BaseLegal_AliqCOFINS")
    private String baseLegalAliqCofins;

    /**
     * ICMS rate group, with the same four-field shape and the same handling as COFINS.
     */
    @SerializedName("Status_AliqICMS")
    private String statusAliqIcms;

    @SerializedName("AliqICMS_Cliente")
    private String aliqIcmsCliente;

    @SerializedName("AliqICMS_Tax")
    private String aliqIcmsTax;

    @SerializedName("BaseLegal_AliqICMS")
    private String baseLegalAliqIcms;

    /**
     * IPI rate group, built and reported like the other rate groups.
     */
    @SerializedName("Status_AliqIPI")
    private String statusAliqIpi;

    @SerializedName("AliqIPI_Cliente")
    private String aliqIpiCliente;

    @SerializedName("AliqIPI_Tax")
    private String aliqIpiTax;

    @SerializedName("BaseLegal_AliqIPI")
    private String baseLegalAliqIpi;

    /**
     * PIS rate group, built and reported like the other rate groups.
     */
    @SerializedName("Status_AliqPIS")
    private String statusAliqPis;

    @SerializedName("AliqPIS_Cliente")
    private String aliqPisCliente;

    @SerializedName("AliqPIS_Tax")
    private String aliqPisTax;

    @SerializedName("BaseLegal_AliqPIS")
    private String baseLegalAliqPis;

    /**
     * MVA of ICMS, with the same four-field shape, so its message can carry a legal basis.
     */
    @SerializedName("Status_MvaICMS")
    private String statusMvaIcms;

    @SerializedName("MvaICMS_Cliente")
    private String mvaIcmsCliente;

    @SerializedName("MvaICMS_Tax")
    private String mvaIcmsTax;

    @SerializedName("BaseLegal_MvaICMS")
    private String baseLegalMvaIcms;

    /**
     * ICMS base reduction group. It is the last group that has a legal basis field.
     */
    @SerializedName("Status_RedBCICMS")
    private String statusRedBCIcms;

    @SerializedName("RedBCICMS_Cliente")
    private String redBcIcmsCliente;

    @SerializedName("RedBCICMS_Tax")
    private String redBcIcmsTax;

    @SerializedName("BaseLegal_RedBCICMS")
    private String baseLegalRedBcIcms;

    /**
     * The CST groups (COFINS, ICMS, IPI, PIS) have no legal basis, so they use the four-argument
     * overload.
     */
    @SerializedName("Status_CstCOFINS")
    private String statusCstCofins;

    @SerializedName("CstCOFINS_Cliente")
    private String cstCofinsCliente;

    @SerializedName("CstCOFINS_Tax")
    private String cstCofinsTax;

    @SerializedName("Status_CstICMS")
    private String statusCstIcms;

    @SerializedName("CstICMS_Cliente")
    private String cstIcmsCliente;

    @SerializedName("CstICMS_Tax")
    private String cstIcmsTax;

    @SerializedName("Status_CstIPI")
    private String statusCstIpi;

    @SerializedName("CstIPI_Cliente")
    private String cstIpiCliente;

    @SerializedName("CstIPI_Tax")
    private String cstIpiTax;

    @SerializedName("Status_CstPIS")
    private String statusCstPis;

    @SerializedName("CstPIS_Cliente")
    private String cstPisCliente;

    @SerializedName("CstPIS_Tax")
    private String cstPisTax;

    /**
     * Suggested EX value. It only needs to be non-empty for the comparison, so a whitespace-only
     * value still counts as present.
     */
    @SerializedName("EX_Tax")
    private String exTax;

    /**
     * Gera uma lista de sugestões para o usuário com base em
     * todas as informações disponíveis dentro de um Item da nota.
     */
    public List<String> gerarListaDeSugestoes() {
        // A new mutable list on every call, never empty, because the CFOP line is always added
        // before any check.
        List<String> sugestoes = new ArrayList<>();
        // String.format prints a null CFOP as "null" rather than skipping the line.
        sugestoes.add(String.format("CFOP informado pelo cliente: %s", getCfopCliente()));

        //Identificação de preenchimento correto ou inconsistente

        //COFINS
        if (StringUtils.isNotBlank(getStatusAliqCofins()) && StringUtils.containsIgnoreCase(getStatusAliqCofins(), INCONSISTENTE)) {
            // A null or blank status adds nothing. Example: status "Inconsistente", client "1.65",
            // suggested "7.6", basis "Art. 1" gives "Identificado que Aliquota do COFINS está
            // Inconsistente. Foi informado o valor '1.65' e a TaxVision sugere que o valor deva
            // ser '7.6'. Base legal: Art. 1".
            sugestoes.add(gerarTextoIdentificacaoInconsistente("Aliquota do COFINS", getStatusAliqCofins(), getAliqConfinsCliente(), getAliqConfinsTax(), getBaseLegalAliqCofins()));
        }

        //ICMS
        if (StringUtils.isNotBlank(getStatusAliqIcms()) && StringUtils.containsIgnoreCase(getStatusAliqIcms(), INCONSISTENTE)) {
            // The checks run in a fixed order, and it sets the order of messages: rates, MVA, base
            // reduction, CSTs, NCM, then EX.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("Aliquota do ICMS", getStatusAliqIcms(), getAliqIcmsCliente(), getAliqIcmsTax(), getBaseLegalAliqIcms()));
        }

        //IPI
        if (StringUtils.isNotBlank(getStatusAliqIpi()) && StringUtils.containsIgnoreCase(getStatusAliqIpi(), INCONSISTENTE)) {
            sugestoes.add(gerarTextoIdentificacaoInconsistente("Aliquota do IPI", getStatusAliqIpi(), getAliqIpiCliente(), getAliqIpiTax(), getBaseLegalAliqIpi()));
        }

        //PIS
        if (StringUtils.isNotBlank(getStatusAliqPis()) && StringUtils.containsIgnoreCase(getStatusAliqPis(), INCONSISTENTE)) {
            // The label text is what users see. The value sentence appears only when the client
            // and suggested strings differ.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("Aliquota do PIS", getStatusAliqPis(), getAliqPisCliente(), getAliqPisTax(), getBaseLegalAliqPis()));
        }

        //MVA
        if (StringUtils.isNotBlank(getStatusMvaIcms()) && StringUtils.containsIgnoreCase(getStatusMvaIcms(), INCONSISTENTE)) {
            // MVA uses the same substring test on its own status field, independent of the ICMS
            // rate status.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("MVA do ICMS", getStatusMvaIcms(), getMvaIcmsCliente(), getMvaIcmsTax(), getBaseLegalMvaIcms()));
        }

        //REDUÇÃO
        if (StringUtils.isNotBlank(getStatusRedBCIcms()) && StringUtils.containsIgnoreCase(getStatusRedBCIcms(), INCONSISTENTE)) {
            // The base reduction message can include a legal basis, like the rate groups above it.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("Reducao da Base de Cálculo", getStatusRedBCIcms(), getRedBcIcmsCliente(), getRedBcIcmsTax(), getBaseLegalRedBcIcms()));
        }

        //CST Cofins
        if (StringUtils.isNotBlank(getStatusCstCofins()) && StringUtils.containsIgnoreCase(getStatusCstCofins(), INCONSISTENTE)) {
            // The legal basis is null here, so the message ends after the status sentence or the
            // value sentence.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("CST Cofins", getStatusCstCofins(), getCstCofinsCliente(), getCstCofinsTax()));
        }

        //CST ICMS
        if (StringUtils.isNotBlank(getStatusCstIcms()) && StringUtils.containsIgnoreCase(getStatusCstIcms(), INCONSISTENTE)) {
            // The CST ICMS check stands alone; a consistent ICMS rate status does not suppress it.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("CST ICMS", getStatusCstIcms(), getCstIcmsCliente(), getCstIcmsTax()));
        }

        //CST IPI
        if (StringUtils.isNotBlank(getStatusCstIpi()) && StringUtils.containsIgnoreCase(getStatusCstIpi(), INCONSISTENTE)) {
            sugestoes.add(gerarTextoIdentificacaoInconsistente("CST IPI", getStatusCstIpi(), getCstIpiCliente(), getCstIpiTax()));
        }

        //CST PIS
        if (StringUtils.isNotBlank(getStatusCstPis()) && StringUtils.containsIgnoreCase(getStatusCstPis(), INCONSISTENTE)) {
            sugestoes.add(gerarTextoIdentificacaoInconsistente("CST PIS", getStatusCstPis(), getCstPisCliente(), getCstPisTax()));
        }

        //NCM
        if (StringUtils.isNotBlank(getStatusNcm()) && StringUtils.containsIgnoreCase(getStatusNcm(), INCONSISTENTE)) {
            // If the status is inconsistent but the client and suggested NCM match ignoring case,
            // only the status sentence is produced.
            sugestoes.add(gerarTextoIdentificacaoInconsistente("NCM", getStatusNcm(), getNcmCliente(), getNcmTax()));
        }

        //EX
        if (StringUtils.isNotBlank(getExCliente()) && StringUtils.isNotEmpty(getExTax())
                && !StringUtils.equalsIgnoreCase(getExCliente(), getExTax())) {
            // The values are already known to differ, so the message always includes the value
            // sentence. Example: client "01" and suggested "02" give "Identificado que EX está
            // inconsistente. Foi informado o valor '01' e a TaxVision sugere que o valor deva ser
            // '02'. ".
            sugestoes.add(gerarTextoIdentificacaoInconsistente("EX", INCONSISTENTE, getExCliente(), getExTax()));
        }

        // The caller receives the list itself; changes to fields later do not update a list
        // already returned.
        return sugestoes;
    }

    /**
     * The only field used without any condition in gerarListaDeSugestoes.
     */
    public String getCfopCliente() {
        return cfopCliente;
    }

    public void setCfopCliente(String cfopCliente) {
        this.cfopCliente = cfopCliente;
    }

    /**
     * The status is read twice per check, once for blankness and once for the substring test.
     */
    public String getStatusAliqCofins() {
        return statusAliqCofins;
    }

    public void setStatusAliqCofins(String statusAliqCofins) {
        this.statusAliqCofins = statusAliqCofins;
    }

    /**
     * Builds one message of up to three sentences: the status sentence, which is always present,
     * then an optional value sentence and an optional legal basis.
     */
    private String gerarTextoIdentificacaoInconsistente(String campo, String status, String valorCliente, String sugestaoTax, String baseLegal) {
        StringBuilder b = new StringBuilder();
        // The status is echoed verbatim, so the service's own wording and case appear in the text.
        b.append(String.format("Identificado que %s está %s. ", campo, status));
        // equalsIgnoreCase treats two nulls as equal, which skips the sentence. If only one side
        // is null, the sentence is added and "null" is printed. The comparison is textual, so
        // "7.6" and "7.60" count as different.
        if (!StringUtils.equalsIgnoreCase(valorCliente, sugestaoTax)) {
            b.append(String.format("Foi informado o valor '%s' e a TaxVision sugere que o valor deva ser '%s'. ", valorCliente, sugestaoTax));
        }
        // A null or blank basis is left out, and the text then ends with the trailing space of the
        // previous sentence.
        if (StringUtils.isNotBlank(baseLegal)) {
            b.append(String.format("Base legal: %s", baseLegal));
        }
        return b.toString();
    }

    public String getAliqConfinsCliente() {
        return aliqConfinsCliente;
    }

    public void setAliqConfinsCliente(String aliqConfinsCliente) {
        this.aliqConfinsCliente = aliqConfinsCliente;
    }

    public String getAliqConfinsTax() {
        return aliqConfinsTax;
    }

    public void setAliqConfinsTax(String aliqConfinsTax) {
        this.aliqConfinsTax = aliqConfinsTax;
    }

    public String getBaseLegalAliqCofins() {
        return baseLegalAliqCofins;
    }

    public void setBaseLegalAliqCofins(String baseLegalAliqCofins) {
        this.baseLegalAliqCofins = baseLegalAliqCofins;
    }

    public String getStatusAliqIcms() {
        return statusAliqIcms;
    }

    public String getAliqIcmsCliente() {
        return aliqIcmsCliente;
    }

    public void setAliqIcmsCliente(String aliqIcmsCliente) {
        this.aliqIcmsCliente = aliqIcmsCliente;
    }

    public String getAliqIcmsTax() {
        return aliqIcmsTax;
    }

    public void setAliqIcmsTax(String aliqIcmsTax) {
        this.aliqIcmsTax = aliqIcmsTax;
    }

    public String getBaseLegalAliqIcms() {
        return baseLegalAliqIcms;
    }

    public void setBaseLegalAliqIcms(String baseLegalAliqIcms) {
        this.baseLegalAliqIcms = baseLegalAliqIcms;
    }

    public String getStatusAliqIpi() {
        return statusAliqIpi;
    }

    public String getAliqIpiCliente() {
        return aliqIpiCliente;
    }

    public void setAliqIpiCliente(String aliqIpiCliente) {
        this.aliqIpiCliente = aliqIpiCliente;
    }

    public String getAliqIpiTax() {
        return aliqIpiTax;
    }

    public void setAliqIpiTax(String aliqIpiTax) {
        this.aliqIpiTax = aliqIpiTax;
    }

    public String getBaseLegalAliqIpi() {
        return baseLegalAliqIpi;
    }

    public void setBaseLegalAliqIpi(String baseLegalAliqIpi) {
        this.baseLegalAliqIpi = baseLegalAliqIpi;
    }

    public String getStatusAliqPis() {
        return statusAliqPis;
    }

    public String getAliqPisCliente() {
        return aliqPisCliente;
    }

    public void setAliqPisCliente(String aliqPisCliente) {
        this.aliqPisCliente = aliqPisCliente;
    }

    public String getAliqPisTax() {
        return aliqPisTax;
    }

    public void setAliqPisTax(String aliqPisTax) {
        this.aliqPisTax = aliqPisTax;
    }

    public String getBaseLegalAliqPis() {
        return baseLegalAliqPis;
    }

    public void setBaseLegalAliqPis(String baseLegalAliqPis) {
        this.baseLegalAliqPis = baseLegalAliqPis;
    }

    public String getStatusMvaIcms() {
        return statusMvaIcms;
    }

    public String getMvaIcmsCliente() {
        return mvaIcmsCliente;
    }

    public void setMvaIcmsCliente(String mvaIcmsCliente) {
        this.mvaIcmsCliente = mvaIcmsCliente;
    }

    public String getMvaIcmsTax() {
        return mvaIcmsTax;
    }

    public String getBaseLegalMvaIcms() {
        return baseLegalMvaIcms;
    }

    public void setBaseLegalMvaIcms(String baseLegalMvaIcms) {
        this.baseLegalMvaIcms = baseLegalMvaIcms;
    }

    public String getStatusRedBCIcms() {
        return statusRedBCIcms;
    }

    public String getRedBcIcmsCliente() {
        return redBcIcmsCliente;
    }

    public void setRedBcIcmsCliente(String redBcIcmsCliente) {
        this.redBcIcmsCliente = redBcIcmsCliente;
    }

    public String getRedBcIcmsTax() {
        return redBcIcmsTax;
    }

    public String getBaseLegalRedBcIcms() {
        return baseLegalRedBcIcms;
    }

    public void setBaseLegalRedBcIcms(String baseLegalRedBcIcms) {
        this.baseLegalRedBcIcms = baseLegalRedBcIcms;
    }

    public String getStatusCstCofins() {
        return statusCstCofins;
    }

    public void setStatusCstCofins(String statusCstCofins) {
        this.statusCstCofins = statusCstCofins;
    }

    /**
     * Passing null makes the five-argument method skip the legal basis sentence.
     */
    private String gerarTextoIdentificacaoInconsistente(String campo, String status, String valorCliente, String sugestaoTax) {
        return gerarTextoIdentificacaoInconsistente(campo, status, valorCliente, sugestaoTax, null);
    }

    public String getCstCofinsCliente() {
        return cstCofinsCliente;
    }

    public void setCstCofinsCliente(String cstCofinsCliente) {
        this.cstCofinsCliente = cstCofinsCliente;
    }

    public String getCstCofinsTax() {
        return cstCofinsTax;
    }

    public void setCstCofinsTax(String cstCofinsTax) {
        this.cstCofinsTax = cstCofinsTax;
    }

    public String getStatusCstIcms() {
        return statusCstIcms;
    }

    public String getCstIcmsCliente() {
        return cstIcmsCliente;
    }

    public void setCstIcmsCliente(String cstIcmsCliente) {
        this.cstIcmsCliente = cstIcmsCliente;
    }

    public String getCstIcmsTax() {
        return cstIcmsTax;
    }

    public void setCstIcmsTax(String cstIcmsTax) {
        this.cstIcmsTax = cstIcmsTax;
    }

    public String getStatusCstIpi() {
        return statusCstIpi;
    }

    public String getCstIpiCliente() {
        return cstIpiCliente;
    }

    public void setCstIpiCliente(String cstIpiCliente) {
        this.cstIpiCliente = cstIpiCliente;
    }

    public String getCstIpiTax() {
        return cstIpiTax;
    }

    public void setCstIpiTax(String cstIpiTax) {
        this.cstIpiTax = cstIpiTax;
    }

    public String getStatusCstPis() {
        return statusCstPis;
    }

    public String getCstPisCliente() {
        return cstPisCliente;
    }

    public void setCstPisCliente(String cstPisCliente) {
        this.cstPisCliente = cstPisCliente;
    }

    public String getCstPisTax() {
        return cstPisTax;
    }

    public void setCstPisTax(String cstPisTax) {
        this.cstPisTax = cstPisTax;
    }

    public String getStatusNcm() {
        return statusNcm;
    }

    public String getNcmCliente() {
        return ncmCliente;
    }

    public void setNcmCliente(String ncmCliente) {
        this.ncmCliente = ncmCliente;
    }

    public String getNcmTax() {
        return ncmTax;
    }

    /**
     * Read twice by the EX check: once for the blank test and once inside the comparison.
     */
    public String getExCliente() {
        return exCliente;
    }

    public void setExCliente(String exCliente) {
        this.exCliente = exCliente;
    }

    /**
     * Compared with exCliente ignoring case, so "a" and "A" produce no EX message.
     */
    public String getExTax() {
        return exTax;
    }

    public void setExTax(String exTax) {
        this.exTax = exTax;
    }

    public void setNcmTax(String ncmTax) {
        this.ncmTax = ncmTax;
    }

    /**
     * Any value containing "inconsistente" makes NCM report; other values, such as an empty
     * string, keep it silent.
     */
    public void setStatusNcm(String statusNcm) {
        this.statusNcm = statusNcm;
    }

    public void setStatusCstPis(String statusCstPis) {
        this.statusCstPis = statusCstPis;
    }

    public void setStatusCstIpi(String statusCstIpi) {
        this.statusCstIpi = statusCstIpi;
    }

    public void setStatusCstIcms(String statusCstIcms) {
        this.statusCstIcms = statusCstIcms;
    }

    public void setRedBcIcmsTax(String redBcIcmsTax) {
        this.redBcIcmsTax = redBcIcmsTax;
    }

    /**
     * Status setters alone decide whether a group reports; setting client or suggested values
     * without a status adds no message.
     */
    public void setStatusRedBCIcms(String statusRedBCIcms) {
        this.statusRedBCIcms = statusRedBCIcms;
    }

    public void setMvaIcmsTax(String mvaIcmsTax) {
        this.mvaIcmsTax = mvaIcmsTax;
    }

    public void setStatusMvaIcms(String statusMvaIcms) {
        this.statusMvaIcms = statusMvaIcms;
    }

    public void setStatusAliqPis(String statusAliqPis) {
        this.statusAliqPis = statusAliqPis;
    }

    public void setStatusAliqIpi(String statusAliqIpi) {
        this.statusAliqIpi = statusAliqIpi;
    }

    public void setStatusAliqIcms(String statusAliqIcms) {
        this.statusAliqIcms = statusAliqIcms;
    }
}
