package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.nfe3_00.ProcInutNFeDocument;

/**
 * Inutilização de numeração de NF-e 3.00 com a resposta da SEFAZ.
 */
public class EProcInutNFe_3_00 extends AbstractERetorno implements ProcInut {

	/**
	 * Wraps the 3.00 numbering voiding with its response; the model is always NFE here.
	 */
	public EProcInutNFe_3_00(ProcInutNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
