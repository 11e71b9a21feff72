/*
 * For each document model, with an optional version, builds the names used to find generated
 * web-service classes by reflection: the package prefix, a version prefix and the DadosMsg class
 * name.
 */
package br.com.zenmeren.dfe.client.enumerators;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum PackageWsDfe {
    PACKAGE_WS_MDFE(MODELO_ME.MDFE, null),
    PACKAGE_WS_CTE_4_00(MODELO_ME.CTE, VERSAO_ME.CTE_4_00),
    PACKAGE_WS_NFE(MODELO_ME.NFE, null);

    private final String valorModelo;
    private final VERSAO_ME versaoMe;

    PackageWsDfe(MODELO_ME modelo, VERSAO_ME versaoMe) {
        this.valorModelo = modelo.getDescricaoSimpl().toLowerCase();
        this.versaoMe = versaoMe;
    }

    public String getPackageWS() {
        // Dots become underscores, so a version such as 4.00 gives 4_00; a null version adds
        // nothing to the package.
        String versaoStr = Objects.nonNull(versaoMe) ? versaoMe.getVersao().replace(".", "_") : "";
        return "br.inf.portalfiscal.www." + valorModelo + versaoStr + ".wsdl.";
    }

    public String getPrefixoVersao() {
        return Objects.nonNull(versaoMe) ? "V" + versaoMe.getVersao().charAt(0) : "";
    }

    public String getDadosMsgModelo() {
        return StringUtils.capitalize(valorModelo) + "DadosMsg";
    }

}
