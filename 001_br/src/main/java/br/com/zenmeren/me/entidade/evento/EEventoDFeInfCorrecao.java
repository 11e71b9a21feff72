/*
 * Holds one entry of a correction letter as four plain strings. EEventoDFeXmlBeansFactory copies
 * the group, field and value into each InfCorrecao element it builds, and copies the item number
 * only when it is not blank.
 */
package br.com.zenmeren.me.entidade.evento;

/**
 * Uma corre&ccedil;&atilde;o (infCorrecao) da carta de corre&ccedil;&atilde;o; o n&uacute;mero do item &eacute; opcional.
 */
public class EEventoDFeInfCorrecao {

	private String grupoAlterado;
	private String campoAlterado;
	private String valorAlterado;
	/**
	 * Optional: a null, empty or whitespace-only value leaves nroItemAlterado out of the generated
	 * XML.
	 */
	private String nrItemAlterado;

	public String getGrupoAlterado() {
		return grupoAlterado;
	}

	public void setGrupoAlterado(String grupoAlterado) {
		this.grupoAlterado = grupoAlterado;
	}

	public String getCampoAlterado() {
		return campoAlterado;
	}

	public void setCampoAlterado(String campoAlterado) {
		this.campoAlterado = campoAlterado;
	}

	public String getValorAlterado() {
		return valorAlterado;
	}

	public void setValorAlterado(String valorAlterado) {
		this.valorAlterado = valorAlterado;
	}

	public String getNrItemAlterado() {
		return nrItemAlterado;
	}

	public void setNrItemAlterado(String nrItemAlterado) {
		this.nrItemAlterado = nrItemAlterado;
	}
}
