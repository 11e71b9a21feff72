package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;

/**
 * Resultado do processamento de um lote de CT-e 1.04, consultado pelo recibo.
 */
public class ERetConsReciCTe_1_04 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciCTe_1_04(RetConsReciCTeDocument xml) {
		// The document type comes from the cte1_04 package. The same-named 1.02 type does not fit
		// here.
		super(xml, MODELO_ME.CTE);
	}
}
