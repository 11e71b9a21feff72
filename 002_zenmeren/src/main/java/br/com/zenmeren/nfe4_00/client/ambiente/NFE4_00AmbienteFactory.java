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

/**
 * Factory de ambientes para a vers&atilde;o 4.00 da NF-e.
 *
 */
public class NFE4_00AmbienteFactory {

    /* Mapa de ambientes conforme a chave montada com o id e o tipo do ambiente. Neste mapa ficam as sefazes
     * virtuais e os ambientes de cada UF. Quando a UF n&atilde;o define o ambiente e usa uma sefaz virtual, a
     * chave da UF aponta para o ambiente da sefaz virtual.
     */
    private static final Map<String, NFE4_00AmbienteConfig> ambientes = new HashMap<String, NFE4_00AmbienteConfig>(30);
    
    /* Mapa contendo somente os ambientes das sefazes virtuais, conforme a chave montada com o id e o tipo
     * do ambiente.
     */
    private static final Map<String, NFE4_00AmbienteConfig> ambientesUnicos = new HashMap<String, NFE4_00AmbienteConfig>(30);

    
    /**
     * Carrega os ambientes contidos no XML.
     */
    static {
        // Runs once when the class is first loaded; any failure reading or parsing the resource
        // becomes a RuntimeException, so the class fails to initialize and no lookup in this
        // factory can be used afterwards.
        try {
            // carrega o arquivo contendo os ambientes
            String ufws = Arquivo.lerResourceRelativoClasspathString("uf-ws-nfe-4.00.xml");
            Document doc = XMLParseUtil.dom4jParseDocument(ufws);      
            // inicializa os ambientes
            inicializaAmbientes(doc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Este m&eacute;todo recebe o XML contendo os ambientes. Extrai os atributos dos ambientes e cria um
     * objeto JavaBean para cada um, contendo os campos preenchidos.
     * @param doc XML contendo os provedores cadastrados.
     */
    private static void inicializaAmbientes(Document doc) {
        Element ws = doc.getRootElement();
        // Virtual sefazes must be loaded before the UFs, because a UF that references a virtual
        // sefaz looks it up in this map by its id plus environment type.
        Map<String, NFE4_00AmbienteConfig> mapSefazVirtual = new HashMap<String, NFE4_00AmbienteConfig>(2);
        // carrega as sefazes virtuais e inclui no mapa de sefaz virtual
        carregarSefazVirtuais(ws, mapSefazVirtual); 
        // carrega os ambientes, se houver sefaz virtual relaciona com os ambientes correspondentes
        carregarAmbientesUfs(ws, mapSefazVirtual);
    }

    /**
     * Faz a leitura das sefazes virtuais contidas no XML, as transforma em objetos JavaBeans e incluir no map.
     * @param ws Root
     * @param mapSefazVirtual Map contendo o conjunto de sefazes virtuais.
     */
    @SuppressWarnings("unchecked")
    private static void carregarSefazVirtuais(Element ws, Map<String, NFE4_00AmbienteConfig> mapSefazVirtual) {
        // carrega as sefazes virtuais
        List<Element> sefazesVirtuais = (List<Element>)ws.elements("SefazVirtual");
        // A UF referencing an id that is not declared here gets a null from the map lookup, so
        // order and ids in the XML matter.
        for (Element sfv : sefazesVirtuais) {
            String id = sfv.attributeValue("id");
            String svc = sfv.attributeValue("svc");
            NFE4_00AmbienteConfig svhom = new NFE4_00AmbienteConfig(sfv.element("homologacao"), id, svc, true);
            NFE4_00AmbienteConfig svprod = new NFE4_00AmbienteConfig(sfv.element("producao"), id, svc, true);
            String cvhom = montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO);
            String cvprod = montarChave(id, TIPO_AMBIENTE.PRODUCAO);
            mapSefazVirtual.put(cvhom, svhom);
            mapSefazVirtual.put(cvprod, svprod);
            
            // Virtual sefazes are also stored in the main map under their own id, which is what
            // lets getAmbienteNacional and getAmbienteScan find them by a fixed code.
            ambientes.put(cvhom, svhom);
            ambientes.put(cvprod, svprod);            
            
            // coloca as sefazes virtuais no mapa dos ambientes unicos
            ambientesUnicos.put(cvhom, svhom);
            ambientesUnicos.put(cvprod, svprod);
        }
    }
    
    /**
     * Faz a leitura dos ambientes para cada UF. Caso exista campos faltando tenta preencher com os valores
     * default da sefaz virtual. Tamb&eacute;m coloca cada ambiente no mapa de ambientes para ser poss&iacute;vel
     * localizar pela chave UF (sigla) + tipo de ambiente.
     * @param ws Root
     * @param mapSefazVirtual Map contendo os ambientes que fazem parte de uma sefaz virtual.
     */
    @SuppressWarnings("unchecked")
    private static void carregarAmbientesUfs(Element ws, Map<String, NFE4_00AmbienteConfig> mapSefazVirtual) {
        // carrega cada UF
        List<Element> ufs = (List<Element>)ws.elements("UF");
        for (Element uf : ufs) {
            String svc = uf.attributeValue("svc");
            // A UF without a sigla element throws NullPointerException here, which aborts the
            // whole static load.
            String sigla = uf.element("sigla").getTextTrim();
            Element sv = uf.element("SefazVirtual");
            // carrega o ambiente de produ&ccedil;&atilde;o e a somente ele ou a concatena&ccedil;&atilde;o dele com os dados padr&otilde;es da sefaz virtual
            String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
            String cvhom  = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
            NFE4_00AmbienteConfig aprod = null;
            // caso n&atilde;o exista ambiente de produ&ccedil;&atilde;o nos dados da UF nem sefaz virtual,
            // a chave fica associada a null
            if (uf.element("producao") != null) {
                // The UF's own production data takes precedence; the virtual sefaz only fills in
                // whatever this element leaves out.
                aprod = new NFE4_00AmbienteConfig(uf.element("producao"), sigla, svc);
            }
            // With no production element the UF key points to the same virtual sefaz object, not a
            // copy, so it is shared with every other UF that uses it.
            if (aprod == null && sv != null) {
                String id = sv.attributeValue("id");
                ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
            } else if (aprod != null && sv != null) {
                String id = sv.attributeValue("id");
                // If the referenced virtual sefaz id is unknown, merge receives null.
                aprod.merge(mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
                ambientes.put(cvprod, aprod);
            } else {
                // With neither a production element nor a virtual sefaz the key maps to null, so
                // getAmbiente returns null rather than failing.
                ambientes.put(cvprod, aprod);
            }
            
            // processa a homologa&ccedil;&atilde;o
            NFE4_00AmbienteConfig ahom = null;
            if (uf.element("homologacao") != null) {
                ahom = new NFE4_00AmbienteConfig(uf.element("homologacao"), sigla, svc);
            }
            // Same three cases as for production: inherit the shared virtual object, merge into
            // the UF's own data, or store null.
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
    
    /**
     * Monta a chave relacionada ao ambiente com a concatena&ccedil;&atilde;o do id do provedor + id do ambiente
     * @return Chave do id do ambiente com o provedor.
     */
    private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
        // The key is id followed by the environment value, with no separator; a UF sigla and a
        // virtual sefaz id share one key space, so they must not collide.
        return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
    }
    /**
     * Recupera o ambiente de uma UF conforme o tipo de ambiente.
     * @param uf UF conforme o ENUM
     * @param ambiente Tipo de ambiente conforme o ENUM
     * @return Ambiente solicitado
     */
    public static NFE4_00AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
        return getAmbiente(uf.getSigla(), ambiente);
    }
    
    /**
     * Recupera o ambiente de uma UF conforme o tipo de ambiente.
     * @param uf Sigla da UF. Ex: mg, rj, am, sp, etc
     * @param ambiente Tipo de ambiente conforme o ENUM
     * @return Ambiente solicitado
     */
    public static NFE4_00AmbienteConfig getAmbiente(String uf, TIPO_AMBIENTE ambiente) {
        // The sigla must match the XML text exactly, case included, since the key is built by
        // plain concatenation.
        return ambientes.get(montarChave(uf, ambiente));
    }
    
    /**
     * Recupera o ambiente do servi&ccedil;o de conting&ecirc;ncia SCAN (c&oacute;digo CO) para o ambiente
     * especificado.
     * @param ambiente Tipo de ambiente conforme o ENUM
     * @return Ambiente solicitado
     * @deprecated Para acessar o ambiente nacional deve utilizar o m&eacute;todo <code>getAmbienteNacional()</code>.
     */
    @Deprecated
    public static NFE4_00AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
        // Looks up the virtual sefaz registered under id "CO" in the XML.
        return ambientes.get(montarChave("CO", ambiente));
    }
    
    /**
     * Recupera o ambiente nacional
     * @return ambiente nacional
     */
    public static NFE4_00AmbienteConfig getAmbienteNacional(TIPO_AMBIENTE ambiente) {
        return ambientes.get(montarChave("AN", ambiente));
    }
    /**
     * Recupera uma c&oacute;pia do mapa de ambientes &uacute;nicos (sefazes virtuais) de todos os tipos.
     * @param ambiente Tipo de ambiente conforme o ENUM (n&atilde;o utilizado na sele&ccedil;&atilde;o)
     * @return Map conforme a chave do ambiente e o conjunto de ambientes
     */
    public static Map<String, NFE4_00AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
        // A fresh copy on each call, so callers cannot change the shared map; the config objects
        // inside are still shared. The ambiente argument is not used.
        HashMap<String, NFE4_00AmbienteConfig> map = new HashMap<String, NFE4_00AmbienteConfig>();
        map.putAll(ambientesUnicos);
        return map;
    }
}
