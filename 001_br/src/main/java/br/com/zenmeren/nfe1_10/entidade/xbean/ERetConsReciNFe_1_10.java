/*
 * Wraps the parsed NF-e 1.10 batch result document as a RetConsReci and passes it to
 * AbstractERetorno with the NF-e model.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;

/**
 * Resultado do processamento de um lote de NF-e 1.10.
 */
public class ERetConsReciNFe_1_10 extends AbstractERetorno implements RetConsReci {

	public ERetConsReciNFe_1_10(RetConsReciNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
