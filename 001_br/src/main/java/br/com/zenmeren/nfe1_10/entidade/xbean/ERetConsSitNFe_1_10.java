package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.nfe.TRetConsSitNFe;

/**
 * Situação de uma NF-e 1.10 consultada pela chave de acesso.
 */
public class ERetConsSitNFe_1_10 extends AbstractERetorno implements RetConsSit {

	public ERetConsSitNFe_1_10(TRetConsSitNFe xml) {
		// Model fixed as NFE; takes the parsed TRetConsSitNFe of layout 1.10.
		super(xml, MODELO_ME.NFE);
	}
}
