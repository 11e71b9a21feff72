package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.nfe3_00.TRetConsSitNFe;

/**
 * Situação de uma NF-e 3.00 consultada pela chave de acesso.
 */
public class ERetConsSitNFe_3_00 extends AbstractERetorno implements RetConsSit {

	/**
	 * Wraps the 3.00 status-by-key response; the model is always NFE, whatever the version.
	 */
	public ERetConsSitNFe_3_00(TRetConsSitNFe xml) {
		super(xml, MODELO_ME.NFE);
	}
}
