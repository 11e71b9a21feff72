package br.com.zenmeren.ws.nfe.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

@Deprecated
public class NFE1_10AmbienteFactory {
  
  // Todas as chaves, inclusive UFs que apontam para uma Sefaz Virtual.
  private static final Map<String, AmbienteConfig> ambientes = new HashMap<String, AmbienteConfig>(30);
  // Somente uma entrada por configuração distinta (Sefazes Virtuais e UFs próprias).
  private static final Map<String, AmbienteConfig> ambientesUnicos = new HashMap<String, AmbienteConfig>(30);

  static {
    // Runs once when the class loads. Any failure while reading, validating or parsing becomes a
    // RuntimeException, so the class fails to initialize and cannot be used afterwards.
    try {
      String ufxml = Arquivo.lerResourceRelativoClasspathString("uf-ws.xml");
      URL xsd = Arquivo.getURLRelativaClasspath("ws.xsd");
      // The XML is validated against the schema before parsing, so the element lookups below can
      // assume the structure is well formed.
      JAXPValidate.getInstance().validateSchema(xsd, ufxml);
      Document doc = XMLParseUtil.dom4jParseDocument(ufxml);
      inicializaAmbientes(doc);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void inicializaAmbientes(Document doc) {
    Element ws = doc.getRootElement();

    // Sefaz Virtual entries must be loaded before the UFs, because a UF that points to one is
    // resolved through this map.
    Map<String, AmbienteConfig> mapSefazVirtual = new HashMap<String, AmbienteConfig>(2);
    List<Element> sefazesVirtuais = ws.elements("SefazVirtual");
    for (Element sfv : sefazesVirtuais) {
      String id = sfv.attributeValue("id");
      AmbienteConfig svhom = new AmbienteConfig(sfv.element("homologacao"), id, true);
      AmbienteConfig svprod = new AmbienteConfig(sfv.element("producao"), id, true);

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
    for (Element uf : ufs) {
      String sigla = uf.element("sigla").getTextTrim();
      Element sv = uf.element("SefazVirtual");

      String cvprod = montarChave(sigla, TIPO_AMBIENTE.PRODUCAO);
      String cvhom = montarChave(sigla, TIPO_AMBIENTE.HOMOLOGACAO);
      if (sv == null) {
        AmbienteConfig aprod = new AmbienteConfig(uf.element("producao"), sigla);
        AmbienteConfig ahom = new AmbienteConfig(uf.element("homologacao"), sigla);

        ambientes.put(cvprod, aprod);
        ambientes.put(cvhom, ahom);

        ambientesUnicos.put(cvprod, aprod);
        ambientesUnicos.put(cvhom, ahom);
      } else {
        // Such a UF shares the Sefaz Virtual instances and is left out of ambientesUnicos. This
        // keeps each distinct configuration in that map exactly once.
        String id = sv.attributeValue("id");
        ambientes.put(cvprod, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.PRODUCAO)));
        ambientes.put(cvhom, mapSefazVirtual.get(montarChave(id, TIPO_AMBIENTE.HOMOLOGACAO)));
      }
    }
  }

  private static String montarChave(String id, TIPO_AMBIENTE ambiente) {
    // The key is the id followed by the environment value. For example, "GO" plus the homologation
    // value gives the lookup key for Goiás in homologation.
    return new StringBuilder(3).append(id).append(ambiente.getValue()).toString();
  }

  /**
   * Retorna a configuração dos Webservices da UF no ambiente informado. A chave usada é <i>UF
   * [+ ambiente]</i>, sendo o ambiente {@link TIPO_AMBIENTE#getValue()}.
   * 
   * @param uf A UF.
   * @param ambiente O ambiente.
   * @return A configuração do ambiente ou <code>null</code> se não houver configuração para a chave.
   */
  public static AmbienteConfig getAmbiente(UF uf, TIPO_AMBIENTE ambiente) {
    // Returns null when the key is absent. A null UF or environment throws instead.
    return ambientes.get(montarChave(uf.getSigla(), ambiente));
  }

  public static AmbienteConfig getAmbiente(String uf, TIPO_AMBIENTE ambiente) {
    return getAmbiente(UF.fromSigla(uf), ambiente);
  }

  @Deprecated
  public static AmbienteConfig getAmbienteScan(TIPO_AMBIENTE ambiente) {
    // Looks up the fixed id "CO" in the same way as a UF sigla.
    return ambientes.get(montarChave("CO", ambiente));
  }

  /**
   * Retorna uma cópia do Map de ambientes únicos. A chave do Map é <i>UF ou Sefaz Virtual
   * [+ ambiente]</i>. O Map não é o armazenado pela classe para evitar que alguma alteração no
   * Map seja feita externamente. Contém os ambientes de produção e de homologação.
   * 
   * @param ambiente O ambiente (não utilizado).
   * @return Um Map com a chave <i>UF [+ ambiente]</i>, sendo {@link TIPO_AMBIENTE#getValue()} e as
   *         respectivas configurações.
   */
  public static Map<String, AmbienteConfig> getAmbientes(TIPO_AMBIENTE ambiente) {
    // Each call returns a new copy, so changes made by callers never reach the shared map. The
    // argument is ignored, and both environments are always included.
    HashMap<String, AmbienteConfig> map = new HashMap<String, AmbienteConfig>();
    map.putAll(ambientesUnicos);
    return map;
  }

  // Somente para depuração
  public static void main(String[] args) {
     AmbienteConfig ambiente = getAmbiente(UF.GOIAS, TIPO_AMBIENTE.HOMOLOGACAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
     ambiente = getAmbiente(UF.ACRE, TIPO_AMBIENTE.PRODUCAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
     ambiente = getAmbiente(UF.MARANHAO, TIPO_AMBIENTE.PRODUCAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
     ambiente = getAmbiente(UF.TOCANTINS, TIPO_AMBIENTE.HOMOLOGACAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
     ambiente = getAmbiente(UF.PARA, TIPO_AMBIENTE.HOMOLOGACAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
     ambiente = getAmbiente(UF.SAO_PAULO, TIPO_AMBIENTE.PRODUCAO);
     System.out.println(ambiente.getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO));
     System.out.println(ambiente.getSigla());
  }
}
