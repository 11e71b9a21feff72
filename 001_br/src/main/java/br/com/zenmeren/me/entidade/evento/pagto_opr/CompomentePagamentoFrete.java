/*
 * One freight-value component of an InfPagamento: a type code, an amount and a description, all
 * strings copied as given. The getter names keep the field's lowercase prefix, as in getvComp.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

/**
 * Um componente (Comp) do valor do frete.
 */
public class CompomentePagamentoFrete {

	private String tpComp;
	private String vComp;
	private String xComp;

	public String getTpComp() {
		return tpComp;
	}

	public void setTpComp(String tpComp) {
		this.tpComp = tpComp;
	}

	public String getvComp() {
		return vComp;
	}

	public void setvComp(String vComp) {
		this.vComp = vComp;
	}

	public String getxComp() {
		return xComp;
	}

	public void setxComp(String xComp) {
		this.xComp = xComp;
	}
}
