package br.com.zenmeren.me.reader;

/**
 * Tipo do documento lido: o documento, o documento com o protocolo de autoriza&ccedil;&atilde;o, o evento com o
 * protocolo, ou um CF-e.
 */
public enum TIPO_DOCUMENTO {

	NFE, CTE, MDFE,
	PROC_NFE, PROC_CTE, PROC_MDFE,
	PROC_EVENTO_NFE, PROC_EVENTO_CTE, PROC_EVENTO_MDFE,
	CFE;

	/**
	 * NFE, CTE, MDFE and CFE are false for both proc checks. A new constant must be added to the
	 * matching check by hand.
	 */
	public boolean isProcAutorizacao() {
		return this == PROC_NFE || this == PROC_CTE || this == PROC_MDFE;
	}

	public boolean isProcEventoDFe() {
		return this == PROC_EVENTO_NFE || this == PROC_EVENTO_CTE || this == PROC_EVENTO_MDFE;
	}

	public boolean isCfe() {
		return this == CFE;
	}
}
