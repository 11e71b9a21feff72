/*
 * Wraps an NF-e 4.00 inutilization record as a ProcInut, accepting either the whole parsed
 * document or the bare TProcInutNFe type; both go to AbstractERetorno with the NFE model.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcInut;
import br.inf.portalfiscal.nfe4_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TProcInutNFe;

/**
 * Inutilização de numeração de NF-e 4.00 com a resposta da SEFAZ.
 */
public class EProcInutNFe_4_00 extends AbstractERetorno implements ProcInut {

	public EProcInutNFe_4_00(ProcInutNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}

	/**
	 * Entry point for callers holding only the TProcInutNFe type instead of the document wrapper.
	 */
	public EProcInutNFe_4_00(TProcInutNFe xml) {
		super(xml, MODELO_ME.NFE);
	}
}
