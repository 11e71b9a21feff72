/*
 * Describes the MDF-e 1.00 web services and the environment config that carries them. Each
 * SERVICOS constant stores the service's tag name, generated package, locator class name and
 * operation method. getServicos hands all seven constants to the base class, and the constructors
 * pass the MDFE_1_00 layout version up.
 */
package br.com.zenmeren.mdfe1_00.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.inf.portalfiscal.www.mdfe.wsdl.MDFeRecepcao.MdfeCabecMsg;

import org.dom4j.Element;

public class MDFE1_00AmbienteConfig extends AbstractAmbienteConfig {

	public enum SERVICOS implements IServicoDFe {
		RECEPCAO("Recepcao", "MDFeRecepcao", "MDFeRecepcaoLocator", "mdfeRecepcaoLote"),
		RET_RECEPCAO("RetRecepcao", "MDFeRetRecepcao", "MDFeRetRecepcaoLocator", "mdfeRetRecepcao"),
		CONSULTA("Consulta", "MDFeConsulta", "MDFeConsultaLocator", "mdfeConsultaMDF"),
		STATUS_SERVICO("StatusServico", "MDFeStatusServico", "MDFeStatusServicoLocator", "mdfeStatusServicoMDF"),
		RECEPCAO_EVENTO("RecepcaoEvento", "MDFeRecepcaoEvento", "MDFeRecepcaoEventoLocator", "mdfeRecepcaoEvento"),
		CONSULTA_NAO_ENCERRADAS("ConsultaNaoEnc", "MDFeConsNaoEnc", "MDFeConsNaoEncLocator", "mdfeConsNaoEnc"),
		DIST_DFE_INT("DistribuicaoDFe", "MDFeDistribuicaoDFe", "MDFeDistribuicaoDFeLocator",
				"mdfeDistDFeInteresse");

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

		/**
		 * Returns the constant's own name, such as RECEPCAO, rather than tagName.
		 */
		@Override
		public String getName() {
			return this.name();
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

		/**
		 * Throws for every constant, so callers must set the locator method themselves.
		 */
		@Override
		public String getLocatorMethod() {
			throw new UnsupportedOperationException(
					"O locator method ainda não foi implementado para este serviço, defina manualmente.");
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		/**
		 * Reads the namespace from the Axis type descriptor of each service's generated
		 * MdfeCabecMsg class, except DIST_DFE_INT, whose URI is written out.
		 */
		@Override
		public String getNamespaceURI() {
			switch (this) {
			case RECEPCAO:
				return MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RET_RECEPCAO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeRetRecepcao.MdfeCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case CONSULTA:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeConsulta.MdfeCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeStatusServico.MdfeCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeRecepcaoEvento.MdfeCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case CONSULTA_NAO_ENCERRADAS:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeConsNaoEnc.MdfeCabecMsg.getTypeDesc().getXmlType()
						.getNamespaceURI();
			case DIST_DFE_INT:
				return "http://www.portalfiscal.inf.br/mdfe/wsdl/MDFeDistribuicaoDFe";
			// Not reached by the seven current constants; a new constant without its own case
			// would return null.
			default:
				return null;
			}
		}

		/**
		 * Returns true only for CONSULTA and false for the other six constants.
		 */
		@Override
		public Boolean isConsultaDFe() {
			if (this == CONSULTA)
				return true;
			return false;
		}

	}

	/**
	 * Non-virtual config, the kind the factory builds for a UF that has its own endpoints.
	 */
	public MDFE1_00AmbienteConfig(Element element, String sigla, String svc) {
		this(element, sigla, svc, false);
	}

	public MDFE1_00AmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
		super(element, sigla, svc, virtual, VERSAO_ME.MDFE_1_00.getVersao());
	}

	/**
	 * values() returns a new array on each call, so callers cannot alter the enum's own order.
	 */
	@Override
	public IServicoDFe[] getServicos() {
		return SERVICOS.values();
	}

}
