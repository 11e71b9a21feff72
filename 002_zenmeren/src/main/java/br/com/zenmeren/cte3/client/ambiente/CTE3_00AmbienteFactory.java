/*
 * Loads every CT-e 3.00 environment once, in a static block, from the classpath file
 * uf-ws-cte-3.00.xml, and serves lookups by a key built from an id or UF sigla plus the
 * environment type value. Loading runs in two passes: SefazVirtual blocks first, stored under
 * their own ids, then UF blocks, whose configs are merged with or replaced by the virtual config
 * they reference. AMBIENTES backs every lookup, while AMBIENTES_UNICOS holds only the virtual
 * entries. Any read or parse failure is rethrown from class initialization, which leaves the class
 * unusable.
 */
package br.com.zenmeren.cte3.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class CTE3_00AmbienteFactory {

    /**
     * Keys come from montarChave; a UF key may map to null, or to the same instance stored under a
     * virtual id.
     */
    private static final Map<String,CTE3_00AmbienteConfig> AMBIENTES = new HashMap<String,CTE3_00AmbienteConfig>(30);
    private static final Map<String,CTE3_00AmbienteConfig> AMBIENTES_UNICOS = new HashMap<String,CTE3_00AmbienteConfig>(30);

    private static final String HOMOLOGACAO = "homologacao";
    private static final String PRODUCAO = "producao";

    static {
        try {
            String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-cte-3.00.xml");
            Document doc = XMLParseUtil.dom4jParseDocument(ufws);
            inicializaAmbientes(doc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void inicializaAmbientes(Document doc) {
        Element ws = doc.getRootElement();
        // Used only during loading, so UF blocks can find virtual configs by id and environment.
        Map<String, CTE3_00AmbienteConfig> mapSefazVirtual = new HashMap<String, CTE3_00AmbienteConfig>(2);

        // Virtual configs must be loaded first, because the UF pass looks them up in
        // mapSefazVirtual; reversed, every reference would resolve to null.
        carregarSefazVirtuais(ws, mapSefazVirtual);

        carregarAmbientesUfs(ws, mapSefazVirtual);
    }

    private static void carregarSefazVirtuais(Element ws, Map<String, CTE3_00AmbienteConfig> mapSefazVirtual) {
        List<Element> svs = ws.elements("SefazVirtual");
        for (Element sfv: svs) {
            String id = sfv.attributeValue("id");
            String svc = sfv.attributeValue("svc");
            CTE3_00AmbienteConfig svhom = new CTE3_00AmbienteConfig(sfv.element(HOMOLOGACAO), id, svc, true);
            CTE3_00AmbienteConfig svprod = new CTE3_00AmbienteConfig(sfv.element(PRODUCAO), id, svc, true);

            // The key is the id followed by the environment value, so one id yields two distinct
            // keys.
            String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
            String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
            mapSefazVirtual.put(cvhom, svhom);
            mapSefazVirtual.put(cvprod, svprod);

            AMBIENTES.put(cvhom, svhom);
            AMBIENTES.put(cvprod, svprod);

            AMBIENTES_UNICOS.put(cvhom, svhom);
            AMBIENTES_UNICOS.put(cvprod, svprod);
        }
    }

    private static void carregarAmbientesUfs(Element ws, Map<String, CTE3_00AmbienteConfig> mapSefazVirtual) {
        List<Element> ufs = ws.elements("UF");
        for (Element uf : ufs) {
            String svc =  uf.attributeValue("svc");
            // Each UF element needs a sigla child; without one, getTextTrim is called on null and
            // the NullPointerException aborts loading.
            String sigla =  uf.element("sigla").getTextTrim();
            Element sv = uf.element("SefazVirtual");

            String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
            String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);

            CTE3_00AmbienteConfig aprod = carregarAmbienteConfig(uf, svc, sigla, PRODUCAO);
            carregarAmbienteSefazVirtual(mapSefazVirtual, sv, cvprod, aprod, TIPO_AMBIENTE.PRODUCAO);

            CTE3_00AmbienteConfig ahom = carregarAmbienteConfig(uf, svc, sigla, HOMOLOGACAO);
            carregarAmbienteSefazVirtual(mapSefazVirtual, sv, cvhom, ahom, TIPO_AMBIENTE.HOMOLOGACAO);
        }
    }

    /**
     * There are three cases: with no config of its own but a virtual reference, the key points at
     * the shared virtual config; with both, the UF config is merged with the virtual one and
     * stored; otherwise the UF config is stored as it is, possibly null. A reference id missing
     * from mapSefazVirtual yields null for the put or the merge.
     */
    private static void carregarAmbienteSefazVirtual(Map<String, CTE3_00AmbienteConfig> mapSefazVirtual, Element sefazVirtual, String chave, CTE3_00AmbienteConfig ambConfig, TIPO_AMBIENTE tipoAmbiente) {
        if(ambConfig == null && sefazVirtual != null) {
            String id = sefazVirtual.attributeValue("id");
            // Stores the very instance held under the virtual key, so it is shared by that key and
            // every UF that falls back to it.
            AMBIENTES.put(chave, mapSefazVirtual.get(montarChave(id, tipoAmbiente)));
        } else if(ambConfig != null && sefazVirtual != null) {
            String id = sefazVirtual.attributeValue("id");
            ambConfig.merge(mapSefazVirtual.get(montarChave(id, tipoAmbiente)));
            AMBIENTES.put(chave, ambConfig);
        } else {
            AMBIENTES.put(chave, ambConfig);
        }
    }

    /**
     * Returns null when the UF has no child for this environment, which lets the caller fall back
     * to the virtual config.
     */
    private static CTE3_00AmbienteConfig carregarAmbienteConfig(Element uf, String svc, String sigla, String ambiente) {
        if(uf.element(ambiente) != null) {
            return new CTE3_00AmbienteConfig(uf.element(ambiente), sigla, svc);
        } else {
            return null;
        }
    }

    /**
     * The result is non-null only if the XML defines "AN" as a SefazVirtual id or as a UF sigla.
     */
    public static CTE3_00AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
        return AMBIENTES.get(montarChave("AN",ambiente));
    }

    private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
        // String.valueOf turns a null id into "null" instead of throwing, so an id-less
        // SefazVirtual is stored under "null" plus the value.
        return new StringBuilder(String.valueOf(id)).append(ambiente.getValue()).toString();
    }

    public static CTE3_00AmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
        // Returns null for an unknown code, or for an environment the file does not define for
        // that code.
        return AMBIENTES.get(montarChave(codigo, ambiente));
    }

    public static CTE3_00AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
        return getAmbiente(uf.getSigla(), ambiente);
    }

    public static Map<String,CTE3_00AmbienteConfig> getAmbientes() {
        // Copies only the virtual entries into a new map, so callers can change the map freely;
        // the config objects inside are still shared.
        return new HashMap<String,CTE3_00AmbienteConfig>(AMBIENTES_UNICOS);
    }

}
