package br.com.zenmeren.dfe.vaccinne.config;

import br.com.zenmeren.dfe.vaccinne.exception.NenhumProviderConfiguradoRuntimeException;

import java.util.Map;

/**
 * Classe para validar as configuracoes de um pool de providers
 */
public final class VaccineProviderConfigurationValidator {

	/**
	 * Realiza as validacoes em si, lancando uma
	 * NenhumProviderConfiguradoRuntimeException se o mapa for nulo ou vazio
	 * 
	 * @param providers
	 *            as configuracoes dos providers
	 */
	public void validate(Map<String, VaccineProviderConfigurationBean> providers) {
		// Null and empty are rejected separately so the message tells which case happened; the
		// bean contents are not checked.
		if (providers == null) {
			throw new NenhumProviderConfiguradoRuntimeException("O mapa de providers está nulo!");
		}
		if (providers.isEmpty()) {
			throw new NenhumProviderConfiguradoRuntimeException("Deve haver ao menos um provider configurado!");
		}
	}
}
