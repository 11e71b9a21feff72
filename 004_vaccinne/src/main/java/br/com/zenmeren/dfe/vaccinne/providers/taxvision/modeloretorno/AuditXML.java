package br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno;

import com.google.gson.annotations.SerializedName;

/**
 * Classe que representa o elemento AuditXML
 * do retorno da TaxVision: a identificacao da nota
 * e os itens com as suas validacoes.
 */
public class AuditXML {

    /**
     * The JSON key is IdentificacaoNota. Gson leaves the field null when the key is absent.
     */
    @SerializedName("IdentificacaoNota")
    private IdentificacaoNota identificacaoNota;

    /**
     * An empty JSON array gives an empty array; a missing key leaves the field null.
     */
    @SerializedName("Itens")
    private Item[] itens;

    public IdentificacaoNota getIdentificacaoNota() {
        return identificacaoNota;
    }

    public Item[] getItens() {
        return itens;
    }
}
