/*
 * Wraps a parsed NF-e 4.00 batch-result document as a RetConsReci by handing it to the
 * AbstractERetorno base, tagged with the NFE model tag.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;

/**
 * Resultado do processamento de um lote de NF-e 4.00.
 */
public class ERetConsReciNFe_4_00 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciNFe_4_00(RetConsReciNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
