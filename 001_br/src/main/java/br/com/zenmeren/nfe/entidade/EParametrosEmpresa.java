/*
 * Mutable holder of one company's certificate settings, filled column by column in
 * DaoEmpresa.montar; which fields matter depends on tipoCertificado. Any field may be null, since
 * the row comes from LEFT JOINs: a company with no parametros_empresa row yields an object whose
 * fields are all null.
 */
package br.com.zenmeren.nfe.entidade;

import java.util.Date;

/**
 * Parametros de certificado de uma empresa (tabela parametros_empresa): o tipo e a validade, o arquivo
 * e a senha do A1, o slot e o PIN do A3 e o acesso ao HSM. As senhas ficam como foram cadastradas.
 */
public class EParametrosEmpresa {

	/**
	 * Null when the column is null; otherwise DaoEmpresa maps the text through
	 * TipoCertificado.valueOf, so the stored value must be A1, A3 or HSM.
	 */
	private TipoCertificado tipoCertificado;
	private Date validadeCertificado;
	/**
	 * Set only when the joined arquivo row has bytes; NEmpresa.toInfoPKCS passes that array on, or
	 * null when this field is null.
	 */
	private EArquivo bytesCertificadoA1;
	private String senhaProtecao;
	/**
	 * Integer rather than int, so a null slot column stays null instead of becoming 0.
	 */
	private Integer slot;
	private String pin;
	private String hsmFornecedor;
	private String hsmHost;
	/**
	 * Boxed for the same reason as slot: a missing port stays null.
	 */
	private Integer hsmPorta;
	private String hsmUsuario;
	private String hsmSenha;
	private String hsmKeystore;
	private String hsmObjetoPrivateKey;
	private String hsmObjetoCertificate;

	public TipoCertificado getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(TipoCertificado tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

	public Date getValidadeCertificado() {
		return validadeCertificado;
	}

	public void setValidadeCertificado(Date validadeCertificado) {
		this.validadeCertificado = validadeCertificado;
	}

	public EArquivo getBytesCertificadoA1() {
		return bytesCertificadoA1;
	}

	public void setBytesCertificadoA1(EArquivo bytesCertificadoA1) {
		this.bytesCertificadoA1 = bytesCertificadoA1;
	}

	public String getSenhaProtecao() {
		return senhaProtecao;
	}

	public void setSenhaProtecao(String senhaProtecao) {
		this.senhaProtecao = senhaProtecao;
	}

	public Integer getSlot() {
		return slot;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getHsmFornecedor() {
		return hsmFornecedor;
	}

	public void setHsmFornecedor(String hsmFornecedor) {
		this.hsmFornecedor = hsmFornecedor;
	}

	public String getHsmHost() {
		return hsmHost;
	}

	public void setHsmHost(String hsmHost) {
		this.hsmHost = hsmHost;
	}

	public Integer getHsmPorta() {
		return hsmPorta;
	}

	public void setHsmPorta(Integer hsmPorta) {
		this.hsmPorta = hsmPorta;
	}

	public String getHsmUsuario() {
		return hsmUsuario;
	}

	public void setHsmUsuario(String hsmUsuario) {
		this.hsmUsuario = hsmUsuario;
	}

	public String getHsmSenha() {
		return hsmSenha;
	}

	public void setHsmSenha(String hsmSenha) {
		this.hsmSenha = hsmSenha;
	}

	public String getHsmKeystore() {
		return hsmKeystore;
	}

	public void setHsmKeystore(String hsmKeystore) {
		this.hsmKeystore = hsmKeystore;
	}

	public String getHsmObjetoPrivateKey() {
		return hsmObjetoPrivateKey;
	}

	public void setHsmObjetoPrivateKey(String hsmObjetoPrivateKey) {
		this.hsmObjetoPrivateKey = hsmObjetoPrivateKey;
	}

	public String getHsmObjetoCertificate() {
		return hsmObjetoCertificate;
	}

	public void setHsmObjetoCertificate(String hsmObjetoCertificate) {
		this.hsmObjetoCertificate = hsmObjetoCertificate;
	}
}
