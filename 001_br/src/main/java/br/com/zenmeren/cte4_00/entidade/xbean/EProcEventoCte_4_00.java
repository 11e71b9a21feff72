/*
 * Adapts a CT-e 4.00 ProcEventoCTeDocument to the ProcEventoDFe contract, and adds nothing beyond
 * its constructor.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;

/**
 * Evento de CT-e 4.00 com a resposta do seu registro.
 */
public class EProcEventoCte_4_00 extends AbstractERetorno implements ProcEventoDFe {

	public EProcEventoCte_4_00(ProcEventoCTeDocument xml) {
		// The model is fixed at CTE, whatever event the document carries.
		super(xml, MODELO_ME.CTE);
	}
}
