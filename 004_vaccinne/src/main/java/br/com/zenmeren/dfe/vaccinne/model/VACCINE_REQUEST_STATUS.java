/*
 * Maps the numeric request status returned by the provider to named constants. Codes 6 and 7 have
 * no constant, so fromCodigo rejects them like any other unknown code.
 */
package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;

public enum VACCINE_REQUEST_STATUS {
	AUTENTICADO_COM_SUCESSO(0), USUARIO_NAO_CADASTRADO(1),
	CONTRATO_NAO_CADASTRADO(2), CLIENTE_NAO_CADASTRADO(3),
	FALHA_ESTRUTURAL_XML(4), ERRO_INTERNO_PROVIDER(5), VIGENCIA_CONTRATO_EXPIROU(8);
		
	private int status;
	
	VACCINE_REQUEST_STATUS(int codigoStatus) {
		this.status = codigoStatus;
	}
	
	/**
	 * Scans values() in order, so 8 gives VIGENCIA_CONTRATO_EXPIROU. A code with no constant, such
	 * as 6, throws instead of returning null.
	 */
	public static VACCINE_REQUEST_STATUS fromCodigo(int codigoStatus) throws VaccineRequestStatusNaoReconhecidoException {
		for(VACCINE_REQUEST_STATUS status : values()) {
			if(status.getCodigoStatus() == codigoStatus) {
				return status;
			}
		}
		throw new VaccineRequestStatusNaoReconhecidoException("Status nao reconhecido: " + codigoStatus);
	}
	
	public int getCodigoStatus() {
		return this.status;
	}
}
