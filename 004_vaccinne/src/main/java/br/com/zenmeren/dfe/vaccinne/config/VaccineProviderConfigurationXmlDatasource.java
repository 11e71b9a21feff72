/*
 * Loads a provider configuration XML from the classpath, parses it with dom4j and builds a map
 * from each provider's sigla to a bean with its user, password and list of services. All the work
 * runs in the constructor: load, parse, fill the map, then validate it, so a constructed instance
 * holds a non-null, non-empty map that loadProviderConfiguration simply returns. Read or parse
 * failures are logged with their cause and rethrown as NenhumProviderConfiguradoRuntimeException,
 * which carries only the message.
 */
package br.com.zenmeren.dfe.vaccinne.config;

import br.com.zenmeren.dfe.vaccinne.exception.NenhumProviderConfiguradoRuntimeException;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Classe que le a configuracao do arquivo vaccine-providers.xml usados pelos
 * providers. Esta carregando faz o parse do XML e converte o mesmo nos beans de
 * configuracao.
 */
public class VaccineProviderConfigurationXmlDatasource implements IVaccineProviderConfigurationDatasource {

	private static final Logger LOG = Logger.getLogger(VaccineProviderConfigurationXmlDatasource.class);

	/**
	 * Nome do arquivo XML padrao, contendo as configuracoes dos providers
	 */
	private static final String CONFIG_PADRAO = "vaccine-providers.xml";

	/**
	 * A lista de providers sendo lida do XML
	 */
	private Map<String, VaccineProviderConfigurationBean> providersFromXml;

	/**
	 * O arquivo XML de configuracao. Caso nenhum seja definido, sera usado o
	 * arquivo definido pelo CONFIG_PADRAO
	 */
	private String config = CONFIG_PADRAO;

	public VaccineProviderConfigurationXmlDatasource() {
		this(null);
	}

	/**
	 * A null argument keeps CONFIG_PADRAO as the file name.
	 */
	public VaccineProviderConfigurationXmlDatasource(String config) {
		if (config != null) {
			this.config = config;
		}

		// The order matters: configurarProviders needs the parsed document, and validation needs
		// the map that configurarProviders fills.
		Document doc = carregarXmlConfiguracao();

		configurarProviders(doc);

		new VaccineProviderConfigurationValidator().validate(providersFromXml);
	}

	private Document carregarXmlConfiguracao() {
		Document doc = null;
		try {
			// The name is resolved relative to the classpath, not the file system, so the XML must
			// be packaged as a resource.
			String xml = Arquivo.lerResourceRelativoClasspathString(config);
			LOG.info("XML de configuracao carregado:" + config);
			doc = Dom4JUtil.parse(xml);
			LOG.info("XML de configuracao parseado com sucesso!");

			return doc;
		} catch (IOException e) {
			final String ioExMessage = "Falha ao carregar o arquivo de configuracao...";
			LOG.error(ioExMessage, e);
			throw new NenhumProviderConfiguradoRuntimeException(ioExMessage);
		} catch (DocumentException e) {
			final String documentExMessage = "Falha ao parsear o XML de configuracao...";
			LOG.error(documentExMessage, e);
			throw new NenhumProviderConfiguradoRuntimeException(documentExMessage);
		}
	}

	@SuppressWarnings("unchecked")
	private void configurarProviders(Document doc) {
		// A fresh map is created on each call, so any earlier content is discarded.
		providersFromXml = new HashMap<String, VaccineProviderConfigurationBean>();
		List<Element> providerList = Dom4JUtil.getElementsByName(doc.getRootElement(), "provider");
		for (Element provider : providerList) {
			List<VaccineProviderService> services = new ArrayList<VaccineProviderService>();

			// A provider without a sigla attribute makes attribute return null, and getValue then
			// throws a NullPointerException.
			String sigla = provider.attribute("sigla").getValue();

			// Only the first user and the first senha element are read, with surrounding
			// whitespace trimmed.
			String usuario = Dom4JUtil.getElementsByName(provider, "user").get(0).getTextTrim();

			String senha = Dom4JUtil.getElementsByName(provider, "senha").get(0).getTextTrim();

			configurarServicos(provider, services);

			VaccineProviderConfigurationBean bean = new VaccineProviderConfigurationBean();
			bean.setSigla(sigla);
			bean.setSenha(senha);
			bean.setUser(usuario);
			bean.setServicos(services);

			// A later provider with the same sigla replaces the earlier one, since put overwrites
			// the existing key.
			providersFromXml.put(sigla, bean);
		}

	}

	@SuppressWarnings("unchecked")
	private void configurarServicos(Element provider, List<VaccineProviderService> services) {
		// Services are appended in the order the list returns them, and each one needs a nome
		// attribute plus url, metodo and content-type elements, of which only the first is read.
		List<Element> servicosList = Dom4JUtil.getElementsByName(provider, "servico");
		for (int i = 0; i < servicosList.size(); i++) {
			Element servico = servicosList.get(i);

			String nomeServico = servico.attribute("nome").getValue();
			String url = Dom4JUtil.getElementsByName(servico, "url").get(0).getTextTrim();
			String metodoHttp = Dom4JUtil.getElementsByName(servico, "metodo").get(0).getTextTrim();
			String contentType = Dom4JUtil.getElementsByName(servico, "content-type").get(0).getTextTrim();

			VaccineProviderService service = new VaccineProviderService(nomeServico, url, metodoHttp, contentType);
			services.add(service);
		}
	}

	@Override
	public Map<String, VaccineProviderConfigurationBean> loadProviderConfiguration() {
		return providersFromXml;
	}
}
