/*
 * Adapts the CT-e 1.02 lot-reception reply to the RetEnvi contract, and adds no members beyond the
 * constructor.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.cte.RetEnviCteDocument;

/**
 * Resposta da recep&ccedil;&atilde;o de um lote de CT-e 1.02.
 */
public class ERetEnviCTe_1_02 extends AbstractERetorno implements RetEnvi {

	public ERetEnviCTe_1_02(RetEnviCteDocument xml) {
		// Passes the document to the base together with the fixed CTE model.
		super(xml, MODELO_ME.CTE);
	}
}
