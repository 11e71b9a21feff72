/*
 * Loads the NFC-e 3.10 web-service environments from the classpath resource uf-ws-nfce-3.10.xml
 * once, at class initialisation, into a map keyed by UF sigla or virtual id followed by the tpAmb
 * code. SefazVirtual entries are read first into a side map, so that each UF entry can then point
 * at the virtual entry it names or merge with it. After that the map is only read; a missing key,
 * or a UF with neither its own section nor a virtual one, yields null.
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

public class NFCE3_10AmbienteFactory {
	/**
	 * Filled only inside the static initializer and only read afterwards, and class initialisation
	 * makes its contents visible to all threads. Keys such as SP2 or AN1 come from montarChave.
	 */
	private static final Map<String, NFE3_10AmbienteConfig> ambientes = new HashMap<>(30);

	static {
		try {
			String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-nfce-3.10.xml");
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);
		} catch (Exception e) {
			// A failure to read or parse aborts class initialisation, so every later use of the
			// class fails too.
			throw new RuntimeException(e);
		}
	}

	private static void inicializaAmbientes(final Document doc) {
		final Element ws = doc.getRootElement();
		final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual = new HashMap<>(2);
		// Must run before the UF pass, which looks up virtual entries in mapSefazVirtual.
		carregarSefazVirtuais(ws, mapSefazVirtual);
		carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	private static void carregarSefazVirtuais(final Element ws, final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual) {
		List<Element> sefazesVirtuais = ws.elements("SefazVirtual");
		for (Element sfv : sefazesVirtuais) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			// Virtual entries are built with the virtual flag set, and their id takes the place of
			// a UF sigla.
			NFE3_10AmbienteConfig svhom = new NFE3_10AmbienteConfig(sfv.element("homologacao"), id, svc, true);
			NFE3_10AmbienteConfig svprod = new NFE3_10AmbienteConfig(sfv.element("producao"), id, svc, true);
			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);
			// Virtual entries are also stored under their own id, so a lookup by that id, such as
			// AN, can reach them directly.
			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
		}
	}

	private static void carregarAmbientesUfs(final Element ws, final Map<String, NFE3_10AmbienteConfig> mapSefazVirtual) {
		// Carregando os UFs
		List<Element> ufs = ws.elements("UF");
		for (Element uf : ufs) {
			String svc = uf.attributeValue("svc");
			String sigla = uf.element("sigla").getTextTrim();
			// Optional reference, through its id attribute, to a virtual entry loaded earlier.
			Element sv = uf.element("SefazVirtual");
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			// Produção: usa o ambiente próprio da UF, o da Sefaz Virtual, ou o próprio mesclado com o virtual
			NFE3_10AmbienteConfig aprod = null;
			if (uf.element("producao") != null)
				aprod = new NFE3_10AmbienteConfig(uf.element("producao"), sigla, svc);
			// Without its own production section, the UF key maps to the same virtual config
			// object, shared with every other UF that names that id.
			if (aprod == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
			} else if (aprod != null && sv != null) {
				String id = sv.attributeValue("id");
				// With its own section and a virtual reference, the UF config is merged with the
				// virtual one, and only the UF config is stored under the UF key.
				aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvprod, aprod);
			} else {
				// Reached with only the UF's own section, or with neither; in the second case null
				// is stored under the key.
				ambientes.put(cvprod, aprod);
			}

			// Homologação: mesma regra da produção
			NFE3_10AmbienteConfig ahom = null;
			if (uf.element("homologacao") != null)
				ahom = new NFE3_10AmbienteConfig(uf.element("homologacao"), sigla, svc);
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
		// Concatenates the id and the tpAmb code, so SP with HOMOLOGACAO gives SP2; the capacity 3
		// fits a two-letter id plus one digit.
		return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
	}

	// acesso ao mapa

	public static NFE3_10AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		// Returns null for a UF that is missing from the file or has no section for that
		// environment.
		return ambientes.get(montarChave(uf.getSigla(), ambiente));
	}

	public static NFE3_10AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave("AN", ambiente));
	}
}
