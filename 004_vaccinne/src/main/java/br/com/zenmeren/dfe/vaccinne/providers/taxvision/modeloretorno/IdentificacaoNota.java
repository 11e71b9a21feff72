/*
 * Holds one note's document status and access key, read from the JSON keys Status_Doc and ChaveNFe
 * through Gson's @SerializedName, so the Java field names can differ from the keys.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

import com.google.gson.annotations.SerializedName;

/**
 * Classe que representa o elemento IdentificacaoNota
 * do retorno da TaxVision
 */
public class IdentificacaoNota {

    @SerializedName("Status_Doc")
    private String statusDoc;

    /**
     * The key ChaveNFe fills chaveAcesso; renaming the field is fine as long as the annotation
     * keeps this key.
     */
    @SerializedName("ChaveNFe")
    private String chaveAcesso;

    public String getStatusDoc() {
        return statusDoc;
    }

    public void setStatusDoc(String statusDoc) {
        this.statusDoc = statusDoc;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }
}
