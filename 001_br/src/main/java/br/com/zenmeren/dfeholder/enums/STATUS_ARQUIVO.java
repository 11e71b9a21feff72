package br.com.zenmeren.dfeholder.enums;

/**
 * Resultado da valida&ccedil;&atilde;o do digest value de um arquivo.
 */
public enum STATUS_ARQUIVO {

	/**
	 * There is no success constant: every value names a failure.
	 */
	DIGEST_VALUE_NULL,
	DIGEST_VALUE_PROT_DIVERGE_ASSINATURA,
	CONTEUDO_DIVERGENTE
}
