package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.nfe.ProcInutNFeDocument;

/**
 * Inutilização de numeração de NF-e 1.10 com a resposta da SEFAZ.
 */
public class EProcInutNFe_1_10 extends AbstractERetorno implements ProcInut {

	public EProcInutNFe_1_10(ProcInutNFeDocument xml) {
		// Model fixed as NFE; takes the parsed ProcInutNFe document of layout 1.10.
		super(xml, MODELO_ME.NFE);
	}
}
