/*
 * Binds the CT-e 4.00 service list to the generic environment loader. The superclass constructor
 * walks `getServicos` and reads one XML child per constant, found by its tag name. When a child
 * has no `versao` attribute, it falls back to the `CTE_4_00` header version.
 */
package br.com.zenmeren.cte4.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import org.dom4j.Element;

public class Cte4_00AmbienteConfig extends AbstractAmbienteConfig {

	/**
	 * Each constant holds four values: the XML tag name, the package segment, the locator class
	 * name and a method name. `AbstractDfeClient` joins the package segment and locator class name
	 * into the class it loads.
	 */
	public enum Servicos implements IServicoDFe {
		RECEPCAO_SINC("RecepcaoSinc","CteRecepcaoSinc","CteRecepcaoSincV4Locator","cteRecepcao"),
		RET_RECEPCAO("RetRecepcao","CteRetRecepcao","CteRetRecepcaoLocator","cteRetRecepcao"),
		CANCELAMENTO("Cancelamento","CteCancelamento","CteCancelamentoLocator","cteCancelamentoCT"),
		CONSULTA_CT("ConsultaCT","CteConsulta","CteConsultaV4Locator","cteConsultaCT"),
		STATUS_SERVICO("StatusServico","CteStatusServico","CteStatusServicoV4Locator","cteStatusServicoCT"),
		CONSULTA_CAD("ConsultaCAD","CadConsultaCadastro","CadConsultaCadastroLocator","consultaCadastro"),
		RECEPCAO_EVENTO("RecepcaoEvento","CteRecepcaoEvento","CteRecepcaoEventoV4Locator","cteRecepcaoEvento"),
		CONSULTA_QRCODE("ConsultaQRCode","","",""),
		CONSULTA_WEB("ConsultaWeb", "", "", "");

		private final String tagName;
		private final String pacote;
		private final String locator;
		private final String metodo;

		private Servicos(final String tagName, final String pacote, final String locator, final String metodo) {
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
			throw new UnsupportedOperationException(
					"O locator method ainda não foi implementado para este serviço, defina manualmente.");
		}

		@Override
		public String getMetodo() {
			return metodo;
		}

		@Override
		public String getNamespaceURI() {
			return null;
		}

		@Override
		public Boolean isConsultaDFe() {
			// Only `CONSULTA_CT` answers true.
			if(this == CONSULTA_CT)
				return true;
			else 
				return false;
		}

	}

	public Cte4_00AmbienteConfig(final Element element, final String sigla, final String svc) {
		// Defaults to a non-virtual environment, the form the factory uses for UF entries.
		this(element, sigla, svc, false);
	}

	public Cte4_00AmbienteConfig(final Element element, final String sigla, final String svc, final boolean virtual) {
		super(element, sigla, svc, virtual, VERSAO_ME.CTE_4_00.getVersao());
	}

	@Override
	public IServicoDFe[] getServicos() {
		// The superclass constructor calls this before the subclass is initialized, so it must not
		// read instance fields. Returning the enum values meets that rule.
		return Servicos.values();
	}

}
