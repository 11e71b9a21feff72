/*
 * Lists the providers that can serve vaccine requests. Each provider carries a short code,
 * fromSigla maps such a code back to its constant, and NTK_VACCINE is returned as the default.
 */
package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoReconhecidoException;

/**
 * Possiveis providers para o vaccine
 */
public enum VACCINE_PROVIDERS {
	
	NTK_VACCINE("NTK"), TAX_VISION("TAX_VISION"), SYSTAX("SYSTAX");
	
	private String sigla;
	
	VACCINE_PROVIDERS(String sigla) {
		this.sigla = sigla;
	}
	
	/**
	 * Compares the code against each constant without regard to case, so "ntk" gives NTK_VACCINE.
	 * A null or unknown code matches nothing and ends in the exception.
	 */
	public static VACCINE_PROVIDERS fromSigla(String sigla) throws ProviderNaoReconhecidoException {
		for(VACCINE_PROVIDERS provider : values()) {
			if(provider.getSigla().equalsIgnoreCase(sigla)) {
				return provider;
			}
		}
		throw new ProviderNaoReconhecidoException("Provider nao reconhecido: " + sigla);
	}
	
	public String getSigla() {
		return this.sigla;
	}
	
	/**
	 * Provider default
	 */
	public static VACCINE_PROVIDERS getProviderDefault() {
		return NTK_VACCINE;
	}
}
