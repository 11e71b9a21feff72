package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.nfe3_10.ProcInutNFeDocument;

/**
 * Inutilização de numeração de NF-e 3.10 com a resposta da SEFAZ.
 */
public class EProcInutNFe_3_10 extends AbstractERetorno implements ProcInut {

	/**
	 * Wraps the 3.10 numbering voiding with its response; the model is always NFE here.
	 */
	public EProcInutNFe_3_10(ProcInutNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
