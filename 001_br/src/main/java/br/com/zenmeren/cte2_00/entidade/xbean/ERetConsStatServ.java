/*
 * Adapts the CT-e 2.00 RetConsStatServCteDocument to RetConsStatServ; the version comes only from
 * the cte2_00 package, not from the class name.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.cte2_00.RetConsStatServCteDocument;

/**
 * Status do servi&ccedil;o de CT-e 2.00.
 */
public class ERetConsStatServ extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ(RetConsStatServCteDocument xml) {
		// Passes the XML and the fixed CTE model.
		super(xml, MODELO_ME.CTE);
	}
}
