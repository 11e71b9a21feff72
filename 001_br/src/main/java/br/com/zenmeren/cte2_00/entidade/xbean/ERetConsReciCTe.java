package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument;

/**
 * Resultado do processamento de um lote de CT-e 2.00, consultado pelo recibo.
 */
public class ERetConsReciCTe extends AbstractERetorno implements RetConsReci {

	public ERetConsReciCTe(RetConsReciCTeDocument xml) {
		// Only a 2.00 receipt query document fits. This class name has no version suffix, unlike
		// the others.
		super(xml, MODELO_ME.CTE);
	}
}
