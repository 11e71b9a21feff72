package br.com.zenmeren.nfe.entidade;

/**
 * Tipo do certificado da empresa: A1 (arquivo PKCS12), A3 (token PKCS#11) ou HSM.
 */
public enum TipoCertificado {
	/**
	 * Stored by name; DaoEmpresa reads it with valueOf, so renaming a constant breaks stored rows.
	 */
	A1, A3, HSM
}
