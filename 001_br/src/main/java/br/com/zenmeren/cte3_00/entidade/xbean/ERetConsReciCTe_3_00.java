package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.cte3_00.RetConsReciCTeDocument;

/**
 * Resultado do processamento de um lote de CT-e 3.00, consultado pelo recibo.
 */
public class ERetConsReciCTe_3_00 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciCTe_3_00(RetConsReciCTeDocument xml) {
		// Only a 3.00 receipt query document is accepted, and the model passed up is always CTE.
		super(xml, MODELO_ME.CTE);
	}
}
