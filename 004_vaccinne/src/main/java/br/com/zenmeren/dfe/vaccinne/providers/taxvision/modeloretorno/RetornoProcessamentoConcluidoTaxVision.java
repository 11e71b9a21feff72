/*
 * Wraps a single RetValidation. Under Gson the JSON key must be retValidation, because no
 * @SerializedName renames it.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

public class RetornoProcessamentoConcluidoTaxVision {

    private RetValidation retValidation;

    public RetValidation getRetValidation() {
        return retValidation;
    }

    public void setRetValidation(RetValidation retValidation) {
        this.retValidation = retValidation;
    }
}
