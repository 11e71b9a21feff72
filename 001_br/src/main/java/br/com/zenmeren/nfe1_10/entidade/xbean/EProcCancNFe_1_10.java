package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;

/**
 * Cancelamento de uma NF-e 1.10 com a resposta da SEFAZ.
 */
public class EProcCancNFe_1_10 extends AbstractERetorno implements ProcCanc {

	public EProcCancNFe_1_10(ProcCancNFeDocument xml) {
		// Model fixed as NFE; the document arrives parsed, so no parse error occurs here.
		super(xml, MODELO_ME.NFE);
	}
}
