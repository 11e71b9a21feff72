package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.nfe2_00.TRetConsSitNFe;

/**
 * Situação de uma NF-e 2.00 consultada pela chave de acesso.
 */
public class ERetConsSitNFe_2_00 extends AbstractERetorno implements RetConsSit {

	/**
	 * Wraps the 2.00 status-by-key response; the model is always NFE, whatever the version.
	 */
	public ERetConsSitNFe_2_00(TRetConsSitNFe xml) {
		super(xml, MODELO_ME.NFE);
	}
}
