package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo de emiss&atilde;o (tpEmis), o d&iacute;gito 35 da chave de acesso.
 */
public enum TIPO_EMISSAO {

	/**
	 * Each value is the single character at index 34 of the key. Matching compares strings, so
	 * "01" or " 1" is rejected.
	 */
	NORMAL("1"),
	CONTINGENCIA_FS("2"),
	CONTINGENCIA_SCAN("3"),
	CONTINGENCIA_EPEC("4"),
	CONTINGENCIA_FSDA("5"),
	CONTINGENCIA_SVC_AN("6"),
	CONTINGENCIA_SVC_RS("7"),
	CONTINGENCIA_SVC_SP("8"),
	CONTINGENCIA_OFFLINE("9");

	private final String value;

	TIPO_EMISSAO(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return true para as conting&ecirc;ncias atendidas por uma SEFAZ virtual (SCAN, SVC-AN, SVC-RS, SVC-SP).
	 */
	public boolean isContingenciaSvc() {
		return this == CONTINGENCIA_SCAN || this == CONTINGENCIA_SVC_AN || this == CONTINGENCIA_SVC_RS
				|| this == CONTINGENCIA_SVC_SP;
	}

	/**
	 * @throws IllegalArgumentException para um c&oacute;digo desconhecido.
	 */
	public static TIPO_EMISSAO fromValue(String value) {
		// A null value matches nothing and ends in IllegalArgumentException, not
		// NullPointerException.
		for (TIPO_EMISSAO tipo : values()) {
			if (tipo.getValue().equals(value)) {
				return tipo;
			}
		}
		throw new IllegalArgumentException("Tipo de emissao nao reconhecido: " + value);
	}
}
