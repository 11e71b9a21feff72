/*
 * Extends the generic occurrence contract with nine per-category suggestion texts. Each getter
 * exposes one suggestion field separately from the combined suggestion list.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;

public interface NTKVaccineOccurrence extends IVaccineOccurrence {

	public String getSugestaoIndustrializacao();

	public String getSugestaoComercializacao();

	public String getSugestaoAquisicaoAtivo();

	public String getSugestaoUsoEConsumo();

	public String getSugestaoServicos();

	public String getSugestaoServicosISSQN();

	public String getSugestaoOutras1();

	public String getSugestaoOutras2();

	public String getSugestaoOutras3();
}
