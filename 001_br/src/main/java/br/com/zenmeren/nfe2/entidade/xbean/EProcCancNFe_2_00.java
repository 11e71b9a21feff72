package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.inf.portalfiscal.nfe2_00.ProcCancNFeDocument;

/**
 * Cancelamento de uma NF-e 2.00 com a resposta da SEFAZ.
 */
public class EProcCancNFe_2_00 extends AbstractERetorno implements ProcCanc {

	public EProcCancNFe_2_00(ProcCancNFeDocument xml) {
		// Model fixed as NFE; takes the parsed ProcCancNFe document of layout 2.00.
		super(xml, MODELO_ME.NFE);
	}
}
