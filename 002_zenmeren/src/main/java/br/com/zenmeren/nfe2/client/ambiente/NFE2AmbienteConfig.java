/*
 * Describes the NF-e 2.00 web services an environment offers and links each one to the generated
 * SOAP client classes used to call it. Each SERVICOS constant holds a tag name, a package, a
 * locator class and an operation name, and derives from them the locator getter and the message
 * namespace. NFE2AmbienteConfig passes its XML element, the UF sigla, the svc value and the
 * NFE_2_00 version to the superclass, and offers every constant as one of its services.
 */
package br.com.zenmeren.nfe2.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NfeRecepcao2.NfeCabecMsg;

import org.dom4j.Element;

public class NFE2AmbienteConfig extends AbstractAmbienteConfig {

	/**
	 * Constructor arguments come in a fixed order: tag name, generated client package, locator
	 * class, then the SOAP operation to invoke.
	 */
	public static enum SERVICOS implements IServicoDFe {
		RECEPCAO("Recepcao", 
			"NfeRecepcao2",
			"NfeRecepcao2Locator",
			"nfeRecepcaoLote2"),
		RET_RECEPCAO("RetRecepcao", 
			"NfeRetRecepcao2", 
			"NfeRetRecepcao2Locator",
			"nfeRetRecepcao2"),
		CANCELAMENTO("Cancelamento", 
			"NfeCancelamento2", 
			"NfeCancelamento2Locator",
			"nfeCancelamentoNF2"),
		INUTILIZACAO("Inutilizacao", 
			"NfeInutilizacao2", 
			"NfeInutilizacao2Locator",
			"nfeInutilizacaoNF2"), 
		CONSULTA_NF("ConsultaNF",
			"NfeConsulta2", 
			"NfeConsulta2Locator",
			"nfeConsultaNF2"), 
		STATUS_SERVICO("StatusServico", 
			"NfeStatusServico2", 
			"NfeStatusServico2Locator",
			"nfeStatusServicoNF2"), 
		CONSULTA_CAD("ConsultaCAD",
			"CadConsultaCadastro2", 
			"CadConsultaCadastro2Locator",
			"consultaCadastro2"),
		RECEPCAO_EVENTO("RecepcaoEvento",
			"RecepcaoEvento",
			"RecepcaoEventoLocator",
			"nfeRecepcaoEvento"),
		CONSULTA_DEST("ConsultaDest",
			"NFeConsultaDest",
			"NfeConsultaDestLocator",
			"nfeConsultaNFDest"),
		DOWNLOAD_NF("Download",
            "NfeDownloadNF",
            "NfeDownloadNFLocator",
            "nfeDownloadNF"),
        DIST_DFE_INT("DistribuicaoDFe",
            "NFeDistribuicaoDFe",
            "NFeDistribuicaoDFeLocator",
            "nfeDistDFeInteresse");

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
			// Returns the constant's own identifier, so RET_RECEPCAO gives "RET_RECEPCAO", not its
			// tag name "RetRecepcao".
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
			// The getter name is built from pacote, so RECEPCAO yields "getNfeRecepcao2Soap12".
			// Changing pacote also changes the locator method that is looked up.
			return new StringBuilder("get").append(pacote).append("Soap12").toString(); //Sempre usar o Soap12
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		@Override
		public String getNamespaceURI() {
			// Each service reads the namespace from the type descriptor of the header class in its
			// own package, because every package defines a separate NfeCabecMsg. All eleven
			// constants have a case, so no current constant reaches the null default.
			switch (this) {
			case RECEPCAO:
				return NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RET_RECEPCAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeRetRecepcao2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CANCELAMENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeCancelamento2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case INUTILIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeInutilizacao2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_NF:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeConsulta2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeStatusServico2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_CAD:
				return br.inf.portalfiscal.www.nfe.wsdl.CadConsultaCadastro2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.RecepcaoEvento.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_DEST:
				return br.inf.portalfiscal.www.nfe.wsdl.NFeConsultaDest.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
				case DOWNLOAD_NF:
					return br.inf.portalfiscal.www.nfe.wsdl.NfeDownloadNF.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                // The distribution service takes its namespace from the imported NfeDadosMsg
                // data-message type, not from a header class.
                case DIST_DFE_INT:
                    return NfeDadosMsg.getTypeDesc().getXmlType().getNamespaceURI();
                default:
                    return null;
			}
		}

		@Override
		public Boolean isConsultaDFe() {
			// Only CONSULTA_NF answers true. Every other constant, including DOWNLOAD_NF and
			// DIST_DFE_INT, answers false.
			if(this == CONSULTA_NF){
				return true;
			}
			return false;
		}
	}

	/**
	 * Shortcut for a state's own configuration, with virtual set to false.
	 */
	public NFE2AmbienteConfig(Element element, String sigla, String svc) {
		this(element, sigla, svc, false);
	}

	/**
	 * Set virtual to true for configs built from a shared SefazVirtual block. The version passed
	 * to the superclass is always NFE_2_00.
	 */
	public NFE2AmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
		super(element, sigla, svc, virtual, VERSAO_ME.NFE_2_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// values() returns a new array of all eleven constants in declaration order on each call,
		// so a caller may change it without affecting the enum.
		return SERVICOS.values();
	}
}
