package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.mdfe3_00.RetConsReciMDFeDocument;

/**
 * Resultado do processamento de um lote de MDF-e 3.00, consultado pelo recibo.
 */
public class ERetConsReciMDFe_3_00 extends AbstractERetorno implements RetConsReci {

	/**
	 * MDFE selects the MDF-e messages for cStat.
	 */
	public ERetConsReciMDFe_3_00(RetConsReciMDFeDocument xml) {
		super(xml, MODELO_ME.MDFE);
	}
}
