/*
 * Builds environment configs once, during class initialization, from a classpath XML of service
 * endpoints. Each config is keyed by its id or UF sigla plus the environment value. `SefazVirtual`
 * entries are built first and stored in both static maps. UF entries then refer to them by id: a
 * UF either fills its missing service URLs through `merge`, or, when it has no block for an
 * environment, maps straight to the virtual config. Lookups read `AMBIENTES`, and `getAmbientes`
 * copies `AMBIENTES_UNICOS`.
 */
package br.com.zenmeren.cte4.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class Cte4_00AmbienteFactory {

    /**
     * Lookup map keyed by id or UF sigla followed by the environment value; written only during
     * the static initializer.
     */
    private static final Map<String, Cte4_00AmbienteConfig> AMBIENTES = new HashMap<>(30);
    /**
     * Holds only the virtual SEFAZ entries, which is the set `getAmbientes` returns.
     */
    private static final Map<String, Cte4_00AmbienteConfig> AMBIENTES_UNICOS = new HashMap<>(30);

    private static final String HOMOLOGACAO = "homologacao";
    private static final String PRODUCAO = "producao";

    static {
        // Inicializar parâmetros
        try {
            // Any failure here is rethrown unchecked: a missing resource, unparsable XML or a UF
            // without sigla. The class then fails to initialize, and the JVM reports
            // `ExceptionInInitializerError` on first use.
            final String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-cte-4.00.xml");
            final Document doc = XMLParseUtil.dom4jParseDocument(ufws);
            inicializaAmbientes(doc);
        } catch (final Exception e) {
            throw new Cte4_00AmbienteInitializationException(e);
        }
    }

    private Cte4_00AmbienteFactory() {
    }

    private static void inicializaAmbientes(final Document doc) {
        final Element ws = doc.getRootElement();
        final Map<String, Cte4_00AmbienteConfig> mapSefazVirtual = new HashMap<>(2);
        // Virtual entries must be loaded first, because UF entries resolve their `SefazVirtual`
        // reference through `mapSefazVirtual`.
        carregarSefazVirtuais(ws, mapSefazVirtual);
        carregarAmbientesUfs(ws, mapSefazVirtual);
    }

    private static void carregarSefazVirtuais(final Element ws, final Map<String, Cte4_00AmbienteConfig> mapSefazVirtual) {
        final List<Element> svs = ws.elements("SefazVirtual");
        for (final Element sfv : svs) {
            // A chave de cada SEFAZ virtual combina o id com o tipo de ambiente
            final String id = sfv.attributeValue("id");
            final String svc = sfv.attributeValue("svc");
            // Both the `homologacao` and `producao` children are required, since the config
            // constructor reads attributes from the element it receives.
            final Cte4_00AmbienteConfig svhom = new Cte4_00AmbienteConfig(sfv.element(HOMOLOGACAO), id, svc, true);
            final Cte4_00AmbienteConfig svprod = new Cte4_00AmbienteConfig(sfv.element(PRODUCAO), id, svc, true);
            final String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
            final String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
            mapSefazVirtual.put(cvhom, svhom);
            mapSefazVirtual.put(cvprod, svprod);
            AMBIENTES.put(cvhom, svhom);
            AMBIENTES.put(cvprod, svprod);
            AMBIENTES_UNICOS.put(cvhom, svhom);
            AMBIENTES_UNICOS.put(cvprod, svprod);
        }
    }

    private static void carregarAmbientesUfs(final Element ws,
                                             final Map<String, Cte4_00AmbienteConfig> mapSefazVirtual) {
        final List<Element> ufs = ws.elements("UF");
        for (final Element uf : ufs) {
            final String svc = uf.attributeValue("svc");
            // `sigla` is mandatory; without it `getTextTrim` is called on null, and the static
            // initializer wraps the resulting exception.
            final String sigla = uf.element("sigla").getTextTrim();
            final Element sv = uf.element("SefazVirtual");
            final String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
            final String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
            final Cte4_00AmbienteConfig aprod = carregarAmbienteConfig(uf, svc, sigla, PRODUCAO);
            carregarAmbienteSefazVirtual(mapSefazVirtual, sv, cvprod, aprod, TIPO_AMBIENTE.PRODUCAO);
            final Cte4_00AmbienteConfig ahom = carregarAmbienteConfig(uf, svc, sigla, HOMOLOGACAO);
            carregarAmbienteSefazVirtual(mapSefazVirtual, sv, cvhom, ahom, TIPO_AMBIENTE.HOMOLOGACAO);
        }
    }

    private static void carregarAmbienteSefazVirtual(final Map<String, Cte4_00AmbienteConfig> mapSefazVirtual,
                                                     final Element sefazVirtual, final String chave, final Cte4_00AmbienteConfig ambConfig,
                                                     final TIPO_AMBIENTE tipoAmbiente) {
        // With no own config, the UF key points at the virtual SEFAZ instance itself. With both,
        // `merge` completes the own config. Otherwise the own config is stored even when null, so
        // `getAmbiente` returns null for that UF and environment.
        if (ambConfig == null && sefazVirtual != null) {
            final String id = sefazVirtual.attributeValue("id");
            // An id not defined as a `SefazVirtual` yields null from `mapSefazVirtual`, and that
            // null is stored as is.
            AMBIENTES.put(chave, mapSefazVirtual.get(montarChave(id, tipoAmbiente)));
        } else if (ambConfig != null && sefazVirtual != null) {
            final String id = sefazVirtual.attributeValue("id");
            // `merge` changes the UF config in place, taking every service with a blank URL from
            // the virtual SEFAZ.
            ambConfig.merge(mapSefazVirtual.get(montarChave(id, tipoAmbiente)));
            AMBIENTES.put(chave, ambConfig);
        } else {
            AMBIENTES.put(chave, ambConfig);
        }
    }

    private static Cte4_00AmbienteConfig carregarAmbienteConfig(final Element uf, final String svc,
                                                                final String sigla, final String ambiente) {
        if (uf.element(ambiente) != null) {
            return new Cte4_00AmbienteConfig(uf.element(ambiente), sigla, svc);
        }
        return null;
    }

    public static Cte4_00AmbienteConfig getAmbienteNacional(final TIPO_AMBIENTE ambiente) {
        return AMBIENTES.get(montarChave("AN", ambiente));
    }

    private static String montarChave(final String id, final TIPO_AMBIENTE ambiente) {
        // No separator is inserted, so the key is the id text directly followed by the environment
        // value. `String.valueOf` turns a null id into the prefix "null".
        return new StringBuilder(String.valueOf(id)).append(ambiente.getValue()).toString();
    }

    public static Cte4_00AmbienteConfig getAmbiente(final String codigo, final TIPO_AMBIENTE ambiente) {
        return AMBIENTES.get(montarChave(codigo, ambiente));
    }

    public static Cte4_00AmbienteConfig getAmbiente(final UF uf, final TIPO_AMBIENTE ambiente) {
        return getAmbiente(uf.getSigla(), ambiente);
    }

    public static Map<String, Cte4_00AmbienteConfig> getAmbientes() {
        // Returns a shallow copy: callers may change the returned map, but the config objects are
        // shared with the factory.
        return new HashMap<>(AMBIENTES_UNICOS);
    }
}
