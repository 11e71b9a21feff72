/*
 * Adapts the CT-e 1.04 RetConsStatServCteDocument to RetConsStatServ, and adds no members beyond
 * its constructor.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.cte1_04.RetConsStatServCteDocument;

/**
 * Status do servi&ccedil;o de CT-e 1.04.
 */
public class ERetConsStatServ_1_04 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_1_04(RetConsStatServCteDocument xml) {
		// Hands the XML and the fixed CTE model to the base.
		super(xml, MODELO_ME.CTE);
	}
}
