/*
 * Maps each environment to its tpAmb code; getValueString gives the same code as text, for example
 * "2" for HOMOLOGACAO.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo de ambiente (tpAmb): 1 produ&ccedil;&atilde;o, 2 homologa&ccedil;&atilde;o.
 */
public enum TIPO_AMBIENTE {

	PRODUCAO(1),
	HOMOLOGACAO(2);

	private final int value;

	TIPO_AMBIENTE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getValueString() {
		return String.valueOf(value);
	}
}
