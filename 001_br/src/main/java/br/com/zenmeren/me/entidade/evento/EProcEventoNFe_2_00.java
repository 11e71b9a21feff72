package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TProcEvento;

/**
 * Evento de NF-e (leiaute de eventos das NF-e e NFC-e 2.00 a 4.00) com a resposta do seu registro.
 */
public class EProcEventoNFe_2_00 extends AbstractERetorno implements ProcEventoDFe {

	/**
	 * Both constructors fix the model to NFE, so an NFC-e event read here also reports NFE.
	 */
	public EProcEventoNFe_2_00(ProcEventoNFeDocument xml) {
		super(xml, MODELO_ME.NFE);
	}

	public EProcEventoNFe_2_00(TProcEvento xml) {
		super(xml, MODELO_ME.NFE);
	}
}
