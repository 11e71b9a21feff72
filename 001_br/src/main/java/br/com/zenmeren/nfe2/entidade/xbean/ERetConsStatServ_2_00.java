/*
 * Wraps a parsed NF-e 2.00 service-status document as a RetConsStatServ by passing it to the
 * AbstractERetorno base, tagged with the NFE model.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.nfe2_00.RetConsStatServDocument;

/**
 * Status do serviço de NF-e 2.00.
 */
public class ERetConsStatServ_2_00 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_2_00(RetConsStatServDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
