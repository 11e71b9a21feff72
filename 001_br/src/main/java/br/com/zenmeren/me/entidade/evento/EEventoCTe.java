package br.com.zenmeren.me.entidade.evento;

/**
 * Evento de CT-e; a carta de corre&ccedil;&atilde;o leva suas corre&ccedil;&otilde;es em evCC.
 */
public class EEventoCTe extends EEventoDFe {

	/**
	 * Null until set. No correction object is created by default.
	 */
	private EEventoCTeCC evCC;

	public EEventoCTeCC getEvCC() {
		return evCC;
	}

	public void setEvCC(EEventoCTeCC evCC) {
		this.evCC = evCC;
	}
}
