/*
 * Holds a typed MDF-e 3.00 consSit result as a RetConsSit; getCStat reads its first cStat,
 * described for the MDF-e model.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.inf.portalfiscal.mdfe3_00.TRetConsSitMDFe;

/**
 * Situa&ccedil;&atilde;o de um MDF-e 3.00 consultado pela chave de acesso.
 */
public class ERetConsSitMDFe_3_00 extends AbstractERetorno implements RetConsSit {

	public ERetConsSitMDFe_3_00(TRetConsSitMDFe xml) {
		super(xml, MODELO_ME.MDFE);
	}
}
