/*
 * Loads the MDF-e web service endpoints once, at class initialization, from the uf-ws-mdfe.xml
 * classpath resource and caches one config per place and environment. SefazVirtual elements are
 * read first and each yields a virtual pair for homologação and produção. UF elements then either
 * build their own pair or reuse a virtual pair named by id. Every lookup uses the same key, the id
 * or sigla followed by the environment's getValue() text, and both maps are only filled during
 * static initialization.
 */
package br.com.zenmeren.mdfe.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

@Deprecated
public class MDFeAmbienteFactory {

    /**
     * Lookup table for every id and sigla, including UFs that reuse a virtual config, so one
     * config object can sit under several keys.
     */
    private static final Map<String, MDFeAmbienteConfig> ambientes;
    /**
     * Holds each config object once: virtual ones under their own id and UFs with their own
     * endpoints, but not UFs that reuse a virtual config.
     */
    private static final Map<String, MDFeAmbienteConfig> ambientesUnicos;

    static {
        ambientes = new HashMap<>(30);
        ambientesUnicos = new HashMap<>(30);
        try {
            String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-mdfe.xml");
            Document doc = XMLParseUtil.dom4jParseDocument(ufws);
            inicializaAmbientes(doc);
        } catch (Exception e) {
            // Any read or parse failure, including a UF element without a sigla child, makes class
            // initialization fail, and the class stays unusable afterwards.
            throw new RuntimeException(e);
        }
    }

    private static void inicializaAmbientes(Document doc) {
        Element ws = doc.getRootElement();
        Map<String, MDFeAmbienteConfig> mapSefazVirtual = new HashMap<>(2);

        // Virtual entries must be read before the UF loop, which resolves its references to them
        // through mapSefazVirtual.
        List<Element> svs = ws.elements("SefazVirtual");
        for (Element sfv : svs) {
            String id = sfv.attributeValue("id");
            String svc = sfv.attributeValue("svc");
            MDFeAmbienteConfig svhom = new MDFeAmbienteConfig(sfv.element("homologacao"), id, svc, true);
            MDFeAmbienteConfig svprod = new MDFeAmbienteConfig(sfv.element("producao"), id, svc, true);

            String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
            String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);

            mapSefazVirtual.put(cvhom, svhom);
            mapSefazVirtual.put(cvprod, svprod);

            ambientes.put(cvhom, svhom);
            ambientes.put(cvprod, svprod);

            ambientesUnicos.put(cvhom, svhom);
            ambientesUnicos.put(cvprod, svprod);
        }

        List<Element> ufs = ws.elements("UF");
        MDFeAmbienteConfig ahom;
        MDFeAmbienteConfig aprod;
        String sigla;
        String id;
        for (Element uf : ufs) {
            String svc = uf.attributeValue("svc");
            sigla = uf.element("sigla").getTextTrim();
            Element sv = uf.element("SefazVirtual");
            String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
            String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
            if (sv == null) {
                aprod = new MDFeAmbienteConfig(uf.element("producao"), sigla, svc);
                ahom = new MDFeAmbienteConfig(uf.element("homologacao"), sigla, svc);
                ambientes.put(cvprod, aprod);
                ambientes.put(cvhom, ahom);

                ambientesUnicos.put(cvprod, aprod);
                ambientesUnicos.put(cvhom, ahom);
            } else {
                // A UF whose id matches no SefazVirtual element gets null stored under both of its
                // keys.
                id = sv.attributeValue("id");
                ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
                ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
            }
        }
    }

    private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
        return id + ambiente.getValue();
    }

    public static MDFeAmbienteConfig getAmbiente(String codigo, TIPO_AMBIENTE ambiente) {
        return ambientes.get(montarChave(codigo, ambiente));
    }

    public static MDFeAmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
        return getAmbiente(uf.getSigla(), ambiente);
    }

    /**
     * Returns a new HashMap holding every entry of ambientesUnicos, so callers can change it
     * without touching the cached map.
     */
    public static Map<String, MDFeAmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
        Map<String, MDFeAmbienteConfig> map = new HashMap<>();
        map.putAll(ambientesUnicos);
        return map;
    }

    /**
     * Resolves only if the XML defined an id or sigla AN; otherwise returns null.
     */
    public static MDFeAmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
        return ambientes.get(montarChave("AN", ambiente));
    }

    @Deprecated
    public static MDFeAmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
        return ambientes.get(montarChave("CO", ambiente));
    }
}
