package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.inf.portalfiscal.cte.ProcCancCTeDocument;

/**
 * Pedido de cancelamento de um CT-e 1.02 com a resposta da SEFAZ.
 */
public class EProcCancCTe_1_02 extends AbstractERetorno implements ProcCanc {

	public EProcCancCTe_1_02(ProcCancCTeDocument xml) {
		// Only a 1.02 cancellation document is accepted, and the model passed up is always CTE.
		super(xml, MODELO_ME.CTE);
	}
}
