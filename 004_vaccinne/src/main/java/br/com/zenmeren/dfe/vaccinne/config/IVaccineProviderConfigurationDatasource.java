package br.com.zenmeren.dfe.vaccinne.config;

import java.util.Map;

/**
 * Interface para ser implementada por quem for carregar as configuracoes dos
 * providers
 */
public interface IVaccineProviderConfigurationDatasource {

	/**
	 * Carrega as configuracoes e converter num mapa, onde a chave e a sigla do
	 * provider e o valor e o bean contendo as configuracoes desse provider
	 * 
	 * @return um map de providerName=>providerBean
	 */
	Map<String, VaccineProviderConfigurationBean> loadProviderConfiguration();
}
