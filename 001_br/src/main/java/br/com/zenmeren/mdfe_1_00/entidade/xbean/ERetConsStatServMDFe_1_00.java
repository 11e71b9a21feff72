/*
 * Holds a parsed MDF-e 1.00 retConsStatServ as a RetConsStatServ; getCStat reads its first cStat,
 * described for the MDF-e model.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.mdfe.RetConsStatServMDFeDocument;

/**
 * Status do servi&ccedil;o de MDF-e 1.00.
 */
public class ERetConsStatServMDFe_1_00 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServMDFe_1_00(RetConsStatServMDFeDocument xml) {
		super(xml, MODELO_ME.MDFE);
	}
}
