package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

import com.google.gson.annotations.SerializedName;

/**
 * Classe que representa o item de um
 * AuditXML da TaxVision, ou seja,
 * um determinado item para o qual deve
 * ser dada uma sugestão de ajuste.
 */
public class Item {

    @SerializedName("CodigoItem")
    private String codigoItem;

    @SerializedName("DescricaoItem")
    private String descricaoItem;

    @SerializedName("EAN")
    private String ean;

    /**
     * A missing "Validacao" key leaves this null, so callers must check it before asking for
     * suggestions.
     */
    @SerializedName("Validacao")
    private Validacao validacao;

    /**
     * Sequencial do item.
     */
    private String nItem;

    /**
     * Obtém o código do produto.
     */
    public String getCodigoItem() {
        return codigoItem;
    }

    public void setCodigoItem(String codigoItem) {
        this.codigoItem = codigoItem;
    }

    /**
     * Obtém a descrição do produto.
     */
    public String getDescricaoItem() {
        return descricaoItem;
    }

    public void setDescricaoItem(String descricaoItem) {
        this.descricaoItem = descricaoItem;
    }

    /**
     * Obtém o EAN do produto.
     */
    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    /**
     * Obtém a posição do item na nota.
     *
     * @return texto
     * com a posição do item na nota
     */
    public String getnItem() {
        return nItem;
    }

    /**
     * The setter name follows the field nItem as it stands, so bean-style tools see the property
     * as "nItem".
     */
    public void setnItem(String nItem) {
        this.nItem = nItem;
    }

    /**
     * Obtém os objetos de sugestões e informações
     * inerentes.
     *
     * @return objeto com
     * validação de informações do item.
     */

    public Validacao getValidacao() {
        return validacao;
    }

    public void setValidacao(Validacao validacao) {
        this.validacao = validacao;
    }

}
