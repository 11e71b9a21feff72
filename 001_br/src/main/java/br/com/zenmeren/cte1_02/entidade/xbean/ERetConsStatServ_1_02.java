/*
 * Adapts the CT-e 1.02 RetConsStatServCteDocument to the RetConsStatServ contract, and adds
 * nothing beyond its constructor.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.cte.RetConsStatServCteDocument;

/**
 * Status do servi&ccedil;o de CT-e 1.02.
 */
public class ERetConsStatServ_1_02 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_1_02(RetConsStatServCteDocument xml) {
		// The model is fixed at CTE, and only the XML varies.
		super(xml, MODELO_ME.CTE);
	}
}
