/*
 * Wraps a parsed NF-e 3.10 service-status document as a RetConsStatServ by passing it to the
 * AbstractERetorno base, tagged with the NFE model.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.inf.portalfiscal.nfe3_10.RetConsStatServDocument;

/**
 * Status do serviço de NF-e 3.10.
 */
public class ERetConsStatServ_3_10 extends AbstractERetorno implements RetConsStatServ {

	public ERetConsStatServ_3_10(RetConsStatServDocument xml) {
		super(xml, MODELO_ME.NFE);
	}
}
