/*
 * Builds, once at class load, a table of NFC-e web-service environment configs read from an XML
 * resource on the classpath, keyed by a UF sigla or virtual Sefaz id joined with the environment
 * type. The static block parses the file and registers every SefazVirtual entry's homologation and
 * production configs first. It then registers the UF entries, each of which uses its own config,
 * its own config merged with a referenced virtual Sefaz, or that virtual config itself. After
 * loading, the public getters only read the maps.
 */
package br.com.zenmeren.nfe4_00.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NFCE4_00AmbienteFactory {

	private static final Logger LOG = LoggerFactory.getLogger(NFCE4_00AmbienteFactory.class);
	/**
	 * Keys are built by montarChave. A value can be null when a UF has neither its own element nor
	 * a SefazVirtual reference for that environment. Both maps are filled only from the static
	 * initializer.
	 */
	private static final Map<String ,NFE4_00AmbienteConfig> ambientes =
		new HashMap<>(30);
	//para os métodos que devolvem vários ambientes, devemos filtrá-los p/
	//eliminar duplicidades.
	private static final Map<String,NFE4_00AmbienteConfig> ambientesUnicos =
		new HashMap<>(30);

	private static final String ARQUIVO_UF_WS = "uf-ws-nfce-4.00.xml";

	static {
		//LENDO O ARQUIVO UF-WS DE NFC-E
		try {
			String ufws =
				Arquivo.lerResourceRelativoClasspathString(ARQUIVO_UF_WS);
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);

		} catch (Exception e) {
			LOG.error("Falha ao ler ou processar o arquivo " +
				ARQUIVO_UF_WS, e);
			// Throwing inside a static initializer makes class loading fail with
			// ExceptionInInitializerError, so every later use of the class fails instead of seeing
			// empty maps.
			throw new RuntimeException(e);
		}
	}

	private static void inicializaAmbientes(final Document doc) {
		final Element ws = doc.getRootElement();
		Map<String ,NFE4_00AmbienteConfig> mapSefazVirtual = new HashMap<String ,NFE4_00AmbienteConfig>(2);
		// Virtual Sefaz entries must be loaded first, because carregarAmbientesUfs resolves each
		// UF's SefazVirtual reference through mapSefazVirtual.
		carregarSefazVirtuais(ws, mapSefazVirtual);
		carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	private static void carregarSefazVirtuais(final Element ws, final Map<String ,NFE4_00AmbienteConfig> mapSefazVirtual) {
		//carregar SEFAZVIRTUAIS
		//SVS e SVC são tratados como UF comuns.
		final List<Element> sefazesVirtuais =
			ws.elements("SefazVirtual");
		for (Element sfv : sefazesVirtuais) {
			final String id = sfv.attributeValue("id");
			final String svc = sfv.attributeValue("svc");
			NFE4_00AmbienteConfig svhom;
			NFE4_00AmbienteConfig svprod;

			// The true flag marks these configs as virtual; the three-argument constructor used
			// for UF entries passes false.
			svhom = new NFE4_00AmbienteConfig(sfv.element("homologacao"),
				id, svc, true);
			svprod = new NFE4_00AmbienteConfig(sfv.element("producao"),
				id, svc, true);

			final String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			final String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			mapSefazVirtual.put(cvhom,svhom);
			mapSefazVirtual.put(cvprod,svprod);

			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
			// ambientesUnicos receives only these virtual configs, never UF entries, so
			// getAmbientes yields each of them once per environment.
			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}
	}

	private static void carregarAmbientesUfs(final Element ws, final Map<String ,NFE4_00AmbienteConfig> mapSefazVirtual) {
		final List<Element> ufs = ws.elements("UF");
		for (Element uf : ufs) {
			final String svc = uf.attributeValue("svc");
			// A UF element without a sigla child makes element return null and this call throw,
			// which aborts class initialization.
			final String sigla = uf.element("sigla").getTextTrim();
			final Element sv = uf.element("SefazVirtual");
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			NFE4_00AmbienteConfig aprod = null;
			if (uf.element("producao") != null)
			{
				aprod = new NFE4_00AmbienteConfig(uf.element("producao"), sigla, svc);
			}

			// There are three cases. If there is no producao element but there is a SefazVirtual
			// reference, the UF key points at the same shared virtual config instance. If both
			// exist, the UF's own config is merged with the virtual one. Otherwise the UF's own
			// config is stored.
			if (aprod == null && sv != null) {
				final String id = sv.attributeValue("id");
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
			}
			else if (aprod != null && sv != null) {
				final String id = sv.attributeValue("id");
				aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvprod, aprod);
			}
			else {
				// For example, a UF with neither producao nor SefazVirtual stores null under its
				// key, so getAmbiente returns null for it.
				ambientes.put(cvprod, aprod);
			}
			
			NFE4_00AmbienteConfig ahom = null;
			if (uf.element("homologacao") != null)
			{
				ahom = new NFE4_00AmbienteConfig(uf.element("homologacao"), sigla, svc);
			}
			// The same three-way choice as for production, applied to homologation.
			if (ahom == null && sv != null) {
				final String id = sv.attributeValue("id");
				ambientes.put(cvhom,  mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
			}
			else if (ahom != null && sv != null) {
				final String id = sv.attributeValue("id");
				ahom.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
				ambientes.put(cvhom, ahom);
			}
			else {
				ambientes.put(cvhom, ahom);
			}
		}
	}

	private static String montarChave(final String id, final TIPO_AMBIENTE ambiente) {
		// String.valueOf turns a null id into "null", so building a key never throws; the
		// environment's value is appended directly after the id.
		return new StringBuilder(String.valueOf(id)).append(ambiente.getValue()).toString();
	}

	public static NFE4_00AmbienteConfig getAmbiente(final UF uf, final TIPO_AMBIENTE ambiente) {
		// A plain lookup that returns null for any UF and environment pair the file did not
		// define.
		return ambientes.get(montarChave(uf.getSigla(), ambiente));
	}

	public static NFE4_00AmbienteConfig getAmbiente(final String uf, final TIPO_AMBIENTE ambiente) {
		return getAmbiente(UF.fromSigla(uf),ambiente);
	}

	/** Retorna o ambiente SCAN (código CO)*/
	@Deprecated
	public static NFE4_00AmbienteConfig getAmbienteScan(final TIPO_AMBIENTE ambiente) {
		// This relies on the XML containing an entry with the fixed id "CO"; otherwise it returns
		// null.
		return ambientes.get(montarChave("CO", ambiente));
	}

	/** Retorna o ambiente nacional (código AN)*/
	public static NFE4_00AmbienteConfig getAmbienteNacional(final TIPO_AMBIENTE ambiente) {
		// This relies on the XML containing an entry with the fixed id "AN"; otherwise it returns
		// null.
		return ambientes.get(montarChave("AN", ambiente));
	}

	/**
	 * Retorna uma cópia dos ambientes das Sefaz virtuais, de produção e de
	 * homologação; o tipo de ambiente informado não é considerado.
	 */
	public static Map<String,NFE4_00AmbienteConfig> getAmbientes(final TIPO_AMBIENTE ambiente) {
		// A new HashMap is built on each call, so callers can add or remove entries without
		// touching ambientesUnicos; the config objects inside are still shared.
		return new HashMap<String,NFE4_00AmbienteConfig>(ambientesUnicos);
	}
}
