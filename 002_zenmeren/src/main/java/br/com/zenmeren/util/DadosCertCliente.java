package br.com.zenmeren.util;

import java.io.Serializable;

/**
 * Dados para abrir o certificado de um cliente: A1 (keystore em arquivo ou em bytes, senha e
 * alias), A3 (biblioteca PKCS#11, slot e PIN) ou HSM.
 */
public class DadosCertCliente implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keystoreType;
	/**
	 * With "PKCS11" this becomes the name= entry of the inline token configuration.
	 */
	private String keystorePath;
	private String keystorePass;
	private String keyAlias;
	/**
	 * When set, it is used instead of keystorePath for any type other than "PKCS11".
	 */
	private byte[] arquivo;
	/**
	 * With "PKCS11" this becomes the slot= entry; a null slot is written as "null".
	 */
	private Integer keySlot;
	/**
	 * With "PKCS11" this becomes the library= entry.
	 */
	private String dll;

	private String hsmFornecedor;
	private String hsmHost;
	private Integer hsmPorta;
	private String hsmUsuario;
	private String hsmSenha;
	private String hsmKeystore;
	private String hsmObjetoPrivateKey;
	private String hsmObjetoCertificate;

	public DadosCertCliente() {
	}

	/**
	 * "PKCS12" para A1, "PKCS11" para A3.
	 */
	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	/**
	 * A1: caminho do keystore, quando nao vem em bytes. A3: nome da configuracao do token.
	 */
	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	/**
	 * Senha do keystore (A1) ou PIN do token (A3).
	 */
	public String getKeystorePass() {
		return keystorePass;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	/**
	 * Alias da chave; vazio ou nulo usa a primeira chave do keystore.
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public byte[] getArquivo() {
		return arquivo;
	}

	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}

	public Integer getKeySlot() {
		return keySlot;
	}

	public void setKeySlot(Integer keySlot) {
		this.keySlot = keySlot;
	}

	/**
	 * Biblioteca PKCS#11 do token A3.
	 */
	public String getDll() {
		return dll;
	}

	public void setDll(String dll) {
		this.dll = dll;
	}

	public void setHsmFornecedor(String hsmFornecedor) {
		this.hsmFornecedor = hsmFornecedor;
	}

	public void setHsmHost(String hsmHost) {
		this.hsmHost = hsmHost;
	}

	public void setHsmPorta(Integer hsmPorta) {
		this.hsmPorta = hsmPorta;
	}

	public void setHsmUsuario(String hsmUsuario) {
		this.hsmUsuario = hsmUsuario;
	}

	public void setHsmSenha(String hsmSenha) {
		this.hsmSenha = hsmSenha;
	}

	public void setHsmKeystore(String hsmKeystore) {
		this.hsmKeystore = hsmKeystore;
	}

	public void setHsmObjetoPrivateKey(String hsmObjetoPrivateKey) {
		this.hsmObjetoPrivateKey = hsmObjetoPrivateKey;
	}

	public void setHsmObjetoCertificate(String hsmObjetoCertificate) {
		this.hsmObjetoCertificate = hsmObjetoCertificate;
	}
}
