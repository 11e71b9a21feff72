package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

import com.google.gson.annotations.SerializedName;

/**
 * Classe que representa o elemento DocResult da API
 * TaxVision
 */
public class DocResult {

    /**
     * Gson binds this field from the JSON key "AuditXML"; renaming the Java field is safe, but
     * changing the annotation breaks binding and leaves the field null.
     */
    @SerializedName("AuditXML")
    private AuditXML auditXML;

    public AuditXML getAuditXML() {
        return auditXML;
    }

    public void setAuditXML(AuditXML auditXML) {
        this.auditXML = auditXML;
    }

}
