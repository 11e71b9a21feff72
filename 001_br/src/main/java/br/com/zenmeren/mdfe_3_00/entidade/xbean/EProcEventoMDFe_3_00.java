/*
 * Holds a parsed MDF-e 3.00 procEventoMDFe as a ProcEventoDFe; getCStat reads its first cStat,
 * described for the MDF-e model.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.inf.portalfiscal.mdfe3_00.ProcEventoMDFeDocument;

/**
 * Evento de MDF-e 3.00 com a resposta do seu registro.
 */
public class EProcEventoMDFe_3_00 extends AbstractERetorno implements ProcEventoDFe {

	public EProcEventoMDFe_3_00(ProcEventoMDFeDocument xml) {
		super(xml, MODELO_ME.MDFE);
	}
}
