/*
 * Builds the CT-e 2.00 web-service catalog for one environment. The nested enum gives each service
 * four strings: an XML tag name, a generated stub package, a locator class name and an operation
 * name. It also resolves each service's SOAP namespace from the header class generated for that
 * service. The outer class passes an environment XML element, an id and an svc value to its
 * superclass, always with the CTe 2.00 version. It offers every enum constant as its service list.
 */
package br.com.zenmeren.cte.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.inf.portalfiscal.www.cte.wsdl.CteRecepcao.CteCabecMsg;

import org.dom4j.Element;

public class CTeAmbienteConfig extends AbstractAmbienteConfig {

	/**
	 * Each constant takes its strings in constructor order: tag name, stub package, locator class
	 * name, operation name.
	 */
	public enum SERVICOS implements IServicoDFe {
		RECEPCAO("Recepcao", "CteRecepcao", "CteRecepcaoLocator", "cteRecepcaoLote"),
		RET_RECEPCAO("RetRecepcao", "CteRetRecepcao", "CteRetRecepcaoLocator", "cteRetRecepcao"),
		CANCELAMENTO("Cancelamento", "CteCancelamento", "CteCancelamentoLocator", "cteCancelamentoCT"),
		INUTILIZACAO("Inutilizacao", "CteInutilizacao", "CteInutilizacaoLocator", "cteInutilizacaoCT"),
		CONSULTA_CT("ConsultaCT", "CteConsulta", "CteConsultaLocator", "cteConsultaCT"),
		STATUS_SERVICO("StatusServico", "CteStatusServico", "CteStatusServicoLocator", "cteStatusServicoCT"),
		CONSULTA_CAD("ConsultaCAD", "CadConsultaCadastro", "CadConsultaCadastroLocator", "consultaCadastro"),
		RECEPCAO_EVENTO("RecepcaoEvento", "CteRecepcaoEvento", "CteRecepcaoEventoLocator", "cteRecepcaoEvento"),
		DIST_DFE_INT("DistribuicaoDFe", "CTeDistribuicaoDFe", "CTeDistribuicaoDFeLocator", "cteDistDFeInteresse");

		private final String tagName;
		private final String pacote;
		private final String locator;
		private final String metodo;

		private SERVICOS(String tagName, String pacote, String locator, String metodo) {
			this.tagName = tagName;
			this.pacote = pacote;
			this.locator = locator;
			this.metodo = metodo;
		}

		@Override
		public String getName() {
			// Returns the Java constant identifier, e.g. "RET_RECEPCAO", not the tag name
			// "RetRecepcao".
			return name();
		}

		@Override
		public String getTagName() {
			return tagName;
		}

		@Override
		public String getPacote() {
			return pacote;
		}

		@Override
		public String getLocator() {
			return locator;
		}

		@Override
		public String getLocatorMethod() {
			// Every constant throws here, so any caller that needs a locator method name must
			// supply it some other way.
			throw new UnsupportedOperationException(
					"O locator method ainda n\u00e3o foi implementado para este servi\u00e7o, defina manualmente.");
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		@Override
		public String getNamespaceURI() {
			// Each namespace is read from the type descriptor of the CteCabecMsg class in that
			// service's generated package. The value therefore follows whatever the stubs declare,
			// not a literal kept here.
			switch (this) {
			case RECEPCAO:
				return CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RET_RECEPCAO:
				return br.inf.portalfiscal.www.cte.wsdl.CteRetRecepcao.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case CANCELAMENTO:
				return br.inf.portalfiscal.www.cte.wsdl.CteCancelamento.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case INUTILIZACAO:
				return br.inf.portalfiscal.www.cte.wsdl.CteInutilizacao.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case CONSULTA_CT:
				return br.inf.portalfiscal.www.cte.wsdl.CteConsulta.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.cte.wsdl.CteStatusServico.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case CONSULTA_CAD:
				return br.inf.portalfiscal.www.cte.wsdl.CadConsultaCadastro.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.cte.wsdl.CteRecepcaoEvento.CteCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case DIST_DFE_INT:
				// The distribution service is the only one whose namespace is a literal string.
				return "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";
			default:
				// All nine constants have a case above, so null comes back only for a constant
				// added without its own case.
				return null;
			}
		}

		@Override
		public Boolean isConsultaDFe() {
			// Only the protocol query counts as a DFe query; the boxed result is never null.
			if (this == CONSULTA_CT)
				return true;
			return false;
		}
	}

	public CTeAmbienteConfig(Element elAmbiente, String id, String svc) {
		// Builds a UF-owned environment, with the SefazVirtual flag set to false.
		this(elAmbiente, id, svc, false);
	}

	public CTeAmbienteConfig(Element elAmbiente, String id, String svc, boolean isSefazVirtual) {
		super(elAmbiente, id, svc, isSefazVirtual, VERSAO_ME.CTE_2_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// Returns all nine constants; values() builds a new array on each call.
		return SERVICOS.values();
	}
}
