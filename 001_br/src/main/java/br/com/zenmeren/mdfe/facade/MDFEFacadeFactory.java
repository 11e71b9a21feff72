/*
 * Picks the MDF-e facade for a layout version and wraps it in an adapter to the common MDFEFacade
 * interface, built either for a given state and environment or for the national environment.
 */
package br.com.zenmeren.mdfe.facade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe1_00.facade.MDFE1_00Facade;
import br.com.zenmeren.mdfe1_00.facade.MDFE1_00FacadeAdapter;
import br.com.zenmeren.mdfe3_00.facade.MDFE3_00Facade;
import br.com.zenmeren.mdfe3_00.facade.MDFE3_00FacadeAdapter;
import br.com.zenmeren.util.UF;

public class MDFEFacadeFactory {

    private MDFEFacadeFactory() {
    }

    /**
     * @param versao
     * @param tipoAmbiente
     * @return fachada de operacoes do mdfe
     */
    public static MDFEFacade getFacade(VERSAO_ME versao, final UF uf, final TIPO_AMBIENTE tipoAmbiente) {
        // A null versao throws NullPointerException at the switch.
        switch (versao) {
            case MDFE_1_00:
                return new MDFE1_00FacadeAdapter(MDFE1_00Facade.getFacade(uf, tipoAmbiente));

            case MDFE_3_00:
            // Any version other than MDFE_1_00, including DIST_MDFE_1_00, falls through to the
            // 3.00 facade here.
            default:
                return new MDFE3_00FacadeAdapter(MDFE3_00Facade.getFacade(uf, tipoAmbiente));
        }
    }

    /**
     * @param versao
     * @param tipoAmbiente
     * @return fachada de operacoes do mdf-e que ira se comunicar com o ambiente
     *         nacional
     */
    public static MDFEFacade getFacadeAmbienteNacional(VERSAO_ME versao, final TIPO_AMBIENTE tipoAmbiente) {
        switch (versao) {
            case MDFE_1_00:
            // Unlike getFacade, DIST_MDFE_1_00 also maps to the 1.00 facade; every other version
            // gets 3.00.
            case DIST_MDFE_1_00:
                return new MDFE1_00FacadeAdapter(MDFE1_00Facade.getFacadeAmbienteNacional(tipoAmbiente));

            default:
            case MDFE_3_00:
                return new MDFE3_00FacadeAdapter(MDFE3_00Facade.getFacadeAmbienteNacional(tipoAmbiente));
        }
    }
}
