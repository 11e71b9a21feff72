/*
 * Adapts one Tax Vision validation item to IVaccineOccurrence by copying its values in the
 * constructor and keeping the item serialized back to JSON.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.providers.taxvision.modeloretorno.Item;

import com.google.gson.Gson;

import java.util.List;

/**
 * Adapter que abstrai o item de validacao de xml do TAX VISION
 *
 */
public class TaxVisionVaccineOcurrenceAdapter implements TaxVisionVaccineOccurrence {

	private static final Gson GSON = new Gson();
	
	private String jsonItem;
	
	private Short nItemXml;
	private Long sequencialOcorrencia;
	private String identificacaoOcorrencia;
	private List<String> sugestoes;
	
	/**
	 * The item and its validation object must be non-null, or this throws NullPointerException;
	 * the suggestion list comes from the item's validation.
	 */
	public TaxVisionVaccineOcurrenceAdapter(Item item) {
		this.jsonItem = GSON.toJson(item);
		
		this.nItemXml = Short.valueOf(item.getnItem());
		this.sequencialOcorrencia = Long.valueOf(item.getCodigoItem());
		this.identificacaoOcorrencia = item.getDescricaoItem();
		this.sugestoes = item.getValidacao().gerarListaDeSugestoes();
	}

	@Override
	public Long getSequencialOcorrencia() {
		return this.sequencialOcorrencia;
	}

	@Override
	public String getIdentificacaoOcorrencia() {
		return this.identificacaoOcorrencia;
	}

	/**
	 * Tax Vision supplies no occurrence name, so this always throws and callers must not rely on
	 * it.
	 */
	@Override
	public String getNomeOcorrencia() {
		throw new RuntimeException("Validação Tax Vision não disponibiliza nomes para ocorrências");
	}

	@Override
	public String getDescricaoOcorrencia() {
		return null;
	}

	@Override
	public Short getNItemXml() {
		return this.nItemXml;
	}

	@Override
	public String getInfoXml() {
		throw new RuntimeException("Validação Tax Vision não disponibiiza informações do Xml");
	}

	@Override
	public List<String> getSugestoes() {
		return this.sugestoes;
	}

	/**
	 * Returns the JSON form of the item built in the constructor, not XML.
	 */
	@Override
	public String getXml() {
		return this.jsonItem;
	}
}
