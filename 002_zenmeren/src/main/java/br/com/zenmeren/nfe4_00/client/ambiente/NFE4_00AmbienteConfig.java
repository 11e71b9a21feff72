/*
 * Describes one NF-e 4.00 web-service environment. The superclass is built from an XML element,
 * the sigla, the svc value and a virtual flag, and this class fixes the layout version. The nested
 * Servicos enum catalogs every service with its XML tag name, stub package, locator class and
 * operation method. From these the enum derives the locator getter name and the SOAP namespace
 * that a client call needs.
 */
package br.com.zenmeren.nfe4_00.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.inf.portalfiscal.www.nfe.wsdl.CadConsultaCadastro4.NfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NfeAutorizacao.NfeCabecMsg;

import org.dom4j.Element;

public class NFE4_00AmbienteConfig extends AbstractAmbienteConfig {

	/**
	 * Columns map to constructor arguments in order. Callers reach the data through IServicoDFe;
	 * for example, the Hystrix client builds its command name from getName.
	 */
	public enum Servicos implements IServicoDFe{
		// [ TagName | Pacote | Locator | Metodo ]
		// [ 0 | 1 | 2 | 3 ]
		AUTORIZACAO("Recepcao", "NfeAutorizacao4", "NfeAutorizacao4Locator",
		  "nfeAutorizacaoLote"),
		RET_AUTORIZACAO("RetRecepcao", "NfeRetAutorizacao4",
		  "NfeRetAutorizacao4Locator", "nfeRetAutorizacaoLote"),
		CANCELAMENTO("Cancelamento", "NfeCancelamento2",
		  "NfeCancelamento2Locator", "nfeCancelamentoNF2"),
		INUTILIZACAO("Inutilizacao", "NfeInutilizacao4",
		  "NfeInutilizacao4Locator", "nfeInutilizacaoNF"),
		CONSULTA_NF("ConsultaNF", "NfeConsulta4",
		  "NfeConsulta4Locator", "nfeConsultaNF"),
		STATUS_SERVICO("StatusServico", "NfeStatusServico4",
		  "NfeStatusServico4Locator", "nfeStatusServicoNF"),
		CONSULTA_CAD("ConsultaCAD", "CadConsultaCadastro4",
		  "CadConsultaCadastro4Locator", "consultaCadastro"),
		/**
		 * Shares tag name, locator class and operation with CONSULTA_CAD; only the stub package
		 * differs, which is why getLocatorMethod special-cases it.
		 */
		CONSULTA_CAD_MT("ConsultaCAD", "CadConsultaCadastro4MT",
		  "CadConsultaCadastro4Locator", "consultaCadastro"),
		RECEPCAO_EVENTO("RecepcaoEvento", "RecepcaoEvento4",
		  "RecepcaoEvento4Locator", "nfeRecepcaoEvento"),
		/**
		 * No package, locator or operation is set, and getNamespaceURI returns null for this
		 * constant and for CONSULTA_WEB.
		 */
		CONSULTA_QRCODE("ConsultaQRCode", "", "", ""),
		CONSULTA_WEB("ConsultaWeb", "", "", ""),
		CONSULTA_DEST("ConsultaDest", "NFeConsultaDest",
		  "NfeConsultaDestLocator", "nfeConsultaNFDest"),
		DOWNLOAD_NF("Download", "NfeDownloadNF",
		  "NfeDownloadNFLocator", "nfeDownloadNF"),
		DIST_DFE_INT("DistribuicaoDFe", "NFeDistribuicaoDFe",
		  "NFeDistribuicaoDFeLocator", "nfeDistDFeInteresse")
		;

		private final String tagName, pacote, locator, metodo;

		@Override public String getName() {
			// Returns the constant's own name, for example "AUTORIZACAO", not its tag name.
			return name();
		}

		@Override public String getTagName() {
			return tagName;
		}

		@Override public String getPacote() {
			return pacote;
		}

		@Override public String getLocator() {
			return locator;
		}

		@Override public String getLocatorMethod() {
			// The generic rule would give "getCadConsultaCadastro4MTSoap12"; this variant instead
			// uses the regular cadastro locator getter.
			if (this.equals(CONSULTA_CAD_MT)) {
				return "getCadConsultaCadastro4Soap12";
			}
			
			// For example, AUTORIZACAO yields "getNfeAutorizacao4Soap12".
			return "get" + pacote + "Soap12";
		}

		@Override public String getMetodo() {
			return metodo;
		}

		@Override public String getNamespaceURI() {
			// Each case reads the namespace from the Axis type description of that service's
			// generated message class. The two constants without such a class fall to default.
			switch (this) {
			case AUTORIZACAO:
				return NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case RET_AUTORIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeRetAutorizacao.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case CANCELAMENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeCancelamento2.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case INUTILIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeInutilizacao2.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case CONSULTA_NF:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeConsulta2.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeStatusServico2.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case CONSULTA_CAD:
			// Both cadastro variants take the namespace from the imported data message type rather
			// than a header type.
			case CONSULTA_CAD_MT:
				return NfeDadosMsg.getTypeDesc().getXmlType()
					.getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.RecepcaoEvento.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case CONSULTA_DEST:
				return br.inf.portalfiscal.www.nfe.wsdl.NFeConsultaDest.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case DOWNLOAD_NF:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeDownloadNF.NfeCabecMsg.getTypeDesc()
					.getXmlType().getNamespaceURI();
			case DIST_DFE_INT:
				return br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDadosMsg.getTypeDesc()
						.getXmlType().getNamespaceURI();
			default:
				return null;
			}
		}

		private Servicos(final String tagName, final String pacote,
		  final String locator, final String metodo
		) {
			this.tagName = tagName;
			this.pacote = pacote;
			this.locator = locator;
			this.metodo = metodo;
		}

		@Override public Boolean isConsultaDFe() {
			// Only CONSULTA_NF and CONSULTA_QRCODE count as DFe queries. The boxed result is never
			// null.
			if ((this == CONSULTA_NF) || (this == CONSULTA_QRCODE)) {
				return true;
			} else {
				return false;
			}
		}
	} //ENUM Servicos

	public NFE4_00AmbienteConfig(final Element element, final String sigla, final String svc) {
		// Delegates with virtual set to false; the factory uses this form for UF entries.
		this(element, sigla, svc, false);
	}

	public NFE4_00AmbienteConfig(final Element element, final String sigla, final String svc, final boolean virtual) {
		// The layout version passed up is always NFE_4_00's, independent of the element's content.
		super(element, sigla, svc, virtual, VERSAO_ME.NFE_4_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// values() returns a fresh array on each call, so changing it does not affect the enum or
		// later calls.
		return Servicos.values();
	}

}
