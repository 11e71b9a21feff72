package br.com.zenmeren.dfe.vaccinne.factory;

import br.com.zenmeren.dfe.vaccinne.IVaccineDFe;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;
import br.com.zenmeren.dfe.vaccinne.providers.ntk.NTKVaccineNFeImpl;
import br.com.zenmeren.dfe.vaccinne.providers.systax.SystaxVaccineNFeImpl;
import br.com.zenmeren.dfe.vaccinne.providers.taxvision.TaxVisionVaccineNFeImpl;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.Args;

import org.apache.log4j.Logger;

/**
 * Fabrica de providers de vaccine. Esta factory provê uma forma de obter as
 * implementações disponiveis dos providers. Caso o provider não esteja disponivel
 * a factory, retornará null. Caso seja necessário pegar uma implementação do
 * provider, é necessario enviar como parmetro o modelo e o provider.
 */
public final class VaccineProviderFactory {
	private static final Logger LOG = Logger.getLogger(VaccineProviderFactory.class);

	private VaccineProviderFactory() {
	}

	/**
	 * Overload that uses VACCINE_PROVIDERS.getProviderDefault(), currently NTK_VACCINE, so it
	 * yields an NTKVaccineNFeImpl for NFE.
	 */
	public static <T extends IVaccineDFe> T getProvider(MODELO_ME modelo) throws ProviderNaoConfiguradoException {
		return getProvider(modelo, VACCINE_PROVIDERS.getProviderDefault());
	}

	/**
	 * Recebe como parametro o modelo e o provider que determinará a instancia
	 * de implementação do serviço.
	 * @param modelo modelo do DFe
	 * @param provider tipo de provider
	 * @return instancia de implementação da interface de auditar DFe
	 */
	public static <T extends IVaccineDFe> T getProvider(MODELO_ME modelo, VACCINE_PROVIDERS provider) throws ProviderNaoConfiguradoException {		
		// Both arguments are checked before the switch, so a null model or provider fails here
		// rather than in switch or equals.
		Args.notNull(modelo, "Modelo");
		Args.notNull(provider, "Provider");		
		// Only NFE has implementations; any other model is logged and the method returns null, so
		// callers must check for null.
		switch (modelo) {
		case NFE:
			if (provider.equals(VACCINE_PROVIDERS.NTK_VACCINE)) {
				// Constructors read provider configuration and can throw
				// ProviderNaoConfiguradoException, which is why this method declares it.
				return (T) new NTKVaccineNFeImpl();
			} else if(provider.equals(VACCINE_PROVIDERS.TAX_VISION)) {
				return (T) new TaxVisionVaccineNFeImpl();
			} else if(provider.equals(VACCINE_PROVIDERS.SYSTAX)) {
				return (T) new SystaxVaccineNFeImpl();
			} else {
				LOG.info("Provider nao implementado para NFe " + provider);
				// A provider added to VACCINE_PROVIDERS without a branch here ends up in this path
				// and returns null.
				return null;
			}
		default:
			LOG.info("Nenhuma implementacao encontrada para o modelo " + modelo);
		}
		return null;
	}

	/**
	 * Equilavente ao método principal, entretanto recebe o provider por uma sigla
	 * em String
	 * @param modelo modelo do DFe
	 * @param siglaProvider sigla do provider
	 * @return instancia de implementação da interface de auditar DFe
	 */
	public static <T extends IVaccineDFe> T getProvider(MODELO_ME modelo, String siglaProvider) throws ProviderNaoReconhecidoException, ProviderNaoConfiguradoException {
		// An unknown sigla throws ProviderNaoReconhecidoException before any instance is created.
		return getProvider(modelo, VACCINE_PROVIDERS.fromSigla(siglaProvider));
	}
}
