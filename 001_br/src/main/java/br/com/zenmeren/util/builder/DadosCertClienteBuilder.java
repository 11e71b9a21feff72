package br.com.zenmeren.util.builder;

import br.com.zenmeren.util.DadosCertCliente;

/**
 * Preenche um {@link DadosCertCliente} por chamadas encadeadas.
 * <p>
 * As senhas "criptografadas" sao guardadas como vieram do cadastro: nenhum arquivo mostra a
 * cifra usada, por isso o valor informado e usado como a propria senha (ou PIN).
 */
public class DadosCertClienteBuilder {

	private final DadosCertCliente dc;

	/**
	 * Writes straight into base, with no copy. build() returns that same object, so whoever holds
	 * base sees every setter call.
	 */
	public DadosCertClienteBuilder(DadosCertCliente base) {
		this.dc = base;
	}

	public DadosCertCliente build() {
		return dc;
	}

	/**
	 * Certificado A1: keystore PKCS12.
	 */
	public DadosCertClienteBuilder a1() {
		// Setter calls can come in any order; the last a1() or a3() wins.
		dc.setKeystoreType("PKCS12");
		return this;
	}

	/**
	 * Certificado A3: token PKCS#11.
	 */
	public DadosCertClienteBuilder a3() {
		// The same "PKCS11" text that XmlConfigLocalizadorCertCliente checks before it resolves
		// keystore paths.
		dc.setKeystoreType("PKCS11");
		return this;
	}

	public DadosCertClienteBuilder arquivo(byte[] arquivo) {
		dc.setArquivo(arquivo);
		return this;
	}

	/**
	 * Stored as received, with no decryption in this builder; see the class note.
	 */
	public DadosCertClienteBuilder senhaCriptografada(String senha) {
		dc.setKeystorePass(senha);
		return this;
	}

	/**
	 * Alias vazio: usa a primeira chave do keystore.
	 */
	public DadosCertClienteBuilder emptyAlias() {
		// Empty string rather than null. The existing note ties "" to the first key in the
		// keystore.
		dc.setKeyAlias("");
		return this;
	}

	public DadosCertClienteBuilder path(String path) {
		dc.setKeystorePath(path);
		return this;
	}

	/**
	 * Null is passed through; the slot is only set, never checked.
	 */
	public DadosCertClienteBuilder slot(Integer slot) {
		dc.setKeySlot(slot);
		return this;
	}

	public DadosCertClienteBuilder dll(String dll) {
		dc.setDll(dll);
		return this;
	}

	public DadosCertClienteBuilder fornecedorHsm(String fornecedor) {
		dc.setHsmFornecedor(fornecedor);
		return this;
	}

	public DadosCertClienteBuilder hostHsm(String host) {
		dc.setHsmHost(host);
		return this;
	}

	public DadosCertClienteBuilder portaHsm(Integer porta) {
		dc.setHsmPorta(porta);
		return this;
	}

	public DadosCertClienteBuilder usuarioHsm(String usuario) {
		dc.setHsmUsuario(usuario);
		return this;
	}

	public DadosCertClienteBuilder senhaCriptografadaHsm(String senha) {
		dc.setHsmSenha(senha);
		return this;
	}

	public DadosCertClienteBuilder keystoreHsm(String keystore) {
		dc.setHsmKeystore(keystore);
		return this;
	}

	public DadosCertClienteBuilder objetoPrivateKeyHsm(String objeto) {
		dc.setHsmObjetoPrivateKey(objeto);
		return this;
	}

	public DadosCertClienteBuilder objetoCertificateHsm(String objeto) {
		dc.setHsmObjetoCertificate(objeto);
		return this;
	}
}
