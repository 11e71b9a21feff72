package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.cte.TRetConsSitCTe;

/**
 * Situa&ccedil;&atilde;o de um CT-e 1.02 consultado pela chave de acesso.
 */
public class ERetConsSitCTe_1_02 extends AbstractERetorno implements RetConsSit {

	public ERetConsSitCTe_1_02(TRetConsSitCTe xml) {
		// Takes the TRetConsSitCTe type itself, not a document, and the model is always CTE.
		super(xml, MODELO_ME.CTE);
	}
}
