/*
 * Wraps a parsed NF-e 3.10 batch-result document as a RetConsReci by handing it to the
 * AbstractERetorno base, tagged with the NFE model tag.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;

/**
 * Resultado do processamento de um lote de NF-e 3.10.
 */
public class ERetConsReciNFe_3_10 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciNFe_3_10(RetConsReciNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
