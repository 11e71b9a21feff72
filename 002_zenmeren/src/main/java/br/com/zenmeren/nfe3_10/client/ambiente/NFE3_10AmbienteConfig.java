/*
 * Describes one 3.10 environment, a UF or a virtual authority for one tpAmb, by passing the XML
 * element, sigla, svc, virtual flag and the NFE_3_10 version string to AbstractAmbienteConfig. It
 * lists its services through the nested SERVICOS enum. Each service constant names the config tag
 * it is read from, the stub package, the locator class and the remote method, and getLocatorMethod
 * and getNamespaceURI derive the rest from these values and from the generated stubs.
 */
package br.com.zenmeren.nfe3_10.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import org.dom4j.Element;

public class NFE3_10AmbienteConfig extends AbstractAmbienteConfig {

	/**
	 * The _BA services are Bahia's own stubs for the same tags (and so the same URLs) as
	 * INUTILIZACAO and STATUS_SERVICO.
	 */
	public static enum SERVICOS implements IServicoDFe {
		/**
		 * The fields are, in order: config tag, stub package, locator class name and remote method
		 * name.
		 */
		AUTORIZACAO("Recepcao", "NfeAutorizacao", "NfeAutorizacaoLocator", "nfeAutorizacaoLote"),
		RET_AUTORIZACAO("RetRecepcao", "NfeRetAutorizacao", "NfeRetAutorizacaoLocator", "nfeRetAutorizacaoLote"),
		CANCELAMENTO("Cancelamento", "NfeCancelamento2", "NfeCancelamento2Locator", "nfeCancelamentoNF2"),
		INUTILIZACAO("Inutilizacao", "NfeInutilizacao2", "NfeInutilizacao2Locator", "nfeInutilizacaoNF2"),
		/**
		 * Shares the Inutilizacao tag with INUTILIZACAO but uses the version-3 stub package, and
		 * its locator name has no version suffix.
		 */
		INUTILIZACAO_BA("Inutilizacao", "NfeInutilizacao3", "NfeInutilizacaoLocator", "nfeInutilizacaoNF"),
		CONSULTA_NF("ConsultaNF", "NfeConsulta2", "NfeConsulta2Locator", "nfeConsultaNF2"),
		STATUS_SERVICO("StatusServico", "NfeStatusServico2", "NfeStatusServico2Locator", "nfeStatusServicoNF2"),
		STATUS_SERVICO_BA("StatusServico", "NfeStatusServico3", "NfeStatusServicoLocator", "nfeStatusServicoNF"),
		CONSULTA_CAD("ConsultaCAD", "CadConsultaCadastro2", "CadConsultaCadastro2Locator", "consultaCadastro2"),
		RECEPCAO_EVENTO("RecepcaoEvento", "RecepcaoEvento", "RecepcaoEventoLocator", "nfeRecepcaoEvento"),
		CONSULTA_DEST("ConsultaDest", "NFeConsultaDest", "NfeConsultaDestLocator", "nfeConsultaNFDest"),
		DOWNLOAD_NF("Download", "NfeDownloadNF", "NfeDownloadNFLocator", "nfeDownloadNF"),
		DIST_DFE_INT("DistribuicaoDFe", "NFeDistribuicaoDFe", "NFeDistribuicaoDFeLocator", "nfeDistDFeInteresse");

		/**
		 * Name of the element in the environment section that this service is read from; two
		 * constants can share one name.
		 */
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
			// Built from pacote, so AUTORIZACAO gives getNfeAutorizacaoSoap12.
			return new StringBuilder("get").append(pacote).append("Soap12").toString();
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		@Override
		public String getNamespaceURI() {
			// Reads the namespace from the generated header type (NfeCabecMsg) of the matching
			// stub package, so it follows whatever the stubs were generated with.
			switch (this) {
			case AUTORIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeAutorizacao.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RET_AUTORIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeRetAutorizacao.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CANCELAMENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeCancelamento2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case INUTILIZACAO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeInutilizacao2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case INUTILIZACAO_BA:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeInutilizacao3.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_NF:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeConsulta2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case STATUS_SERVICO:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeStatusServico2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case STATUS_SERVICO_BA:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeStatusServico3.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_CAD:
				return br.inf.portalfiscal.www.nfe.wsdl.CadConsultaCadastro2.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case RECEPCAO_EVENTO:
				return br.inf.portalfiscal.www.nfe.wsdl.RecepcaoEvento.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case CONSULTA_DEST:
				return br.inf.portalfiscal.www.nfe.wsdl.NFeConsultaDest.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case DOWNLOAD_NF:
				return br.inf.portalfiscal.www.nfe.wsdl.NfeDownloadNF.NfeCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
			case DIST_DFE_INT:
				// DIST_DFE_INT takes its namespace from NfeDadosMsg, the body message type,
				// instead of the header.
				return br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDadosMsg.getTypeDesc().getXmlType().getNamespaceURI();
			// Every constant has a case, so null comes back only for a constant added without one.
			default:
				return null;
			}
		}

		@Override
		public Boolean isConsultaDFe() {
			// Only CONSULTA_NF counts as a document query, and the boxed result is never null.
			return this == CONSULTA_NF;
		}
	}

	public NFE3_10AmbienteConfig(Element element, String sigla, String svc) {
		// Regular UF environments are not virtual.
		this(element, sigla, svc, false);
	}

	public NFE3_10AmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
		// Every instance reports layout version 3.10, taken from VERSAO_ME.NFE_3_10.
		super(element, sigla, svc, virtual, VERSAO_ME.NFE_3_10.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// values() returns a new array on each call, so callers can change it without affecting
		// the enum.
		return SERVICOS.values();
	}
}
