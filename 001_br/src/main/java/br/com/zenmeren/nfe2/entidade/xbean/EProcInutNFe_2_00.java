package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument;

/**
 * Inutilização de numeração de NF-e 2.00 com a resposta da SEFAZ.
 */
public class EProcInutNFe_2_00 extends AbstractERetorno implements ProcInut {

	public EProcInutNFe_2_00(ProcInutNFeDocument xml) {
		// Model fixed as NFE; takes the parsed ProcInutNFe document of layout 2.00.
		super(xml, MODELO_ME.NFE);
	}
}
