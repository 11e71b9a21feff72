/*
 * Loads the classpath resource uf-ws-nfce-3.00.xml once, when the class is initialized, and turns
 * it into static lookup tables of NFE3AmbienteConfig. Each key is an id or UF sigla joined with
 * the environment value. SefazVirtual elements are read first, so UF elements that point at one
 * can share its config objects. Other UFs get their own producao and homologacao configs. The
 * getters only read these maps, which nothing changes after initialization.
 */
package br.com.zenmeren.nfe3.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class NFCE3AmbienteFactory {
	/**
	 * Every key the getters can resolve: each SefazVirtual id and each UF sigla, once per
	 * environment. A UF bound to a SefazVirtual points at the very same instance as the virtual's
	 * own entry.
	 */
	private static final Map<String, NFE3AmbienteConfig> ambientes = new HashMap<>(
			30);
	/**
	 * Holds each distinct config once: SefazVirtual entries and standalone UFs, but not UFs that
	 * reuse a virtual's config.
	 */
	private static final Map<String, NFE3AmbienteConfig> ambientesUnicos = new HashMap<>(
			30);

	static {
		try {
			final String ufws = Arquivo
					.lerResourceRelativoClasspathString("uf-ws-nfce-3.00.xml");
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);
		}
		catch (Exception e) {
			// Any read or parse failure is rethrown unchecked, so class initialization fails and
			// the factory cannot be used at all.
			throw new RuntimeException(e);
		}
	}

	private static void inicializaAmbientes(Document doc) {
		Element ws = doc.getRootElement();

		// Temporary index, used only during this call, that resolves UF references to virtuals; it
		// must be filled before the UF loop reads it.
		Map<String, NFE3AmbienteConfig> mapSefazVirtual = new HashMap<>(2);

		// Loop sefaz virtuais, montado as configurações
		List<Element> sefazesVirtuais = ws.elements("SefazVirtual");
		for (Element sfv : sefazesVirtuais) {
			String id = sfv.attributeValue("id");
			NFE3AmbienteConfig svhom = new NFE3AmbienteConfig(sfv.element("homologacao"), id,
					true);
			NFE3AmbienteConfig svprod = new NFE3AmbienteConfig(sfv.element("producao"), id,
					true);

			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);

			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);

			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);

			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}

		// Loop das UF, criando configuração, caso não seja SefazVirtual
		List<Element> ufs = ws.elements("UF");
		for (Element uf : ufs) {
			String sigla = uf.element("sigla").getTextTrim();
			// A nested SefazVirtual child marks the UF as served by a shared virtual, and its id
			// attribute selects which one.
			Element sv = uf.element("SefazVirtual");
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			// Se não é um SefazVirtual, monta as configurações na mão
			if (sv == null) {
				NFE3AmbienteConfig aprod = new NFE3AmbienteConfig(uf.element("producao"), sigla);
				NFE3AmbienteConfig ahom = new NFE3AmbienteConfig(uf.element("homologacao"), sigla);
				ambientes.put(cvprod, aprod);
				ambientes.put(cvhom, ahom);

				ambientesUnicos.put(cvprod, aprod);
				ambientesUnicos.put(cvhom, ahom);
			}
			// Se sefaz virtua, deve reutilizar as configurações
			else {
				String id = sv.attributeValue("id");
				// If the id was never declared as a SefazVirtual element, get yields null and the
				// UF's key maps to null.
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
			}

		}
	}

	private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// Joins id and environment value with no separator; the capacity 3 is only an initial size
		// and grows as needed.
		return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
	}

	public static NFE3AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave(uf.getSigla(), ambiente));
	}

	public static NFE3AmbienteConfig getAmbiente(String uf, TIPO_AMBIENTE ambiente) {
		// Converts the text through UF.fromSigla, and the overload then builds the key from that
		// UF's getSigla.
		return getAmbiente(UF.fromSigla(uf), ambiente);
	}

	@SuppressWarnings("javadoc")
	@Deprecated
	public static NFE3AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
		// Resolves the literal id CO like any other key, giving null unless the resource declares
		// that id.
		return ambientes.get(montarChave("CO", ambiente));
	}

	public static NFE3AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		// Resolves the literal id AN the same way, with null when the resource lacks it.
		return ambientes.get(montarChave("AN", ambiente));
	}

	public static Map<String, NFE3AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		// Returns a fresh copy of the distinct configs for both environments, so callers can
		// change it without touching the factory's map.
		HashMap<String, NFE3AmbienteConfig> map = new HashMap<>();
		map.putAll(ambientesUnicos);
		return map;
	}
	
}
