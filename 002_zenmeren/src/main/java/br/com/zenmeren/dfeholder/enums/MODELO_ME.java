package br.com.zenmeren.dfeholder.enums;

/**
 * Modelos de documento fiscal eletr&ocirc;nico (mod) com a descri&ccedil;&atilde;o simplificada, que tamb&eacute;m
 * comp&otilde;e os nomes dos pacotes dos web services.
 */
public enum MODELO_ME {

	/**
	 * Codes must stay unique: fromValue returns the first constant whose code matches.
	 */
	NFE("55", "NFe"),
	NFCE("65", "NFCe"),
	CTE("57", "CTe"),
	CTE_OS("67", "CTeOS"),
	MDFE("58", "MDFe"),
	NF3E("66", "NF3e");

	private final String value;
	private final String descricaoSimpl;

	MODELO_ME(String value, String descricaoSimpl) {
		this.value = value;
		this.descricaoSimpl = descricaoSimpl;
	}

	/**
	 * @return c&oacute;digo do modelo, ex.: "55".
	 */
	public String getValue() {
		return value;
	}

	public String getDescricaoSimpl() {
		return descricaoSimpl;
	}

	/**
	 * @throws IllegalArgumentException para um c&oacute;digo desconhecido.
	 */
	public static MODELO_ME fromValue(String value) {
		// Linear scan. A null or unknown code matches nothing and ends in
		// IllegalArgumentException.
		for (MODELO_ME modelo : values()) {
			if (modelo.getValue().equals(value)) {
				return modelo;
			}
		}
		throw new IllegalArgumentException("Modelo nao reconhecido: " + value);
	}
}
