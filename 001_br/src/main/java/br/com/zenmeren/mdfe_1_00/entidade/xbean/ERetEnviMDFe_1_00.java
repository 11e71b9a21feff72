/*
 * Holds a typed MDF-e 1.00 batch reception reply as a RetEnvi, with cStat and XML read by the base
 * class.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.inf.portalfiscal.mdfe.TRetEnviMDFe;

/**
 * Resposta da recep&ccedil;&atilde;o de um lote de MDF-e 1.00.
 */
public class ERetEnviMDFe_1_00 extends AbstractERetorno implements RetEnvi {

	public ERetEnviMDFe_1_00(TRetEnviMDFe xml) {
		super(xml, MODELO_ME.MDFE);
	}
}
