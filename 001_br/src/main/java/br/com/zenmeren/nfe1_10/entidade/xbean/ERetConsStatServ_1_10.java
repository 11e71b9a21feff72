/*
 * Wraps the parsed NF-e 1.10 service status document as a RetConsStatServ and passes it to
 * AbstractERetorno with the NF-e model.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.nfe.RetConsStatServDocument;

/**
 * Status do serviço de NF-e 1.10.
 */
public class ERetConsStatServ_1_10 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_1_10(RetConsStatServDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
