package oobj.nfe.util;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.io.Serializable;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Le os certificados dos clientes de um arquivo XML, relido a cada consulta:
 * <pre>
 * &lt;certificados&gt;
 *   &lt;certificado cnpj="12345678" keystore-type="PKCS12" keystore-path="empresa.p12" keystore-pass="..." key-alias=""/&gt;
 *   &lt;certificado cnpj="12345678000195" keystore-type="PKCS11" keystore-path="token" keystore-pass="PIN" key-slot="0" dll="/usr/lib/softhsm/libsofthsm2.so"/&gt;
 * &lt;/certificados&gt;
 * </pre>
 * O cnpj e o CNPJ completo ou a sua base; um keystore-path relativo parte da pasta do arquivo.
 */
public class XmlConfigLocalizadorCertCliente implements LocalizadorCertCliente, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nome do arquivo na pasta dada ao construtor de String.
	 */
	public static final String ARQUIVO = "certs.xml";

	private final File arquivo;

	public XmlConfigLocalizadorCertCliente(String dirComBarraFinal) {
		// Plain concatenation: "conf" without a trailing separator gives "confcerts.xml".
		this(new File(dirComBarraFinal + ARQUIVO));
	}

	public XmlConfigLocalizadorCertCliente(File arquivo) {
		this.arquivo = arquivo;
	}

	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) {
		Document doc;
		try {
			// Parsed again on every call, so edits to the file apply on the next lookup.
			doc = DOMUtil.parse(arquivo);
		} catch (Exception e) {
			// Any read or parse failure, including a missing file, becomes the not-found exception
			// with the cause kept.
			throw new CertificadoNaoLocalizadoException("Nao consegui ler " + arquivo, e);
		}
		NodeList certificados = doc.getElementsByTagName("certificado");
		// o CNPJ completo vale antes da base, em qualquer ordem do arquivo
		for (int passo = 0; passo < 2; passo++) {
			for (int i = 0; i < certificados.getLength(); i++) {
				Element cert = (Element) certificados.item(i);
				// A missing attribute reads as "", which never equals the 8, 11 or 14 digits held
				// by UCpfCnpj.
				String cnpjCert = cert.getAttribute("cnpj").replaceAll("\\D", "");
				// For a CPF or a base, getCnpjBase returns the same number, so pass 1 repeats pass
				// 0. Within a pass, the first match in the file wins.
				if (passo == 0 ? cnpjCert.equals(cnpj.getNoMask()) : cnpjCert.equals(cnpj.getCnpjBase().getNoMask())) {
					DadosCertCliente dc = new DadosCertCliente();
					dc.setKeystoreType(atributo(cert, "keystore-type"));
					String path = atributo(cert, "keystore-path");
					// A PKCS11 path names a token, not a file, so it is left untouched. Only
					// relative file paths are resolved.
					if (path != null && !"PKCS11".equals(dc.getKeystoreType()) && !new File(path).isAbsolute()) {
						path = new File(arquivo.getAbsoluteFile().getParentFile(), path).getPath();
					}
					dc.setKeystorePath(path);
					dc.setKeystorePass(atributo(cert, "keystore-pass"));
					// Not trimmed to null: an absent key-alias gives "", the empty alias.
					dc.setKeyAlias(cert.getAttribute("key-alias"));
					String slot = atributo(cert, "key-slot");
					// A non-numeric key-slot throws NumberFormatException, not the not-found
					// exception.
					dc.setKeySlot(slot == null ? null : Integer.valueOf(slot));
					dc.setDll(atributo(cert, "dll"));
					return dc;
				}
			}
		}
		throw new CertificadoNaoLocalizadoException("O CNPJ " + cnpj.getNoMask() + " nao consta em " + arquivo);
	}

	private static String atributo(Element elemento, String nome) {
		return StringUtils.trimToNull(elemento.getAttribute(nome));
	}
}
