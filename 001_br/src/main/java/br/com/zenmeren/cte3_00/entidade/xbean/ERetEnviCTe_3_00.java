/*
 * Adapts the CT-e 3.00 RetEnviCteDocument reply to the RetEnvi contract, and adds nothing beyond
 * its constructor.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.cte3_00.RetEnviCteDocument;

/**
 * Resposta da recep&ccedil;&atilde;o de um lote de CT-e 3.00.
 */
public class ERetEnviCTe_3_00 extends AbstractERetorno implements RetEnvi {

	public ERetEnviCTe_3_00(RetEnviCteDocument xml) {
		// The base receives the document and the CTE model.
		super(xml, MODELO_ME.CTE);
	}
}
