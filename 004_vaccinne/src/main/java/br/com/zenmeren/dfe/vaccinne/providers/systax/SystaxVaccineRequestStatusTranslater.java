/*
 * Translates the numeric status returned by Systax into the shared VACCINE_REQUEST_STATUS. Codes 0
 * and 4 both count as successfully authenticated, and codes 1 and 3 as internal provider error.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;

enum SystaxVaccineRequestStatusTranslater {
	OK(0, VACCINE_REQUEST_STATUS.AUTENTICADO_COM_SUCESSO), 
	SEM_PARAMETROS(1, VACCINE_REQUEST_STATUS.ERRO_INTERNO_PROVIDER),
	NAO_PARECE_NFE(2, VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML),
	FORA_PERIODO(3, VACCINE_REQUEST_STATUS.ERRO_INTERNO_PROVIDER),
	NFE_COM_ERROS(4, VACCINE_REQUEST_STATUS.AUTENTICADO_COM_SUCESSO),
	
	
	;
	
	private final Integer valor;
	private final VACCINE_REQUEST_STATUS requestStatus;
	
	private SystaxVaccineRequestStatusTranslater(Integer valor, VACCINE_REQUEST_STATUS requestStatus) {
		this.valor = valor;
		this.requestStatus = requestStatus;
	}
	
	/**
	 * Linear search by code; a null or unlisted code, such as 9, falls back to
	 * ERRO_INTERNO_PROVIDER instead of throwing.
	 */
	static VACCINE_REQUEST_STATUS getVaccineRequestStatusFromCodStatus(Integer codStatus) {
		for (SystaxVaccineRequestStatusTranslater status : values()) {
			if(status.valor.equals(codStatus)) {
				return status.requestStatus;
			}
		}
		
		return VACCINE_REQUEST_STATUS.ERRO_INTERNO_PROVIDER;
	}
	
}
