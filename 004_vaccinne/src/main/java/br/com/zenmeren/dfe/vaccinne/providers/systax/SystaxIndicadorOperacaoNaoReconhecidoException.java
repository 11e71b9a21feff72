/*
 * Checked exception for an indicator code that matches no constant; the message embeds the
 * rejected number.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

class SystaxIndicadorOperacaoNaoReconhecidoException extends Exception {
	
	private static final long serialVersionUID = 4123995112257245344L;
	private static final String MSG_TEMPLATE = "O código '%d' não é reconhecido como um código de operação válido";
	
	SystaxIndicadorOperacaoNaoReconhecidoException(int codIndOperacao) {
		super(String.format(MSG_TEMPLATE, codIndOperacao));
	}

}
