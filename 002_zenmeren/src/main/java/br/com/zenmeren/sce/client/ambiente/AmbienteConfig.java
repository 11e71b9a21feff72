/*
 * Holds the service URLs of one environment read from a dom4j element. The constructor takes the
 * element's "id" attribute and, for each SERVICOS constant, the trimmed text of the child of
 * "operacoes" whose tag is that constant's tag name. getURL then looks the URL up by constant.
 */
package br.com.zenmeren.sce.client.ambiente;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class AmbienteConfig {

	/**
	 * Each constant pairs its tag name under "operacoes" with three further names that are only
	 * exposed through getters here.
	 */
	public static enum SERVICOS {
		ENVIO("envDPEC", "SCERecepcaoRFB", "SCERecepcaoRFBLocator", "sceRecepcaoDPEC"),
		CONSULTA("consDPEC", "SCEConsultaRFB", "SCEConsultaRFBLocator", "sceConsultaDPEC");

		private final String tagName;
		private final String pacote;
		private final String locator;
		private final String metodo;

		SERVICOS(String tagName, String pacote, String locator, String metodo) {
			this.tagName = tagName;
			this.pacote = pacote;
			this.locator = locator;
			this.metodo = metodo;
		}

		public String getTagName() {
			return this.tagName;
		}

		public String getPacote() {
			return this.pacote;
		}

		public String getLocator() {
			return this.locator;
		}

		public String getMetodo() {
			return this.metodo;
		}
	}

	// Mapa de servicos e respectivas URLs desse ambiente (homologacao/producao)
	private final Map<AmbienteConfig.SERVICOS, String> servicos;
	private final String idAmbiente;

	public AmbienteConfig(Element element) {
		this.servicos = new HashMap<>(AmbienteConfig.SERVICOS.values().length);
		this.idAmbiente = element.attributeValue("id");
		for (final AmbienteConfig.SERVICOS servico : AmbienteConfig.SERVICOS.values()) {
			// dom4j's element() returns null for an absent child, so a missing "operacoes" or
			// service tag makes the constructor throw NullPointerException.
			this.servicos.put(servico, element.element("operacoes").element(servico.getTagName()).getTextTrim());
		}
	}

	/**
	 * Retorna o id do ambiente ("hom" ou "prod")
	 */
	public String getIdAmbiente() {
		return this.idAmbiente;
	}

	/**
	 * Retorna a URL para o servico informado ("envDPEC" ou "consDPEC")
	 */
	public String getURL(AmbienteConfig.SERVICOS servico) {
		return this.servicos.get(servico);
	}
}
