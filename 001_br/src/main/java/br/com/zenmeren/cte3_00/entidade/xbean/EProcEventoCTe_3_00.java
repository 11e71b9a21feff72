/*
 * Adapts a CT-e 3.00 ProcEventoCTeDocument to the ProcEventoDFe contract, and adds nothing beyond
 * its constructor.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;

/**
 * Evento de CT-e 3.00 com a resposta do seu registro.
 */
public class EProcEventoCTe_3_00 extends AbstractERetorno implements ProcEventoDFe {

	public EProcEventoCTe_3_00(ProcEventoCTeDocument xml) {
		// The model is fixed at CTE, whatever event the document holds.
		super(xml, MODELO_ME.CTE);
	}
}
