package br.com.zenmeren.sce.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Loads and validates the environment configuration once, at class load; any failure there becomes
 * an ExceptionInInitializerError on first use.
 */
public class AmbienteFactory {

	// Mapa para guardar as configuracoes dos 2 ambientes
	private static final Map<String, AmbienteConfig> ambientes;

	static {
		// Holds at most two entries, keyed by the TIPO_AMBIENTE value string.
		ambientes = new HashMap<>(2);

		// Validating before parsing means a file that breaks the schema never reaches
		// inicializaAmbientes.
		try {
			final URL sceConfSchema = Arquivo.getURLRelativaClasspath("sce-conf.xsd");
			final String xml = Arquivo.lerResourceRelativoClasspathString("sce-conf.xml");

			// Valida contra o schema
			JAXPValidate.getInstance().validateSchema(sceConfSchema, xml, new String[0]);
			final Document doc = XMLParseUtil.dom4jParseDocument(xml);
			inicializaAmbientes(doc);
		}
		catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Cria as configuracoes para os 2 ambientes a partir do document - os
	 * ambientes que vierem depois de encontrados homologacao e producao sao
	 * ignorados
	 */
	private static void inicializaAmbientes(Document doc) {
		final Element docRoot = doc.getRootElement();
		Element elementHomologacao = null;
		Element elementProducao = null;
		// Only direct children named "ambiente" are read; ids other than "hom" and "prod" are
		// skipped.
		final List<Element> ambientesXml = docRoot.elements("ambiente");
		for (final Element element : ambientesXml) {
			final String id = element.attributeValue("id");
			if ("hom".equals(id)) {
				elementHomologacao = element;
			}
			else if ("prod".equals(id)) {
				elementProducao = element;
			}
			// A later duplicate of an already found id replaces the earlier one until both are
			// found.
			if ((elementHomologacao != null) && (elementProducao != null)) {
				break;
			}
		}
		// If either environment is missing, nothing is registered and getAmbiente returns null for
		// both.
		if ((elementHomologacao != null) && (elementProducao != null)) {
			final AmbienteConfig ambienteConfigHomologacao = new AmbienteConfig(elementHomologacao);
			final AmbienteConfig ambienteConfigProducao = new AmbienteConfig(elementProducao);

			// Adiciona no map para ser acessado pelo metodo public
			ambientes.put(TIPO_AMBIENTE.HOMOLOGACAO.getValueString(), ambienteConfigHomologacao);
			ambientes.put(TIPO_AMBIENTE.PRODUCAO.getValueString(), ambienteConfigProducao);
		}
	}

	/**
	 * Retorna o ambiente (configuracao) de acordo com o tipo de ambiente informado
	 */
	public static AmbienteConfig getAmbiente(TIPO_AMBIENTE tipo_ambiente) {
		// Returns null when the configuration lacked one of the two environments.
		return ambientes.get(tipo_ambiente.getValueString());
	}

	/**
	 * Prints each service URL per loaded environment for inspection.
	 */
	public static void main(String[] args) {
		for (final AmbienteConfig ambienteConfig : ambientes.values()) {
			for (final AmbienteConfig.SERVICOS servico : AmbienteConfig.SERVICOS.values()) {
				System.out.println(new StringBuilder(String.valueOf(servico.name())).append(" ").append(ambienteConfig.getIdAmbiente())
						.append(" ").append(ambienteConfig.getURL(servico)).toString());
			}
		}
	}
}
