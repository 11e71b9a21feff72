/*
 * Wraps an NF-e 1.10 batch reception response (TRetEnviNFe) as a RetEnvi and passes it to
 * AbstractERetorno with the NF-e model.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.nfe.TRetEnviNFe;

/**
 * Resposta da recepção de um lote de NF-e 1.10.
 */
public class ERetEnviNFe_1_10 extends AbstractERetorno implements RetEnvi {

	public ERetEnviNFe_1_10(TRetEnviNFe xml) {
		super(xml, MODELO_ME.NFE);
	}
}
