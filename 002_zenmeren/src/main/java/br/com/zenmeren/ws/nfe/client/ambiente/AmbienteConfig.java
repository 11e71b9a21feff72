package br.com.zenmeren.ws.nfe.client.ambiente;

import org.dom4j.Element;

/**
 * @deprecated Para utilizar a nova abordagem com urls reduzidas de SEFAZes não oficiais, use a classe
 *             {@link NFE1_10AmbienteConfig}
 */
@Deprecated
public class AmbienteConfig extends NFE1_10AmbienteConfig {

  /**
   * Keeps the single-argument form of the superclass. Always builds a configuration for a UF with
   * its own hosts, not for a Sefaz Virtual.
   */
  public AmbienteConfig(Element ehosts, String sigla) {
    this(ehosts, sigla, false);
  }

  /**
   * @param ehosts representa o node &lt;UF&gt; ou &lt;SefazVirtual&gt;.
   * @param sigla Sigla da UF ou Sefaz Virtual.
   * @param sefazVirtual Se está utilizando Sefaz Virtual ou não.
   */
  public AmbienteConfig(Element ehosts, String sigla, boolean sefazVirtual) {
    super(ehosts, sigla, sefazVirtual);
  }
}
