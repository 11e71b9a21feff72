package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.cte1_04.ProcInutCTeDocument;

/**
 * Pedido de inutiliza&ccedil;&atilde;o de numera&ccedil;&atilde;o de CT-e 1.04 com a resposta da SEFAZ.
 */
public class EProcInutCTe_1_04 extends AbstractERetorno implements ProcInut {

	public EProcInutCTe_1_04(ProcInutCTeDocument xml) {
		// The document type comes from the cte1_04 package. The same-named 1.02 type does not fit
		// here.
		super(xml, MODELO_ME.CTE);
	}
}
