/*
 * Adapts the CT-e 4.00 RetConsStatServCTeDocument, whose name is spelled with a capital T, to
 * RetConsStatServ, adding only a constructor.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument;

/**
 * Status do servi&ccedil;o de CT-e 4.00.
 */
public class ERetConsStatServ_4_00 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_4_00(RetConsStatServCTeDocument xml) {
		// Hands the XML and the fixed CTE model to the base.
		super(xml, MODELO_ME.CTE);
	}
}
