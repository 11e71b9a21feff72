package br.com.zenmeren.dfeholder.enums;

/**
 * Argumento da consulta de cadastro de contribuinte.
 */
public enum ARGS_CONS_CAD {

	CNPJ,
	CPF,
	/**
	 * Carries no code. The constant name alone tells which identifier is queried.
	 */
	INSCRICAO
}
