/*
 * Wraps a parsed TRetEnviNFe 2.00 batch-receipt reply as a RetEnvi by passing it to the
 * AbstractERetorno base with the NFE model.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.nfe2_00.TRetEnviNFe;

/**
 * Resposta da recepção de um lote de NF-e 2.00.
 */
public class ERetEnviNFe_2_00 extends AbstractERetorno implements RetEnvi {

	public ERetEnviNFe_2_00(TRetEnviNFe xml) {
		super(xml, MODELO_ME.NFE);
	}
}
