package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;

/**
 * Resultado do processamento de um lote de CT-e 1.02, consultado pelo recibo.
 */
public class ERetConsReciCTe_1_02 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciCTe_1_02(RetConsReciCTeDocument xml) {
		// Only a 1.02 receipt query document is accepted, and the model passed up is always CTE.
		super(xml, MODELO_ME.CTE);
	}
}
