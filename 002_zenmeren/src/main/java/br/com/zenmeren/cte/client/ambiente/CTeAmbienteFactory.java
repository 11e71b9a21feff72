/*
 * Holds a static registry of CT-e environments, built once when the class loads from the classpath
 * resource uf-ws-cte-2.00.xml. SefazVirtual blocks are loaded first. UF blocks are loaded next,
 * and each may reuse or merge in a virtual environment that it names by id. Keys are the id or UF
 * sigla joined to the environment's value, for both production and homologation. Lookups by code,
 * by UF or for "AN" read the shared map and may return null.
 */
package br.com.zenmeren.cte.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Gerencia todos os ambientes. Os ambientes ficam no arquivo
 * uf-ws-cte-2.00.xml.
 */
public class CTeAmbienteFactory {

	/**
	 * Maps every virtual id and UF sigla to its config. A value is null when a UF has neither its
	 * own element nor a SefazVirtual reference.
	 */
	private final static Map<String, CTeAmbienteConfig> ambientes = new HashMap<String, CTeAmbienteConfig>(30);
	/**
	 * Receives only SefazVirtual entries; configs owned by a UF are never added here.
	 */
	private final static Map<String, CTeAmbienteConfig> ambientesUnicos = new HashMap<String, CTeAmbienteConfig>(30);

	static {
		try {
			String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-cte-2.00.xml");
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);
		} catch (Exception e) {
			// The wrapped exception fails class initialization. The first use gets
			// ExceptionInInitializerError, and later uses get NoClassDefFoundError.
			throw new RuntimeException(e);
		}
	}

	private static void inicializaAmbientes(Document doc) {
		Element ws = doc.getRootElement();
		Map<String, CTeAmbienteConfig> mapSefazVirtual = new HashMap<String, CTeAmbienteConfig>(2);
		// The order is required: virtual environments must already be in mapSefazVirtual when a UF
		// refers to one by id.
		carregarSefazVirtuais(ws, mapSefazVirtual);
		carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	private static void carregarSefazVirtuais(Element ws, Map<String, CTeAmbienteConfig> mapSefazVirtual) {
		List<Element> svs = ws.elements("SefazVirtual");
		for (Element sfv : svs) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			CTeAmbienteConfig svhom = new CTeAmbienteConfig(sfv.element("homologacao"), id, svc, true);
			CTeAmbienteConfig svprod = new CTeAmbienteConfig(sfv.element("producao"), id, svc, true);
			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			// The same instances go into all three maps, so a UF that reuses a virtual environment
			// shares one object with it.
			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);
			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}

	}

	private static void carregarAmbientesUfs(Element ws, Map<String, CTeAmbienteConfig> mapSefazVirtual) {
		List<Element> ufs = ws.elements("UF");

		for (Element uf : ufs) {
			String svc = uf.attributeValue("svc");
			String sigla = uf.element("sigla").getTextTrim();
			Element sv = uf.element("SefazVirtual");

			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			CTeAmbienteConfig aprod = null;
			if (uf.element("producao") != null) {
				aprod = new CTeAmbienteConfig(uf.element("producao"), sigla, svc);
			}

			// There are three cases. With no production element but a SefazVirtual reference, the
			// UF shares the virtual instance. With both, it keeps its own config and merges the
			// virtual one into it. Otherwise it stores aprod, which is null when producao is
			// absent. An id not found in mapSefazVirtual yields null, which is then stored or
			// passed to merge.
			if (aprod == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
			} else if (aprod != null && sv != null) {
				String id = sv.attributeValue("id");
				aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvprod, aprod);
			} else {
				ambientes.put(cvprod, aprod);
			}

			// Homologation follows the same three cases as production.
			CTeAmbienteConfig ahom = null;
			if (uf.element("homologacao") != null) {
				ahom = new CTeAmbienteConfig(uf.element("homologacao"), sigla, svc);
			}

			if (ahom == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
			} else if (ahom != null && sv != null) {
				String id = sv.attributeValue("id");
				ahom.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
				ambientes.put(cvhom, ahom);
			} else {
				ambientes.put(cvhom, ahom);
			}
		}
	}

	private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// Keys are plain concatenation with no separator. Storage and lookup share this rule, so
		// codes must match case exactly.
		return id + ambiente.getValue();
	}

	public static CTeAmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
		// Returns null for an unknown code or for a UF that defines no environment of that type.
		return ambientes.get(montarChave(codigo, ambiente));
	}

	public static CTeAmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		return getAmbiente(uf.getSigla(), ambiente);
	}

	/**
	 * Retorna o ambiente nacional.
	 */
	public static CTeAmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		// Found only if the XML defines a UF or SefazVirtual with the id "AN".
		return ambientes.get(montarChave("AN", ambiente));
	}

	/**
	 * Retorna mapa apenas com os servidores unicos. Ou seja, para as ufs onde
	 * cada uma gerencia seus proprios servidores sua origem não vira neste
	 * mapa.
	 */
	public static Map<String, CTeAmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		// Returns a fresh map, so callers can change it without touching the registry. The config
		// objects inside are the shared instances.
		HashMap<String, CTeAmbienteConfig> map = new HashMap<String, CTeAmbienteConfig>();
		map.putAll(ambientesUnicos);
		return map;
	}
}
