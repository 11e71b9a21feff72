/*
 * Checks how provider configuration is validated and how VaccineProviderFactory picks a provider
 * from it. The configuration is a static singleton fed by a supplier, so it is destroyed after
 * every test to let the next getInstance load its own map.
 */
package br.com.zenmeren.dfe.vaccinne;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationXmlDatasource;
import br.com.zenmeren.dfe.vaccinne.exception.NenhumProviderConfiguradoRuntimeException;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.factory.VaccineProviderFactory;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/**
 * Validacao da configuracao dos providers e escolha do provider pela fabrica.
 */
public class VaccineProviderConfigurationTest {

	@After
	public void limpar() {
		VaccineProviderConfigurationUtil.destroy();
	}

	@Test
	public void nenhumProviderConfigurado() {
		try {
			// A configuration file with no provider fails as soon as it is loaded.
			new VaccineProviderConfigurationXmlDatasource("vaccine-providers-vazio.xml");
			fail();
		} catch (NenhumProviderConfiguradoRuntimeException e) {
		}
		try {
			// An empty map from the supplier fails in the same way.
			VaccineProviderConfigurationUtil.getInstance(() -> new HashMap<String, VaccineProviderConfigurationBean>());
			fail();
		} catch (NenhumProviderConfiguradoRuntimeException e) {
		}
	}

	@Test
	public void providerDesconhecidoOuNaoConfigurado() throws Exception {
		VaccineProviderConfigurationBean ntk = new VaccineProviderConfigurationBean();
		// Only NTK is configured here, with an empty bean.
		VaccineProviderConfigurationUtil.getInstance(() -> Collections.singletonMap("NTK", ntk));
		try {
			// A name that matches no provider gives ProviderNaoReconhecidoException.
			VaccineProviderFactory.getProvider(MODELO_ME.NFE, "XPTO");
			fail();
		} catch (ProviderNaoReconhecidoException e) {
		}
		try {
			// A known provider that is missing from the configuration gives
			// ProviderNaoConfiguradoException instead.
			VaccineProviderFactory.getProvider(MODELO_ME.NFE, VACCINE_PROVIDERS.SYSTAX);
			fail();
		} catch (ProviderNaoConfiguradoException e) {
		}
		// For a CTE the factory returns null rather than throwing.
		assertNull(VaccineProviderFactory.getProvider(MODELO_ME.CTE));
	}
}
