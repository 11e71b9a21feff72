package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.cte2_00.TRetConsSitCTe;

/**
 * Situa&ccedil;&atilde;o de um CT-e 2.00 consultado pela chave de acesso.
 */
public class ERetConsSitCTe extends AbstractERetorno implements RetConsSit {

	public ERetConsSitCTe(TRetConsSitCTe xml) {
		// Takes the 2.00 TRetConsSitCTe type itself, not a document. The model is always CTE.
		super(xml, MODELO_ME.CTE);
	}
}
