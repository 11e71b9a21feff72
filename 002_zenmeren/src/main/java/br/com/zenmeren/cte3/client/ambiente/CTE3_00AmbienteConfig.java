/*
 * Describes the CT-e 3.00 web-service environment. The nested enum lists each service with its XML
 * tag name, package name, locator class name and operation name, and the config class exposes that
 * list through getServicos. Each config is built from a dom4j element plus a sigla and an svc
 * value, and its constructors fix the CT-e 3.00 version. Namespace URIs come from the header type
 * of each service's generated WSDL stub.
 */
package br.com.zenmeren.cte3.client.ambiente;

import br.com.zenmeren.dfe.client.AbstractAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import org.dom4j.Element;

public class CTE3_00AmbienteConfig extends AbstractAmbienteConfig {

    /**
     * Each constant takes four arguments in this order: tag name, package, locator class and
     * method; for example, RECEPCAO maps to tag "Recepcao", package "CteRecepcao", locator
     * "CteRecepcaoLocator" and operation "cteRecepcaoLote".
     */
    public enum SERVICOS implements IServicoDFe {
        RECEPCAO(
            "Recepcao",
            "CteRecepcao",
            "CteRecepcaoLocator",
            "cteRecepcaoLote"),
        RET_RECEPCAO(
            "RetRecepcao",
            "CteRetRecepcao",
            "CteRetRecepcaoLocator",
            "cteRetRecepcao"),
        CANCELAMENTO(
            "Cancelamento",
            "CteCancelamento",
            "CteCancelamentoLocator",
            "cteCancelamentoCT"),
        INUTILIZACAO(
            "Inutilizacao",
            "CteInutilizacao",
            "CteInutilizacaoLocator",
            "cteInutilizacaoCT"),
        CONSULTA_CT(
            "ConsultaCT",
            "CteConsulta",
            "CteConsultaLocator",
            "cteConsultaCT"),
        STATUS_SERVICO(
            "StatusServico",
            "CteStatusServico",
            "CteStatusServicoLocator",
            "cteStatusServicoCT"),
        /**
         * Unlike the other services, this one uses the CadConsultaCadastro package and the
         * "consultaCadastro" operation, but getNamespaceURI still reads a CteCabecMsg class from
         * that package.
         */
        CONSULTA_CAD(
            "ConsultaCAD",
            "CadConsultaCadastro",
            "CadConsultaCadastroLocator",
            "consultaCadastro"),
        RECEPCAO_EVENTO(
            "RecepcaoEvento",
            "CteRecepcaoEvento",
            "CteRecepcaoEventoLocator",
            "cteRecepcaoEvento"),

        CONSULTA_QRCODE(
            "ConsultaQRCode",
            "",
            "",
            ""),

        CONSULTA_WEB(
            "ConsultaWeb",
            "",
            "",
            "");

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
            // Returns the constant identifier, such as "RET_RECEPCAO", not the tag name
            // ("RetRecepcao").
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

        @Override
        public String getLocatorMethod() {
            throw new UnsupportedOperationException("O locator method ainda não foi implementado para este serviço, defina manualmente.");
        }

        @Override
        public String getMetodo() {
            return metodo;
        }

        /**
         * Each listed case loads the CteCabecMsg class in the stub package for that service, asks
         * it for its type description and returns the namespace of its XML type.
         */
        @Override
        public String getNamespaceURI() {
            // CANCELAMENTO, CONSULTA_QRCODE and CONSULTA_WEB fall to the default and yield null.
            switch(this) {
                case RECEPCAO:
                    return br.inf.portalfiscal.www.cte.wsdl.CteRecepcao.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case RET_RECEPCAO:
                    return br.inf.portalfiscal.www.cte.wsdl.CteRetRecepcao.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case INUTILIZACAO:
                    return br.inf.portalfiscal.www.cte.wsdl.CteInutilizacao.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case CONSULTA_CT:
                    return br.inf.portalfiscal.www.cte.wsdl.CteConsulta.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case STATUS_SERVICO:
                    return br.inf.portalfiscal.www.cte.wsdl.CteStatusServico.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case CONSULTA_CAD:
                    return br.inf.portalfiscal.www.cte.wsdl.CadConsultaCadastro.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                case RECEPCAO_EVENTO:
                    return br.inf.portalfiscal.www.cte.wsdl.CteRecepcaoEvento.CteCabecMsg.getTypeDesc().getXmlType().getNamespaceURI();
                default:
                	return null;
            }
        }

        /**
         * Only CONSULTA_CT gives true; every other constant gives false, including CONSULTA_CAD.
         */
        @Override
        public Boolean isConsultaDFe() {
            if(this == SERVICOS.CONSULTA_CT) {
                return true;
            }
            return false;
        }

    }

    /**
     * Defaults virtual to false; the factory uses this form for per-UF blocks and the
     * four-argument form with true for SefazVirtual blocks.
     */
    public CTE3_00AmbienteConfig(Element element, String sigla, String svc) {
        this(element, sigla, svc, false);
    }

    public CTE3_00AmbienteConfig(Element element, String sigla, String svc, boolean virtual) {
        super(element, sigla, svc, virtual, VERSAO_ME.CTE_3_00.getVersao());
    }

	/**
	 * values() returns a new array on each call, so callers may change it without affecting the
	 * enum.
	 */
	@Override
	public IServicoDFe[] getServicos() {
		return SERVICOS.values();
	}

}
