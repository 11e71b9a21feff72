package br.com.zenmeren.dfe.vaccinne.config;

import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Esta classe pega as configuracoes que estao configuradas e converte as mesmas
 * para que possamos consumir e processa-las com maior facilidade. E composta
 * por um mapa de providers, onde a chave e a sigla do provider e o valor e o
 * bean com a configuracao do mesmo
 * 
 */
public final class VaccineProviderConfigurationUtil {

	private static final Logger LOG = Logger.getLogger(VaccineProviderConfigurationUtil.class);

	private static VaccineProviderConfigurationUtil instance;

	/**
	 * O Mapa de providers que sera carregado do datasource de configuracao
	 */
	private Map<String, VaccineProviderConfigurationBean> providers;

	private IVaccineProviderConfigurationDatasource datasource;

	/**
	 * When datasource is null the XML datasource is built, which reads and validates the XML right
	 * here, so a bad file fails construction.
	 */
	private VaccineProviderConfigurationUtil(IVaccineProviderConfigurationDatasource datasource) {
		if (datasource == null) {
			LOG.info("Datasource nao informado. Assumindo o datasource padrao (XML)");
			setDatasource(new VaccineProviderConfigurationXmlDatasource());
		} else {
			setDatasource(datasource);
		}

		setProviders(this.datasource.loadProviderConfiguration());

		// Validated a second time because a custom datasource may return a null or empty map; this
		// throws NenhumProviderConfiguradoRuntimeException.
		new VaccineProviderConfigurationValidator().validate(providers);
	}

	private void setDatasource(IVaccineProviderConfigurationDatasource datasource) {
		this.datasource = datasource;
	}

	private void setProviders(Map<String, VaccineProviderConfigurationBean> providers) {
		this.providers = providers;
	}

	/**
	 * Retorna a instancia da classe. Ela e criada somente uma vez, e depois
	 * reutilizada Usa o VaccineProviderConfigurationXmlDatasource() como
	 * datasource das configuracoes dos providers
	 * 
	 * @return A instancia desta classe
	 */
	public static VaccineProviderConfigurationUtil getInstance() {
		return getInstance(null);
	}

	/**
	 * Retorna a instancia da classe. Ela e criada somente uma vez, e depois
	 * reutilizada
	 * 
	 * @param datasource
	 *            a classe que fornecera as configuracoes dos providers
	 * 
	 * @return A instancia desta classe
	 */
	public static VaccineProviderConfigurationUtil getInstance(IVaccineProviderConfigurationDatasource datasource) {
		// Only the first call creates the instance; a datasource passed on later calls is ignored
		// until destroy() runs.
		synchronized (VaccineProviderConfigurationUtil.class) {
			if (instance == null) {
				instance = new VaccineProviderConfigurationUtil(datasource);
			}
		}
		// Read outside the lock, so a concurrent destroy() can make this return null.
		return instance;
	}

	/**
	 * Destroi a instancia atual. A instancia sera lida novamente no XML, se
	 * chamar o getInstance() depois deste metodo
	 */
	public static void destroy() {
		// Not synchronized with getInstance; the next getInstance builds a new instance and
		// reloads the configuration.
		instance = null;
	}

	/**
	 * Obtem a configuracao de um provider a partir do seu nome. Se o provider
	 * informado nao estiver entre os providers configurados, uma
	 * ProviderNaoConfiguradoException sera lancada
	 * 
	 * @param nomeProvider
	 *            a sigla do provider
	 * @return a configuracao do provider informado
	 * @throws ProviderNaoConfiguradoException
	 *             se o provider nao estiver configurado
	 */
	public VaccineProviderConfigurationBean getProviderConfiguration(String nomeProvider)
			throws ProviderNaoConfiguradoException {

		// Lookup is by exact sigla; a null name or an unknown sigla both end in the checked
		// exception below.
		VaccineProviderConfigurationBean bean = providers.get(nomeProvider);
		if (bean != null) {
			return bean;
		}
		throw new ProviderNaoConfiguradoException("O provider informado nao esta presente nas configuracoes: "
				+ nomeProvider);
	}
}
