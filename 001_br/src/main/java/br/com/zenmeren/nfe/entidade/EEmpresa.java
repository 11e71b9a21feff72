/*
 * Plain holder for a company row: the CNPJ base, a display name and the certificate parameters.
 * DaoEmpresa fills it and NEmpresa reads it.
 */
package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Empresa do cadastro (tabela empresa), identificada pela base do CNPJ (ou pelo CPF).
 */
public class EEmpresa {

	private UCpfCnpj cnpjBase;
	private String nomeExibicao;
	private EParametrosEmpresa parametros;

	public UCpfCnpj getCnpjBase() {
		return cnpjBase;
	}

	public void setCnpjBase(UCpfCnpj cnpjBase) {
		this.cnpjBase = cnpjBase;
	}

	/**
	 * Unmasked text of the base, used as the WHERE parameter in DaoEmpresa.consultarObjeto; null
	 * when no base is set.
	 */
	public String getCnpjBaseString() {
		return cnpjBase == null ? null : cnpjBase.getNoMask();
	}

	public String getNomeExibicao() {
		return nomeExibicao;
	}

	public void setNomeExibicao(String nomeExibicao) {
		this.nomeExibicao = nomeExibicao;
	}

	public EParametrosEmpresa getParametros() {
		return parametros;
	}

	public void setParametros(EParametrosEmpresa parametros) {
		this.parametros = parametros;
	}
}
