package br.com.zenmeren.mdfe1_00.client.ambiente;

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
 * Static registry of MDF-e 1.00 environments, built once from the classpath file "uf-ws-mdfe.xml"
 * when the class loads. Keys are the code followed by the environment value, e.g. sigla "SP" plus
 * the PRODUCAO value.
 */
public class MDFE1_00AmbienteFactory {

	/**
	 * Lista contendo todos os ambientes dfe, incluindo as sefaz's virtuais.
	 */
	private static final Map<String, MDFE1_00AmbienteConfig> ambientes = new HashMap<>(30);
	/**
	 * Lista contendo apenas os ambientes das sefaz's virtuais.
	 */
	private static final Map<String, MDFE1_00AmbienteConfig> ambientesUnicos = new HashMap<>(30);
	
	static {
		// Any read or parse failure is rethrown unchecked, so the class fails to initialise and
		// every later use of it fails as well.
		try {
			String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-mdfe.xml");
			Document doc = XMLParseUtil.dom4jParseDocument(ufws);
			inicializaAmbientes(doc);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Carrega no mapa todos os ambientes para acesso do serviço que o seu
	 * respectivo.
	 * 
	 * @param doc
	 */
	private static void inicializaAmbientes(Document doc) {
		Element ws = doc.getRootElement();
		
		// Virtual sefaz must be loaded before the UFs, because a UF that points at a SefazVirtual
		// id looks it up in this map.
		Map<String, MDFE1_00AmbienteConfig> mapSefazVirtual = new HashMap<>(2);
		carregarSefazVirtuais(ws, mapSefazVirtual);
    	carregarAmbientesUfs(ws, mapSefazVirtual);
	}

	/**
	 * Carregar a lista de ambiente das UFs no mapa merge com as sefaz virtuais.
	 * 
	 * @param ws
	 * @param mapSefazVirtual
	 */
	@SuppressWarnings("unchecked")
	private static void carregarAmbientesUfs(Element ws, Map<String, MDFE1_00AmbienteConfig> mapSefazVirtual) {
		List<Element> ufs = ws.elements("UF");
		MDFE1_00AmbienteConfig ahom, aprod;
		for(Element uf : ufs) {
			// The svc attribute may be absent. In that case it is passed on as null.
			String svc = uf.attributeValue("svc");
			// A UF without a sigla element throws a NullPointerException here and aborts class
			// loading.
			String sigla = uf.element("sigla").getTextTrim();
			
			Element sv = uf.element("SefazVirtual");
			
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
			
			aprod = null;
			if(uf.element("producao") != null)
				aprod = new MDFE1_00AmbienteConfig(uf.element("producao"), sigla, svc);
			
			// A UF without its own producao element reuses the virtual sefaz instance itself, so
			// both keys map to the same object.
			if(aprod == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
			} else if(aprod != null && sv != null) {
				String id = sv.attributeValue("id");
				aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
				ambientes.put(cvprod, aprod);
			} else {
				ambientes.put(cvprod, aprod);
			}
			
			ahom = null;
			if(uf.element("homologacao") != null)
				ahom = new MDFE1_00AmbienteConfig(uf.element("homologacao"), sigla, svc);
			
			// Same rules as for production, applied to homologacao.
			if(ahom == null && sv != null) {
				String id = sv.attributeValue("id");
				ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
			} else if(ahom != null && sv != null) {
				String id = sv.attributeValue("id");
				ahom.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
				ambientes.put(cvhom, ahom);
			} else {
				ambientes.put(cvhom, ahom);
			}
		}
	}

	/**
	 * Carrega a lista de ambiente das sefaz virtuais no mapa.
	 * 
	 * @param ws
	 * @param mapSefazVirtual
	 */
	@SuppressWarnings("unchecked")
	private static void carregarSefazVirtuais(Element ws, Map<String, MDFE1_00AmbienteConfig> mapSefazVirtual) {
		List<Element> svs = ws.elements("SefazVirtual");
		MDFE1_00AmbienteConfig svhom, svprod;
		// Every SefazVirtual must have both homologacao and producao children. A missing one is
		// passed as null to the constructor.
		for(Element sfv : svs) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			
			svhom = new MDFE1_00AmbienteConfig(sfv.element("homologacao"), id, svc, true);
			svprod = new MDFE1_00AmbienteConfig(sfv.element("producao"), id, svc, true);
			
			String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
			String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
			
			mapSefazVirtual.put(cvhom, svhom);
			mapSefazVirtual.put(cvprod, svprod);
			
			ambientes.put(cvhom, svhom);
			ambientes.put(cvprod, svprod);
			
			// Only virtual sefaz go into ambientesUnicos. The UF entries never do.
			ambientesUnicos.put(cvhom, svhom);
			ambientesUnicos.put(cvprod, svprod);
		}
	}

	private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// Plain concatenation, so a null id yields the key prefix "null".
		return id+""+ambiente.getValue();
	}

	/**
	 * @param codigo
	 *            código da UF ou da sefaz virtual
	 * @param ambiente
	 * @return retornar a instancia da fábrica de clients baseado no ambiente da
	 *         uf.
	 */
	public static MDFE1_00AmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
		// Returns null for an unknown code, or for a UF that declares neither its own nor a
		// virtual environment.
		return ambientes.get(montarChave(codigo, ambiente));
	}

	/**
	 * 
	 * @param uf
	 * @param ambiente
	 * @return retornar a instancia da fábrica de clients baseado no ambiente da
	 *         uf.
	 */
	public static MDFE1_00AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		return getAmbiente(uf.getSigla(), ambiente);
	}
	
	/**
	 * Retorna todos os ambientes para fabricação de manipulação de arquivos DFe's.
	 * @param ambiente
	 * @return 
	 */
	public static Map<String, MDFE1_00AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		// The ambiente argument is ignored. The result is a fresh copy of both homologation and
		// production virtual entries, and changes to it do not affect the registry.
		Map<String, MDFE1_00AmbienteConfig> map = new HashMap<>();
		map.putAll(ambientesUnicos);
		return map;
	}
	
	/**
	 * Expects an entry with id or sigla "AN" in the XML.
	 */
	public static MDFE1_00AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave("AN", ambiente));
	}
	
	/**
	 * Expects an entry with id or sigla "CO" in the XML.
	 */
	@Deprecated
	public static MDFE1_00AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave("CO", ambiente));
	}

}
