/*
 * Groups one validation reply: an integer status code, a DocResult, a response text and a
 * description. No field carries @SerializedName, so a Gson mapping would match JSON keys to the
 * field names exactly, including their case.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

public class RetValidation {

    /**
     * Integer rather than int, so an absent code stays null instead of becoming 0.
     */
    private Integer cStat;

    private DocResult docResult;

    private String protResponse;

    private String xDescription;

    public Integer getcStat() {
        return cStat;
    }

    public void setcStat(Integer cStat) {
        this.cStat = cStat;
    }

    public DocResult getDocResult() {
        return docResult;
    }

    public void setDocResult(DocResult docResult) {
        this.docResult = docResult;
    }

    public String getProtResponse() {
        return protResponse;
    }

    public void setProtResponse(String protResponse) {
        this.protResponse = protResponse;
    }

    public String getxDescription() {
        return xDescription;
    }

    public void setxDescription(String xDescription) {
        this.xDescription = xDescription;
    }

}
