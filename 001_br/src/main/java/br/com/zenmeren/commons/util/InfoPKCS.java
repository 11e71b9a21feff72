package br.com.zenmeren.commons.util;

import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * O certificado de uma empresa: o tipo e, no A1, o PKCS12 e sua senha. Duas instancias da mesma base de
 * CNPJ sao iguais.
 */
public class InfoPKCS {

	private final UCpfCnpj cnpjBase;
	private final String nome;
	private final TipoCertificado tipoCertificado;
	private final byte[] bytesCertificadoA1;
	private final String senhaCertificadoA1;

	public InfoPKCS(UCpfCnpj cnpjBase, String nome, TipoCertificado tipoCertificado, byte[] bytesCertificadoA1, String senhaCertificadoA1) {
		this.cnpjBase = cnpjBase;
		this.nome = nome;
		this.tipoCertificado = tipoCertificado;
		this.bytesCertificadoA1 = bytesCertificadoA1;
		this.senhaCertificadoA1 = senhaCertificadoA1;
	}

	public UCpfCnpj getCnpjBase() {
		return cnpjBase;
	}

	/**
	 * Base do CNPJ e nome, para os logs.
	 */
	public String getUserDescription() {
		// Throws NullPointerException when cnpjBase is null.
		return cnpjBase.getNoMask() + " - " + nome;
	}

	public TipoCertificado getTipoCertificado() {
		return tipoCertificado;
	}

	/**
	 * Returns the same array the constructor received, with no copy, so changing it changes this
	 * instance.
	 */
	public byte[] getBytesCertificadoA1() {
		return bytesCertificadoA1;
	}

	public String getSenhaCertificadoA1() {
		return senhaCertificadoA1;
	}

	@Override
	public boolean equals(Object obj) {
		// Only cnpjBase counts, so instances with different certificates or passwords are equal. A
		// set keeps the first one added. A null cnpjBase fails here and in hashCode.
		return obj instanceof InfoPKCS && cnpjBase.equals(((InfoPKCS) obj).cnpjBase);
	}

	@Override
	public int hashCode() {
		return cnpjBase.hashCode();
	}
}
