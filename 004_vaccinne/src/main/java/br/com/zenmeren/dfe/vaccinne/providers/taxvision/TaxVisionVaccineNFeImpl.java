/*
 * Audits an NF-e or processed NF-e for the Tax Vision provider by posting the XML through
 * TaxVisionVaccineNFeHttp and wrapping the JSON answer in TaxVisionVaccineReturnAdapter. The
 * constructor only loads the provider configuration. The HTTP helper is built on the first audit
 * call by initHttps and then reused. Both communication exception types are logged and rethrown as
 * VaccineException, with the original exception kept as the cause.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.IVaccineNFe;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoTemporariaWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacao do servico de Auditoria de NFe do VACCINE realizado pela TAXVISION.
 *
 */
public class TaxVisionVaccineNFeImpl implements IVaccineNFe {

	private static final Logger LOG = LoggerFactory.getLogger(TaxVisionVaccineNFeImpl.class);
	
	private VaccineProviderConfigurationBean config;
	/**
	 * Null until the first audit call; initHttps creates it once and later calls reuse it.
	 */
	private TaxVisionVaccineNFeHttp https;

	/**
	 * The configuration lookup for the TAX_VISION sigla may throw ProviderNaoConfiguradoException;
	 * no HTTP objects are created here.
	 */
	public TaxVisionVaccineNFeImpl() throws ProviderNaoConfiguradoException {
		config = VaccineProviderConfigurationUtil.getInstance().getProviderConfiguration(VACCINE_PROVIDERS.TAX_VISION.getSigla());
	}
	
	@Override
	public IVaccineReturn auditarNFe(String xml, int indicadorOperacao) throws VaccineException {
		
		initHttps();
		String jsonRetornoTaxVision = null;
		
		try {
			jsonRetornoTaxVision = https.postNFe(xml);
			
			TaxVisionVaccineReturnAdapter returnAdapter = new TaxVisionVaccineReturnAdapter(jsonRetornoTaxVision);
			return returnAdapter;
			
		} catch (FalhaComunicacaoWebserviceVaccineException e) {
			LOG.error("Houve uma falha de comunicacao com o webservice de vaccine", e);
			throw new VaccineException("Houve uma falha de comunicacao com o webservice de vaccine: ", e);
		} catch (FalhaComunicacaoTemporariaWebserviceVaccineException e) {
			LOG.error("Houve uma falha de comunicacao temporaria com o webservice de vaccine", e);
			throw new VaccineException("Houve uma falha de comunicacao temporaria com o webservice de vaccine: ", e);
		}
	}


	@Override
	public IVaccineReturn auditarProcNFe(String procXml, int indicadorOperacao) throws VaccineException {
		initHttps();
		
		String jsonRetornoTaxVision = null;
		
		try {
			jsonRetornoTaxVision = https.postNFeProc(procXml);

			TaxVisionVaccineReturnAdapter returnAdapter = new TaxVisionVaccineReturnAdapter(jsonRetornoTaxVision);
			return returnAdapter;
			
		} catch (FalhaComunicacaoWebserviceVaccineException e) {
			LOG.error("Houve uma falha de comunicacao com o webservice de vaccine", e);
			throw new VaccineException("Houve uma falha de comunicacao com o webservice de vaccine: ", e);
		} catch (FalhaComunicacaoTemporariaWebserviceVaccineException e) {
			LOG.error("Houve uma falha de comunicacao temporaria com o webservice de vaccine", e);
			throw new VaccineException("Houve uma falha de comunicacao temporaria com o webservice de vaccine: ", e);
		}
	}

	/**
	 * The null check makes repeated calls cheap. If construction fails, https stays null and the
	 * next call tries again. The checked exceptions are rethrown as VaccineException with the
	 * cause kept.
	 */
	private void initHttps() throws VaccineException {
		try {
			if(https == null) {
				https = new TaxVisionVaccineNFeHttp(this.config);
			}
		} catch (MalformedURLException | FileNotFoundException e) {
			LOG.error("Falha ao carregar o certificado transmissor do Vaccine API", e);
			throw new VaccineException("Falha ao carregar o certificado transmissor do Vaccine API: ", e);
		}
	}
}
