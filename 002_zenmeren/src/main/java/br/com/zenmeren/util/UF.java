package br.com.zenmeren.util;

/**
 * Unidades da federa&ccedil;&atilde;o com a sigla e o c&oacute;digo IBGE, mais o ambiente nacional (c&oacute;digo 90).
 */
public enum UF {

	RONDONIA("RO", 11),
	ACRE("AC", 12),
	AMAZONAS("AM", 13),
	RORAIMA("RR", 14),
	PARA("PA", 15),
	AMAPA("AP", 16),
	TOCANTINS("TO", 17),
	MARANHAO("MA", 21),
	PIAUI("PI", 22),
	CEARA("CE", 23),
	RIO_GRANDE_DO_NORTE("RN", 24),
	PARAIBA("PB", 25),
	PERNAMBUCO("PE", 26),
	ALAGOAS("AL", 27),
	SERGIPE("SE", 28),
	BAHIA("BA", 29),
	MINAS_GERAIS("MG", 31),
	ESPIRITO_SANTO("ES", 32),
	RIO_DE_JANEIRO("RJ", 33),
	SAO_PAULO("SP", 35),
	PARANA("PR", 41),
	SANTA_CATARINA("SC", 42),
	RIO_GRANDE_DO_SUL("RS", 43),
	MATO_GROSSO_DO_SUL("MS", 50),
	MATO_GROSSO("MT", 51),
	GOIAS("GO", 52),
	DISTRITO_FEDERAL("DF", 53),
	/**
	 * Not a state. This is the only entry with ambienteNacionalNFe true, and it falls into the
	 * -03:00 default in Data.
	 */
	AMBIENTE_NACIONAL_90("AN", 90, true);

	private final String sigla;
	private final int codIbge;
	private final boolean ambienteNacionalNFe;

	UF(String sigla, int codIbge) {
		this(sigla, codIbge, false);
	}

	UF(String sigla, int codIbge, boolean ambienteNacionalNFe) {
		this.sigla = sigla;
		this.codIbge = codIbge;
		this.ambienteNacionalNFe = ambienteNacionalNFe;
	}

	/**
	 * @return sigla em mai&uacute;sculas, ex.: "GO".
	 */
	public String getSigla() {
		return sigla;
	}

	public int getCodIbge() {
		return codIbge;
	}

	/**
	 * @return c&oacute;digo IBGE com dois d&iacute;gitos, ex.: "52".
	 */
	public String getCodIbgeString() {
		// No zero padding is done; two digits holds only because every code lies between 11 and
		// 90.
		return String.valueOf(codIbge);
	}

	/**
	 * @return true quando o &oacute;rg&atilde;o &eacute; atendido pelo ambiente nacional.
	 */
	public boolean isAmbienteNacionalNFe() {
		return ambienteNacionalNFe;
	}

	/**
	 * @param codigo c&oacute;digo IBGE, ex.: "52".
	 * @throws IllegalArgumentException para um c&oacute;digo desconhecido.
	 */
	public static UF fromCodigo(String codigo) {
		for (UF uf : values()) {
			// Exact text match after trim, so "052" or "5" are not found. A null code never
			// matches and ends in the exception.
			if (uf.getCodIbgeString().equals(codigo == null ? null : codigo.trim())) {
				return uf;
			}
		}
		throw new IllegalArgumentException("UF nao encontrada para o codigo: " + codigo);
	}

	/**
	 * @param sigla sigla sem distin&ccedil;&atilde;o de mai&uacute;sculas, ex.: mg, rj.
	 * @throws IllegalArgumentException para uma sigla desconhecida.
	 */
	public static UF fromSigla(String sigla) {
		for (UF uf : values()) {
			// equalsIgnoreCase(null) is false, so a null sigla ends in the exception.
			if (uf.getSigla().equalsIgnoreCase(sigla == null ? null : sigla.trim())) {
				return uf;
			}
		}
		throw new IllegalArgumentException("UF nao encontrada para a sigla: " + sigla);
	}
}
