/*
 * Adapts the CT-e 1.04 TRetConsSitCTe reply to the RetConsSit contract, and inherits all behaviour
 * from AbstractERetorno.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.cte1_04.TRetConsSitCTe;

/**
 * Situa&ccedil;&atilde;o de um CT-e 1.04 consultado pela chave de acesso.
 */
public class ERetConsSitCTe_1_04 extends AbstractERetorno implements RetConsSit {

	public ERetConsSitCTe_1_04(TRetConsSitCTe xml) {
		// The model is always CTE here, whatever the document contains.
		super(xml, MODELO_ME.CTE);
	}
}
