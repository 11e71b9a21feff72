package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.cte2_00.ProcInutCTeDocument;

/**
 * Pedido de inutiliza&ccedil;&atilde;o de numera&ccedil;&atilde;o de CT-e 2.00 com a resposta da SEFAZ.
 */
public class EProcInutCTe extends AbstractERetorno implements ProcInut {

	public EProcInutCTe(ProcInutCTeDocument xml) {
		// Only a 2.00 inutilization document fits. This class name carries no version suffix,
		// unlike the other versions.
		super(xml, MODELO_ME.CTE);
	}
}
