package br.com.zenmeren.mdfe3_00.client.ambiente;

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
 * Same loading rules as the 1.00 factory, but it reads "uf-ws-mdfe-3.00.xml" and builds 3.00
 * configs. Keys are the code concatenated with the environment value.
 */
public class MDFE3_00AmbienteFactory {

	/**
	 * Lista contendo todos os ambientes dfe, incluindo as sefaz's virtuais.
	 */
	private static final Map<String, MDFE3_00AmbienteConfig> ambientes = new HashMap<>(30);
	/**
	 * Lista contendo apenas os ambientes das sefaz's virtuais.
	 */
	private static final Map<String, MDFE3_00AmbienteConfig> ambientesUnicos = new HashMap<>(30);
	
	static {
		// A failure here leaves the class unusable, and each later access throws an error.
		try {
			String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-mdfe-3.00.xml");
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
		
		// Virtual sefaz are loaded first so that UF entries can refer to them by id.
		Map<String, MDFE3_00AmbienteConfig> mapSefazVirtual = new HashMap<>(2);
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
	private static void carregarAmbientesUfs(Element ws, Map<String, MDFE3_00AmbienteConfig> mapSefazVirtual) {
		List<Element> ufs = ws.elements("UF");
		MDFE3_00AmbienteConfig ahom, aprod;
		for(Element uf : ufs) {
			String svc = uf.attributeValue("svc");
			// A missing sigla element throws a NullPointerException and aborts class loading.
			String sigla = uf.element("sigla").getTextTrim();
			
			Element sv = uf.element("SefazVirtual");
			
			String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
			String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
			
			aprod = null;
			if(uf.element("producao") != null)
				aprod = new MDFE3_00AmbienteConfig(uf.element("producao"), sigla, svc);
			
			// Without its own producao, the UF shares the virtual instance under its own key.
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
				ahom = new MDFE3_00AmbienteConfig(uf.element("homologacao"), sigla, svc);
			
			// Same rules applied to homologacao.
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
	private static void carregarSefazVirtuais(Element ws, Map<String, MDFE3_00AmbienteConfig> mapSefazVirtual) {
		List<Element> svs = ws.elements("SefazVirtual");
		MDFE3_00AmbienteConfig svhom, svprod;
		for(Element sfv : svs) {
			String id = sfv.attributeValue("id");
			String svc = sfv.attributeValue("svc");
			
			// Both children are expected. A missing one is passed as null.
			svhom = new MDFE3_00AmbienteConfig(sfv.element("homologacao"), id, svc, true);
			svprod = new MDFE3_00AmbienteConfig(sfv.element("producao"), id, svc, true);
			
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

	private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
		// A null id produces a key that begins with "null".
		return id+""+ambiente.getValue();
	}

	/**
	 * @param codigo
	 *            código da UF ou da sefaz virtual
	 * @param ambiente
	 * @return retornar a instancia da fábrica de clients baseado no ambiente da
	 *         uf.
	 */
	public static MDFE3_00AmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
		// Returns null for unknown codes or for UFs with no configured environment.
		return ambientes.get(montarChave(codigo, ambiente));
	}

	/**
	 * 
	 * @param uf
	 * @param ambiente
	 * @return retornar a instancia da fábrica de clients baseado no ambiente da
	 *         uf.
	 */
	public static MDFE3_00AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
		return getAmbiente(uf.getSigla(), ambiente);
	}
	
	/**
	 * Retorna todos os ambientes para fabricação de manipulação de arquivos DFe's.
	 * @param ambiente
	 * @return 
	 */
	public static Map<String, MDFE3_00AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
		// The ambiente argument is ignored. The method returns a fresh copy holding all virtual
		// entries for both environments.
		Map<String, MDFE3_00AmbienteConfig> map = new HashMap<>();
		map.putAll(ambientesUnicos);
		return map;
	}
	
	/**
	 * Depends on an "AN" entry existing in the XML.
	 */
	public static MDFE3_00AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave("AN", ambiente));
	}
	
	/**
	 * Depends on a "CO" entry existing in the XML.
	 */
	@Deprecated
	public static MDFE3_00AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
		return ambientes.get(montarChave("CO", ambiente));
	}

}
