/*
 * Describes NF-e 1.10 web-service environments: the nested enum lists seven services, each
 * carrying the tag name, package, locator class and method names the base class can use to reach
 * it. The constructors hand the host XML element, the state or virtual Sefaz code and the virtual
 * flag to AbstractAmbienteConfig, fixing the version to NF-e 1.10. getServicos exposes every enum
 * constant as that base class's service list.
 */
package br.com.zenmeren.ws.nfe.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import org.dom4j.Element;

@Deprecated
public class NFE1_10AmbienteConfig extends AbstractAmbienteConfig {

  /**
   * Enum com os serviços NF-e.
   */
  public enum SERVICOS implements IServicoDFe {
    /**
     * Arguments go in constructor order: tag name, package, locator, method. All four are Strings,
     * so a swapped pair still compiles but yields wrong lookups.
     */
    RECEPCAO("Recepcao", "NfeRecepcao", "NfeRecepcaoLocator", "nfeRecepcaoLote"),
    RET_RECEPCAO("RetRecepcao", "NfeRetRecepcao", "NfeRetRecepcaoLocator", "nfeRetRecepcao"),
    CANCELAMENTO("Cancelamento", "NfeCancelamento", "NfeCancelamentoLocator", "nfeCancelamentoNF"),
    INUTILIZACAO("Inutilizacao", "NfeInutilizacao", "NfeInutilizacaoLocator", "nfeInutilizacaoNF"),
    CONSULTA_NF("ConsultaNF", "NfeConsulta", "NfeConsultaServiceLocator", "nfeConsultaNF"),
    STATUS_SERVICO("StatusServico", "NfeStatusServico", "NfeStatusServicoLocator", "nfeStatusServicoNF"),
    CONSULTA_CAD("ConsultaCAD", "CadConsultaCadastro", "CadConsultaCadastroLocator", "consultaCadastro");

    /**
     * Vide {@link IServicoDFe#getTagName()}.
     */
    private final String tagName;

    /**
     * Vide {@link IServicoDFe#getPacote()}.
     */
    private final String pacote;

    /**
     * Vide {@link IServicoDFe#getLocator()}.
     */
    private final String locator;

    /**
     * Vide {@link IServicoDFe#getMetodo()}.
     */
    private final String metodo;

    private SERVICOS(String tagName, String pacote, String locator, String metodo) {
      this.tagName = tagName;
      this.pacote = pacote;
      this.locator = locator;
      this.metodo = metodo;
    }

    /**
     * @see IServicoDFe#getName()
     */
    @Override
    public String getName() {
      return name();
    }

    /**
     * @see IServicoDFe#getTagName()
     */
    @Override
    public String getTagName() {
      return this.tagName;
    }

    /**
     * @see IServicoDFe#getPacote()
     */
    @Override
    public String getPacote() {
      return pacote;
    }

    /**
     * @see IServicoDFe#getLocator()
     */
    @Override
    public String getLocator() {
      return locator;
    }

    /**
     * @see IServicoDFe#getLocatorMethod()
     */
    @Override
    public String getLocatorMethod() {
      // Every constant throws here, so callers must set the locator method themselves.
      throw new UnsupportedOperationException("O locator method ainda não foi implementado para este serviço, defina manualmente.");
    }

    /**
     * @see IServicoDFe#getMetodo()
     */
    @Override
    public String getMetodo() {
      return metodo;
    }

    /**
     * @see IServicoDFe#getNamespaceURI()
     */
    @Override
    public String getNamespaceURI() {
      // No constant defines a namespace URI; callers always get null.
      return null;
    }

    @Override
    public Boolean isConsultaDFe() {
      // Only CONSULTA_NF counts as a DFe query; every other constant, CONSULTA_CAD included,
      // yields FALSE.
      if (this == CONSULTA_NF) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
  }

  public NFE1_10AmbienteConfig(Element ehosts, String sigla) {
    // The two-argument form treats the element as a state's own hosts, not a virtual Sefaz.
    this(ehosts, sigla, false);
  }

  /**
   * @param ehosts representa o node &lt;UF&gt; ou &lt;SefazVirtual&gt;.
   * @param sigla Sigla da UF ou Sefaz Virtual.
   * @param sefazVirtual Se está utilizando Sefaz Virtual ou não.
   */
  public NFE1_10AmbienteConfig(Element ehosts, String sigla, boolean sefazVirtual) {
    // Passes null as the third base argument.
    super(ehosts, sigla, null, sefazVirtual, VERSAO_ME.NFE_1_10.getVersao());
  }

  /**
   * @see AbstractAmbienteConfig#getServicos()
   */
  @Override
  public IServicoDFe[] getServicos() {
    // values() builds a new array on each call, in declaration order, so callers cannot alter the
    // enum's own list.
    return SERVICOS.values();
  }
}
