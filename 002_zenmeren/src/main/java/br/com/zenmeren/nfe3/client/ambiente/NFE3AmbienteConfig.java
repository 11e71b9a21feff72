/*
 * Holds one environment configuration built from an XML element and passed to
 * AbstractAmbienteConfig, together with the version from VERSAO_ME.NFE_3_00. The nested SERVICOS
 * enum is the fixed list of services that getServicos exposes. Each service carries the tag name,
 * package, locator class and method names used to reach it.
 */
package br.com.zenmeren.nfe3.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import org.dom4j.Element;

@Deprecated
public class NFE3AmbienteConfig extends AbstractAmbienteConfig {

	public enum SERVICOS implements IServicoDFe {
		AUTORIZACAO("Recepcao", "NfeAutorizacao", "NfeAutorizacaoLocator", "nfeAutorizacaoLote"),
		RET_AUTORIZACAO("RetRecepcao", "NfeRetAutorizacao", "NfeRetAutorizacaoLocator", "nfeRetAutorizacaoLote"),
		CANCELAMENTO("Cancelamento", "NfeCancelamento2", "NfeCancelamento2Locator", "nfeCancelamentoNF2"),
		INUTILIZACAO("Inutilizacao", "NfeInutilizacao2", "NfeInutilizacao2Locator", "nfeInutilizacaoNF2"),
		CONSULTA_NF("ConsultaNF", "NfeConsulta2", "NfeConsulta2Locator", "nfeConsultaNF2"),
		STATUS_SERVICO("StatusServico", "NfeStatusServico2", "NfeStatusServico2Locator", "nfeStatusServicoNF2"),
		CONSULTA_CAD("ConsultaCAD", "CadConsultaCadastro2", "CadConsultaCadastro2Locator", "consultaCadastro2"),
		RECEPCAO_EVENTO("RecepcaoEvento", "RecepcaoEvento", "RecepcaoEventoLocator", "nfeRecepcaoEvento"),
		CONSULTA_DEST("ConsultaDest", "NFeConsultaDest", "NfeConsultaDestLocator", "nfeConsultaNFDest"),
		DOWNLOAD_NF("Download", "NfeDownloadNF", "NfeDownloadNFLocator", "nfeDownloadNF"),
		CONSULTA_NFCe("ConsultaNFCe", "", "", "");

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
			// Derived from pacote, so AUTORIZACAO gives getNfeAutorizacaoSoap12, while
			// CONSULTA_NFCe, whose pacote is empty, gives getSoap12.
			return new StringBuilder("get").append(pacote).append("Soap12").toString();
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		@Override
		public String getNamespaceURI() {
			// No constant supplies its own namespace; the value is null for every service.
			return null;
		}

		@Override
		public Boolean isConsultaDFe() {
			// Only CONSULTA_NF counts as a consultation; every other constant, CONSULTA_NFCe
			// included, returns false.
			if (this == CONSULTA_NF) {
				return true;
			}
			return false;
		}

	}

	public NFE3AmbienteConfig(Element element, String sigla) {
		// Defaults virtual to false, the form the factories use for UFs that declare their own
		// endpoints.
		this(element, sigla, false);
	}

	public NFE3AmbienteConfig(Element element, String sigla, boolean virtual) {
		// The third argument is always null for this class.
		super(element, sigla,null, virtual, VERSAO_ME.NFE_3_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// values() returns a new array on each call, so a caller may alter it without affecting
		// the enum.
		return SERVICOS.values();
	}

}
