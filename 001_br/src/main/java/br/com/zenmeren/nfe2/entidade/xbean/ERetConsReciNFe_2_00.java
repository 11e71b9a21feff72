/*
 * Wraps a parsed NF-e 2.00 batch-result document as a RetConsReci by handing it to the
 * AbstractERetorno base, tagged with the NFE model.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;

/**
 * Resultado do processamento de um lote de NF-e 2.00.
 */
public class ERetConsReciNFe_2_00 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciNFe_2_00(RetConsReciNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
