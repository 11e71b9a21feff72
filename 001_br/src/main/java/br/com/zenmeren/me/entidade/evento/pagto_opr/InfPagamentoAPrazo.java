/*
 * Holds one installment of a deferred payment: its number, due date and amount, all as strings.
 * The due date's format is whatever the caller supplies, and no parsing happens here.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

/**
 * Uma parcela (infPrazo) de um pagamento a prazo.
 */
public class InfPagamentoAPrazo {

	private String nParcela;
	private String dVenc;
	private String vParcela;

	public String getnParcela() {
		return nParcela;
	}

	public void setnParcela(String nParcela) {
		this.nParcela = nParcela;
	}

	public String getdVenc() {
		return dVenc;
	}

	public void setdVenc(String dVenc) {
		this.dVenc = dVenc;
	}

	public String getvParcela() {
		return vParcela;
	}

	public void setvParcela(String vParcela) {
		this.vParcela = vParcela;
	}
}
