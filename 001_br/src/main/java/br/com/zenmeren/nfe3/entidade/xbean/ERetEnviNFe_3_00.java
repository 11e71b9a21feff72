/*
 * Wraps a parsed NF-e 3.00 batch-receipt document as a RetEnvi by passing it to the
 * AbstractERetorno base with the NFE model.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.nfe3_00.RetEnviNFeDocument;

/**
 * Resposta da recepção de um lote de NF-e 3.00.
 */
public class ERetEnviNFe_3_00 extends AbstractERetorno implements RetEnvi {

	public ERetEnviNFe_3_00(RetEnviNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
