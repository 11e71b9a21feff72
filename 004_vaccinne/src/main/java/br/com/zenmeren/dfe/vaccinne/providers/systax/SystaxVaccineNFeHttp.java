/*
 * Holds the Systax credentials and sends each document to the validation endpoint together with
 * them.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;
import br.com.zenmeren.syntax.IService1;
import br.com.zenmeren.syntax.SystaxValidNFeBasic;

class SystaxVaccineNFeHttp {

	private final String user;
	private final String senha;
	
	
	/**
	 * Reads user and password once, from the provider configuration looked up by the Systax sigla.
	 */
	SystaxVaccineNFeHttp() throws ProviderNaoConfiguradoException {
		VaccineProviderConfigurationBean bean = VaccineProviderConfigurationUtil.getInstance()
			.getProviderConfiguration(VACCINE_PROVIDERS.SYSTAX.getSigla());
		
		this.user = bean.getUser();
		this.senha = bean.getSenha();
	}


	/**
	 * Builds a fresh service and endpoint on every call, then passes the XML, the purpose string
	 * and the stored credentials to validarNFE, returning its raw text answer unparsed.
	 */
	String postNFe(String xml, String operacao) {
		SystaxValidNFeBasic servico = new SystaxValidNFeBasic();
		IService1 endpoint = servico.getBasicHttpBindingIService1();
		
		return endpoint.validarNFE(xml, operacao, user, senha);
	}

}
