/*
 * Adapts the CT-e 2.00 RetEnviCteDocument to RetEnvi; the version is set by the cte2_00 package
 * and import.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.cte2_00.RetEnviCteDocument;

/**
 * Resposta da recep&ccedil;&atilde;o de um lote de CT-e 2.00.
 */
public class ERetEnviCTe extends AbstractERetorno implements RetEnvi {

	public ERetEnviCTe(RetEnviCteDocument xml) {
		// The base gets the document and the CTE model.
		super(xml, MODELO_ME.CTE);
	}
}
