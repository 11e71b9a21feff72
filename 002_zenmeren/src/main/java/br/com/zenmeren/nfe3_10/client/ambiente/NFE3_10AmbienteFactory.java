/*
 * Builds a lookup table of NFe 3.10 web service configurations once, when the class loads, from
 * the classpath XML uf-ws-nfe-3.10.xml, and serves entries by a key made of a code plus an
 * environment value. The static block parses the document and loads the SefazVirtual entries
 * first, then the UF entries, which may point at a virtual entry or be merged with one. Every
 * lookup reads the two static maps filled here, and no shown method writes them after
 * initialization.
 */
package br.com.zenmeren.nfe3_10.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class NFE3_10AmbienteFactory {
	/**
	 * Holds every SefazVirtual and every UF entry, and a UF entry replaces a virtual one that has
	 * the same key. A UF with neither its own element nor a SefazVirtual gets its key mapped to
	 * null, which get cannot tell apart from a missing key.
	 */
	private static final Map<String, NFE3_10AmbienteConfig> ambientes = new HashMap<>(30);
	/**
	 * Holds only the SefazVirtual configurations, never UF entries, and is the source of
	 * getAmbientes.
	 */
	private static final Map<String, NFE3_10AmbienteConfig> ambientesUnicos = new HashMap<>(30);

	static {
		// Any failure here, such as a missing resource or a UF without a sigla, is wrapped in a
		// RuntimeException, which the JVM reports as ExceptionInInitializerError, and the class
		// then cannot be used.
		try {
			String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-nfe-3.10.xml");
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private static void inicializaAmbientes(final Document doc) {
		final Element ws = doc.getRootElement();
		// Used only while loading, so UF elements can find their virtual configuration by id; it
		// is dropped afterwards.
		final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual = new HashMap<>(2);
		// Must run before carregarAmbientesUfs, otherwise every SefazVirtual lookup made for a UF
		// returns null.
		carregarSefazVirtuais(ws, mapSefazVirtual);
		carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	private static void carregarSefazVirtuais(final Element ws, final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual) {
		List<Element> sefazesVirtuais = ws.elements("SefazVirtual");
		for (Element sfv : sefazesVirtuais) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			NFE3_10AmbienteConfig svhom = new NFE3_10AmbienteConfig(sfv.element("homologacao"), id, svc, true);
			NFE3_10AmbienteConfig svprod = new NFE3_10AmbienteConfig(sfv.element("producao"), id, svc, true);
			// The key is the id followed directly by what getValue returns, with no separator, and
			// the same function builds the keys the public getters look up, so both sides always
			// agree.
			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);
			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}
	}

	private static void carregarAmbientesUfs(final Element ws, final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual) {
		// Carregando os UFs
		List<Element> ufs = ws.elements("UF");
		for (Element uf : ufs) {
			String svc = uf.attributeValue("svc");
			// getTextTrim strips the surrounding whitespace, and a UF without a sigla element
			// throws NullPointerException, which aborts class initialization.
			String sigla = uf.element("sigla").getTextTrim();
			Element sv = uf.element("SefazVirtual");
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			// Produção: usa o ambiente próprio da UF, o da Sefaz Virtual, ou o próprio mesclado com o virtual
			NFE3_10AmbienteConfig aprod = null;
			if (uf.element("producao") != null)
				aprod = new NFE3_10AmbienteConfig(uf.element("producao"), sigla, svc);
			// There are three outcomes. With no own element but a SefazVirtual, the shared virtual
			// instance itself is stored under the UF key. With both, the virtual config is merged
			// into the UF's own one. Otherwise the UF's own config, or null, is stored. An id that
			// names no loaded SefazVirtual yields null from the map.
			if (aprod == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
			} else if (aprod != null && sv != null) {
				String id = sv.attributeValue("id");
				// The UF's own instance receives the merge and is the object stored, not the
				// virtual one.
				aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvprod, aprod);
			} else {
				ambientes.put(cvprod, aprod);
			}

			// Homologação: mesma regra da produção
			NFE3_10AmbienteConfig ahom = null;
			if (uf.element("homologacao") != null)
				ahom = new NFE3_10AmbienteConfig(uf.element("homologacao"), sigla, svc);
			// This repeats the production decision on its own, so a UF may have its own
			// homologation config but a virtual production one, or the reverse.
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
		// The capacity 3 is only an initial size, and StringBuilder grows as needed.
		return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
	}

	// acesso ao mapa

	public static NFE3_10AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		// Delegates by sigla, so it matches keys that were built from the XML sigla text.
		return getAmbiente(uf.getSigla(), ambiente);
	}

	public static NFE3_10AmbienteConfig getAmbiente(String uf, TIPO_AMBIENTE ambiente) {
		// Returns null both for an unknown UF and for a UF loaded with no config for that
		// environment.
		return ambientes.get(montarChave(uf, ambiente));
	}

	@Deprecated
	public static NFE3_10AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
		// Resolves only if the XML declared a SefazVirtual or UF with the code CO.
		return ambientes.get(montarChave("CO", ambiente));
	}

	public static NFE3_10AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		// Resolves only if the XML declared a SefazVirtual or UF with the code AN.
		return ambientes.get(montarChave("AN", ambiente));
	}

	/**
	 * The argument is ignored. The result is a fresh HashMap holding the virtual configs for both
	 * environments, so callers may change the map, but the config objects inside it are the shared
	 * ones.
	 */
	public static Map<String, NFE3_10AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		HashMap<String, NFE3_10AmbienteConfig> map = new HashMap<>();
		// Retorna todos os ambientes únicos, independente do tipo de ambiente informado
		map.putAll(ambientesUnicos);
		return map;
	}
}
