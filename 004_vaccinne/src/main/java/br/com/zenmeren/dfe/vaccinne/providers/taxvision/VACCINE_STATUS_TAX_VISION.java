/*
 * Maps the Tax Vision document status text to VACCINE_STATUS: "Consistente" to DFE_OK and
 * "Inconsistente" to DFE_COM_SUGESTOES.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;

enum VACCINE_STATUS_TAX_VISION {

	CONSISTENTE("Consistente", VACCINE_STATUS.DFE_OK),
	INCONSISTENTE("Inconsistente", VACCINE_STATUS.DFE_COM_SUGESTOES);
	
	private String descricao;
	private VACCINE_STATUS vaccineStatus;
	
	private VACCINE_STATUS_TAX_VISION(String descricao, VACCINE_STATUS vaccineStatus) {
		this.descricao = descricao;
		this.vaccineStatus = vaccineStatus;
	}

	/**
	 * Matching uses equals, so it is exact and case-sensitive: "inconsistente" or trailing spaces
	 * throw VaccineStatusNaoReconhecidoException. A null statusDoc throws NullPointerException,
	 * and the caller checks isNotBlank before calling.
	 */
	static VACCINE_STATUS getVaccineStatusFromDescricao(String statusDoc) throws VaccineStatusNaoReconhecidoException {
		for (VACCINE_STATUS_TAX_VISION vaccine : VACCINE_STATUS_TAX_VISION.values()) {
			if(statusDoc.equals(vaccine.getDescricao())) {
				return vaccine.getVaccineStatus();
			}
		}
		throw new VaccineStatusNaoReconhecidoException(String.format("Não foi implementado a tradução do status '%s' do Tax Vision para nenhum Status do VACCINE", statusDoc));
	}
	
	String getDescricao() {
		return descricao;
	}
	
	VACCINE_STATUS getVaccineStatus() {
		return vaccineStatus;
	}
}
