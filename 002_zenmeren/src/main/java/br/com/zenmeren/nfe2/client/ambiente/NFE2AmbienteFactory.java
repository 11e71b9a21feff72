/*
 * Builds, once at class load, a registry of NF-e 2.00 environment configs read from
 * uf-ws-nfe-2.00.xml. Each entry is keyed by a state sigla or a virtual-SEFAZ id plus the
 * environment type. The static block finds and parses the file. Then inicializaAmbientes loads the
 * SefazVirtual blocks before the UF blocks, because a UF can reuse or merge a virtual config found
 * by its id. The static getters only read the two maps, and the shown code writes to them only
 * during initialization.
 */
package br.com.zenmeren.nfe2.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class NFE2AmbienteFactory {

	/**
	 * Holds every loaded key, for both virtual ids and UF siglas. A value can be null when a UF
	 * has neither its own block nor a SefazVirtual reference.
	 */
	private static final Map<String, NFE2AmbienteConfig> ambientes = new HashMap<String, NFE2AmbienteConfig>(30);
	/**
	 * Holds only the virtual SEFAZ configs, which are the source for getAmbientes.
	 */
	private static final Map<String, NFE2AmbienteConfig> ambientesUnicos = new HashMap<String, NFE2AmbienteConfig>(30);
	private static final Logger log = Logger.getLogger(NFE2AmbienteFactory.class);

	static {
        try {
            //-1) pegar o arquivo resource como inputstream
            String ufwsnfe2 = null;
            log.debug("Inicializando os facades de NFE atraves do uf-ws-nfe-2.00.xml");
            String caminhoUFWS = Arquivo.garantirBarraInicio("uf-ws-nfe-2.00.xml");
            log.debug(caminhoUFWS);
            // Up to four loaders are tried in turn. The first three return a stream, and the last
            // returns the text directly.
            InputStream stream = NFE2AmbienteFactory.class.getClass().getResourceAsStream(caminhoUFWS);
            if (stream == null) {
                log.debug("Nao consegui obter o arquivo uf-ws-nfe-2.00.xml do classpath da aplicacao");
                log.debug("Tentarei com getInputStreamArquivoEmJar");
                stream = Arquivo.getInputStreamArquivoEmJar(caminhoUFWS);
                if (stream == null) {
                    log.debug("Nao consegui obter do jar");
                    log.debug("Tentarei com o metodo getInputStreamRelativoClasspath");
                    stream = Arquivo.getInputStreamRelativoClasspath(caminhoUFWS);
                    if (stream == null) {
                        log.debug("Nao consegui obter arquivo");
                        log.debug("Tentarei com lerResourceRelativoClasspathString");
                        ufwsnfe2 = Arquivo.lerResourceRelativoClasspathString(caminhoUFWS);
                    }
                }
            }

            //0)Para temos uma string
            if(ufwsnfe2 == null) {
                // Reached only when the text was not read directly, so the content comes from
                // whichever stream succeeded.
                ufwsnfe2 = IOUtils.toString(stream, "UTF-8");
            }
            //1) fecho o arquivo
            if (stream != null) {
                // stream stays null when the last fallback supplied the text, which is why it is
                // checked before closing.
                stream.close();
            }
            //2) parsear
            Document doc = XMLParseUtil.dom4jParseDocument(ufwsnfe2);
            //3) inicializar ambientes
            inicializaAmbientes(doc);
        } catch (Exception e) {
            // Any failure while loading or parsing makes class initialization fail, so the factory
            // is unusable without a readable, parseable file.
            throw new RuntimeException(e);
        }
	}

	private static void inicializaAmbientes(Document doc) {
		Element ws = doc.getRootElement();
		// Holds only the virtual configs, two keys per id, so the UF pass can resolve its
		// references.
		Map<String, NFE2AmbienteConfig> mapSefazVirtual = new HashMap<String, NFE2AmbienteConfig>(2);
		// Must run first. carregarAmbientesUfs reads this map and would find nothing if the calls
		// were swapped.
		carregarSefazVirtuais(ws, mapSefazVirtual);
		carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	private static void carregarAmbientesUfs(Element ws, Map<String, NFE2AmbienteConfig> mapSefazVirtual) {
		List<Element> ufs = ws.elements("UF");
		for (Element uf : ufs) {
			String svc = uf.attributeValue("svc");
			// Every UF block needs a sigla child. Without one, getTextTrim is called on null and
			// initialization fails.
			String sigla = uf.element("sigla").getTextTrim();
			Element sv = uf.element("SefazVirtual");
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

			NFE2AmbienteConfig aprod = null;
			if (uf.element("producao") != null) {
				aprod = new NFE2AmbienteConfig(uf.element("producao"), sigla, svc);
			}
			// There are three cases. With no producao block of its own, the UF key points to the
			// same virtual config object. With both, the virtual config is passed to the UF
			// config's merge. Otherwise the UF's own config, possibly null, is stored.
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

			NFE2AmbienteConfig ahom = null;
			if (uf.element("homologacao") != null) {
				ahom = new NFE2AmbienteConfig(uf.element("homologacao"), sigla, svc);
			}
			// Applies the same three cases to homologacao. The continue statements skip the final
			// put once a SefazVirtual reference has been handled.
			if (ahom == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
				continue;
			}
			if (ahom != null && sv != null) {
				String id = sv.attributeValue("id");
				ahom.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
				ambientes.put(cvhom, ahom);
				continue;
			}
			// Reached only when there is no SefazVirtual element. ahom is null if the UF also has
			// no homologacao block.
			ambientes.put(cvhom, ahom);
		}
	}

	@SuppressWarnings("unchecked")
	private static void carregarSefazVirtuais(Element ws, Map<String, NFE2AmbienteConfig> mapSefazVirtual) {
		List<Element> sefazesVirtuais = ws.elements("SefazVirtual");
		for (Element sfv : sefazesVirtuais) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			// Both children are read unconditionally and built with virtual set to true, using the
			// id in place of a sigla.
			NFE2AmbienteConfig svhom = new NFE2AmbienteConfig(sfv.element("homologacao"), id, svc, true);
			NFE2AmbienteConfig svprod = new NFE2AmbienteConfig(sfv.element("producao"), id, svc, true);
			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);
			// Virtual configs can also be found through getAmbiente by their id. A later UF whose
			// sigla equals that id would replace them in ambientes, but not in ambientesUnicos.
			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}
	}

	private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// Concatenates the id with the environment's value, so siglas and virtual ids share one
		// key space. The capacity 3 is only the starting size and grows as needed.
		return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
	}

	public static NFE2AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		return getAmbiente(uf.getSigla(), ambiente);
	}

	public static NFE2AmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
		// Returns null for an unknown code, and also when the entry was stored as null.
		return ambientes.get(montarChave(codigo, ambiente));
	}

	@Deprecated
	public static NFE2AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
		// Looks up under the fixed code "CO", using the same key scheme as any sigla.
		return ambientes.get(montarChave("CO", ambiente));
	}

	public static NFE2AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		// Looks up under the fixed code "AN".
		return ambientes.get(montarChave("AN", ambiente));
	}

	public static Map<String, NFE2AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		HashMap<String, NFE2AmbienteConfig> map = new HashMap<String, NFE2AmbienteConfig>();
		// Each call returns a new map holding only the virtual configs. Changing it leaves the
		// registry unchanged, although the config objects themselves are shared.
		map.putAll(ambientesUnicos);
		return map;
	}
}
