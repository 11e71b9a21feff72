/*
 * Binds an environment configuration to the MDF-e 3.00 layout and lists the web services that
 * layout offers. Each SERVICOS constant holds four names: an XML tag name, a generated package
 * name, a locator class name and a remote operation name. getNamespaceURI reads the namespace from
 * the header message type in each service's generated package. The constructors pass an XML
 * element, a sigla, an svc value and a virtual flag to AbstractAmbienteConfig, together with the
 * 3.00 version string.
 */
package br.com.zenmeren.mdfe3_00.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.inf.portalfiscal.www.mdfe.wsdl.MDFeRecepcao.MdfeCabecMsg;

import org.dom4j.Element;

public class MDFE3_00AmbienteConfig extends AbstractAmbienteConfig {
	
	public static enum SERVICOS implements IServicoDFe {
		RECEPCAO("Recepcao", 
				"MDFeRecepcao", 
				"MDFeRecepcaoLocator", 
				"mdfeRecepcaoLote"),
		RECEPCAO_SINC("RecepcaoSinc", 
				"MDFeRecepcaoSinc", 
				"MDFeRecepcaoSincLocator", 
				"mdfeRecepcao"),
		RET_RECEPCAO("RetRecepcao", 
				"MDFeRetRecepcao", 
				"MDFeRetRecepcaoLocator", 
				"mdfeRetRecepcao"),
		CONSULTA("Consulta", 
				"MDFeConsulta",
				"MDFeConsultaLocator", 
				"mdfeConsultaMDF"),
		STATUS_SERVICO("StatusServico", 
				"MDFeStatusServico",
				"MDFeStatusServicoLocator", 
				"mdfeStatusServicoMDF"),
		RECEPCAO_EVENTO("RecepcaoEvento",
				"MDFeRecepcaoEvento",
				"MDFeRecepcaoEventoLocator", 
				"mdfeRecepcaoEvento"),
		CONSULTA_NAO_ENCERRADAS("ConsultaNaoEnc",
				"MDFeConsNaoEnc",
				"MDFeConsNaoEncLocator", 
				"mdfeConsNaoEnc"),
		/**
		 * CONSULTA_QRCODE and CONSULTA_WEB have empty package, locator and operation names. Like
		 * RECEPCAO_SINC, they have no case in getNamespaceURI and so get null from its default
		 * branch.
		 */
		CONSULTA_QRCODE("ConsultaQRCode", 
				"", 
				"", 
				""),
		CONSULTA_WEB("ConsultaWeb", 
				"", 
				"", 
				""),
		DIST_DFE_INT("DistribuicaoDFe",
				"MDFeDistribuicaoDFe", 
				"MDFeDistribuicaoDFeLocator", 
				"mdfeDistDFeInteresse");

		private final String tagName;
		private final String pacote;
		private final String locator;
		private final String metodo;
		
		/**
		 * 
		 * @param tagName
		 * @param pacote
		 * @param locator
		 * @param metodo
		 */
		private SERVICOS(String tagName, String pacote, String locator, String metodo) {
			this.tagName = tagName;
			this.pacote = pacote;
			this.locator = locator;
			this.metodo = metodo;
		}
		
		public String getName() {
			return this.name();
		}
		
		public String getTagName() {
			return tagName;
		}

		public String getPacote() {
			return pacote;
		}

		public String getLocator() {
			return locator;
		}
		
		@Override
		public String getLocatorMethod() {
			// Every constant throws here, so any caller that needs a locator method name must
			// supply it itself.
			throw new UnsupportedOperationException("O locator method ainda não foi implementado para este serviço, defina manualmente.");
		}

		public String getMetodo() {
			return metodo;
		}
		
		/**
		 * Returns true only for CONSULTA and false for every other constant. The result is a boxed
		 * Boolean but is never null.
		 */
		public Boolean isConsultaDFe() {
			if(this == CONSULTA)
				return true;
			return false;
		}

		@Override
		public String getNamespaceURI() {
			switch (this) {
			case RECEPCAO:
				// Only this case uses the imported MdfeCabecMsg, from the MDFeRecepcao package.
				// The other cases spell out the full name because each service package has its own
				// class with that simple name.
				return MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RET_RECEPCAO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeRetRecepcao.MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeConsulta.MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeStatusServico.MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeRecepcaoEvento.MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_NAO_ENCERRADAS:
				return br.inf.portalfiscal.www.mdfe.wsdl.MDFeConsNaoEnc.MdfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case DIST_DFE_INT:
				return "http://www.portalfiscal.inf.br/mdfe/wsdl/MDFeDistribuicaoDFe";
			default:
				return null;
			}
		}
	}
	
	/**
	 * 
	 * @param element
	 * @param sigla
	 * @param svc
	 */
	public MDFE3_00AmbienteConfig(Element element, String sigla, String svc) {
		// The three-argument form always builds a non-virtual configuration.
		this(element, sigla, svc, false);
	}
	
	/**
	 * 
	 * @param element
	 * @param sigla
	 * @param svc
	 * @param virtual
	 */
	public MDFE3_00AmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
		// The version comes from VERSAO_ME.MDFE_3_00, so every instance of this class is tied to
		// layout 3.00.
		super(element, sigla, svc, virtual, VERSAO_ME.MDFE_3_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// values() returns a new array on each call, so callers can change the result without
		// affecting the enum.
		return SERVICOS.values();
	}
	
}
