/*
 * Adapts the CT-e 4.00 TRetConsSitCTe reply to the RetConsSit contract, and inherits all behaviour
 * from AbstractERetorno.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.cte4_00.TRetConsSitCTe;

/**
 * Situa&ccedil;&atilde;o de um CT-e 4.00 consultado pela chave de acesso.
 */
public class ERetConsSitCte_4_00 extends AbstractERetorno implements RetConsSit {

	public ERetConsSitCte_4_00(TRetConsSitCTe xml) {
		// The model is always CTE here, whatever the document contains.
		super(xml, MODELO_ME.CTE);
	}
}
