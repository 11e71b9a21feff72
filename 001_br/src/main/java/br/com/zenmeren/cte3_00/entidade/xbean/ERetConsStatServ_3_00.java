/*
 * Adapts the CT-e 3.00 RetConsStatServCteDocument to RetConsStatServ, and adds no members beyond
 * its constructor.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.cte3_00.RetConsStatServCteDocument;

/**
 * Status do servi&ccedil;o de CT-e 3.00.
 */
public class ERetConsStatServ_3_00 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_3_00(RetConsStatServCteDocument xml) {
		// Hands the XML and the fixed CTE model to the base.
		super(xml, MODELO_ME.CTE);
	}
}
