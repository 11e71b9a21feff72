package br.com.zenmeren.util;

import br.com.zenmeren.util.ca.PKCS11Manager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Assinatura XML-DSig dos documentos fiscais: uma assinatura envelopada por elemento "tag",
 * como ultimo filho dele, referenciando o Id do elemento "subtag"; RSA-SHA1, digest SHA1,
 * C14N 20010315 e o certificado em KeyInfo/X509Data, como pedem os layouts.
 */
public class AssinaturaXML {

	public static final String NS_XMLDSIG = Constants.SignatureSpecNS;

	static {
		// os layouts nao aceitam caracteres de edicao (quebras de linha) entre as tags; a
		// propriedade e lida quando o xmlsec carrega
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
		// Must run after the property above is set, and before setDefaultPrefix below.
		Init.init();
		try {
			// nem prefixo no namespace da assinatura
			ElementProxy.setDefaultPrefix(NS_XMLDSIG, "");
		} catch (XMLSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Document doc;
	private PrivateKey chavePrivada;
	private X509Certificate certificado;

	/**
	 * Instancia sem chave: serve para montar o SignedInfo e colar uma assinatura feita em outro
	 * lugar.
	 */
	public AssinaturaXML(Document doc) {
		this.doc = doc;
	}

	/**
	 * Com o tipo "PKCS11" o keystorePath e a configuracao do SunPKCS11 (veja PKCS11Manager) e a
	 * senha e o PIN. Uma senha nula abre o keystore sem senha; um alias vazio usa a primeira chave.
	 */
	public AssinaturaXML(Document doc, String keystorePath, String keystoreType, String keyAlias,
			String keystorePass) throws GeneralSecurityException, IOException {
		this(doc);
		// A null password is passed on as is, so the keystore is loaded without a password.
		char[] senha = keystorePass == null ? null : keystorePass.toCharArray();
		KeyStore ks;
		if ("PKCS11".equals(keystoreType)) {
			ks = PKCS11Manager.getInstance().getPKCS11KeyStore(keystorePath, senha);
		} else {
			// carregarKeyStore closes this stream, also when loading fails.
			ks = carregarKeyStore(new FileInputStream(keystorePath), keystoreType, senha);
		}
		carregarChave(ks, keyAlias, senha);
	}

	public AssinaturaXML(Document doc, DadosCertCliente dc) throws GeneralSecurityException, IOException {
		this(doc);
		char[] senha = dc.getKeystorePass() == null ? null : dc.getKeystorePass().toCharArray();
		KeyStore ks;
		if ("PKCS11".equals(dc.getKeystoreType())) {
			// Inline SunPKCS11 configuration: the leading "--" marks it as text rather than a file
			// path, and each entry goes on its own line. A null slot becomes "slot=null". The
			// string is also PKCS11Manager's cache key, so equal data reuses the same provider.
			String config = "--name=" + dc.getKeystorePath() + "\nlibrary=" + dc.getDll() + "\nslot=" + dc.getKeySlot();
			ks = PKCS11Manager.getInstance().getPKCS11KeyStore(config, senha);
		} else if (dc.getArquivo() != null) {
			ks = carregarKeyStore(new ByteArrayInputStream(dc.getArquivo()), dc.getKeystoreType(), senha);
		} else {
			ks = carregarKeyStore(new FileInputStream(dc.getKeystorePath()), dc.getKeystoreType(), senha);
		}
		carregarChave(ks, dc.getKeyAlias(), senha);
	}

	private static KeyStore carregarKeyStore(InputStream in, String tipo, char[] senha)
			throws GeneralSecurityException, IOException {
		try {
			KeyStore ks = KeyStore.getInstance(tipo);
			ks.load(in, senha);
			return ks;
		} finally {
			in.close();
		}
	}

	private void carregarChave(KeyStore ks, String alias, char[] senha) throws GeneralSecurityException {
		if (alias == null || alias.length() == 0) {
			alias = null;
			// Stops at the first key entry. The order comes from the keystore's enumeration, so
			// with several keys, "first" depends on the keystore.
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && alias == null;) {
				String a = e.nextElement();
				if (ks.isKeyEntry(a)) {
					alias = a;
				}
			}
		}
		// An alias given explicitly must also be a key entry; an alias that holds only a
		// certificate is rejected.
		if (alias == null || !ks.isKeyEntry(alias)) {
			throw new KeyStoreException("Chave privada nao encontrada no keystore: " + alias);
		}
		// The keystore password is also used to recover the key.
		this.chavePrivada = (PrivateKey) ks.getKey(alias, senha);
		this.certificado = (X509Certificate) ks.getCertificate(alias);
	}

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	/**
	 * Assina cada elemento "tag" do documento.
	 * 
	 * @param usarId
	 *            - true: a referencia aponta o atributo Id do "subtag"; false: a referencia e o
	 *            documento inteiro (URI "").
	 */
	public void assinar(String tag, String subtag, boolean usarId) throws XMLSecurityException {
		for (XMLSignature sig : criarAssinaturas(tag, subtag, usarId)) {
			// Needs the private key loaded by one of the keystore constructors.
			sig.sign(chavePrivada);
		}
	}

	/**
	 * Monta as assinaturas sem valor e devolve o SignedInfo canonicalizado de cada uma, na ordem do
	 * documento, para ser assinado em outro lugar (assinarSignedInfo) e colado depois.
	 */
	public List<byte[]> getSignedInfoOctedList(String tag, String subtag, boolean usarId)
			throws XMLSecurityException, IOException {
		List<byte[]> lista = new ArrayList<byte[]>();
		for (XMLSignature sig : criarAssinaturas(tag, subtag, usarId)) {
			// Digests must be computed before SignedInfo is canonicalized; otherwise the signed
			// octets carry empty DigestValues.
			sig.getSignedInfo().generateDigestValues();
			lista.add(sig.getSignedInfo().getCanonicalizedOctetStream());
		}
		return lista;
	}

	private List<XMLSignature> criarAssinaturas(String tag, String subtag, boolean usarId)
			throws XMLSecurityException {
		List<XMLSignature> assinaturas = new ArrayList<XMLSignature>();
		// "*" matches the tag in any namespace. Every match gets its own signature, in document
		// order.
		NodeList elementos = doc.getElementsByTagNameNS("*", tag);
		for (int i = 0; i < elementos.getLength(); i++) {
			Element el = (Element) elementos.item(i);
			String uri = "";
			if (usarId) {
				// Takes the first "subtag" below the element; if there is none, sub is null and
				// the next line fails.
				Element sub = (Element) el.getElementsByTagNameNS("*", subtag).item(0);
				// Registers Id as a DOM ID so the "#..." reference can be resolved when the digest
				// is computed.
				sub.setIdAttributeNS(null, "Id", true);
				uri = "#" + sub.getAttribute("Id");
			}
			XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
					Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
			// Appending makes Signature the last child of the tag element, and the
			// enveloped-signature transform then leaves it out of the digest.
			el.appendChild(sig.getElement());
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			sig.addDocument(uri, transforms, Constants.ALGO_ID_DIGEST_SHA1);
			// Without a certificate (document-only constructor) no KeyInfo is written;
			// setCertificadoAssinatura can add it later.
			if (certificado != null) {
				sig.addKeyInfo(certificado);
			}
			assinaturas.add(sig);
		}
		return assinaturas;
	}

	/**
	 * Assina com a chave privada (SHA1withRSA) o SignedInfo canonicalizado.
	 */
	public byte[] assinarSignedInfo(byte[] signedInfo) throws GeneralSecurityException {
		// Must match ALGO_ID_SIGNATURE_RSA_SHA1 declared in SignedInfo, or the pasted value will
		// not verify.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(chavePrivada);
		s.update(signedInfo);
		return s.sign();
	}

	public NodeList getSignatureList() {
		return getSignatureList(doc);
	}

	public static NodeList getSignatureList(Document doc) {
		return doc.getElementsByTagNameNS(NS_XMLDSIG, "Signature");
	}

	/**
	 * Troca o KeyInfo da assinatura de indice informado por um com o certificado.
	 */
	public void setCertificadoAssinatura(X509Certificate cert, int indice) throws XMLSecurityException {
		Element sig = (Element) getSignatureList().item(indice);
		// selectDsNode scans from the first child across its siblings; index 0 takes the first
		// KeyInfo.
		Element antigo = XMLUtils.selectDsNode(sig.getFirstChild(), Constants._TAG_KEYINFO, 0);
		if (antigo != null) {
			sig.removeChild(antigo);
		}
		X509Data x509 = new X509Data(doc);
		x509.addCertificate(cert);
		KeyInfo ki = new KeyInfo(doc);
		ki.add(x509);
		// The new KeyInfo goes in as the last child, after SignatureValue.
		sig.appendChild(ki.getElement());
	}

	public X509Certificate getCertificado() {
		return certificado;
	}

	/**
	 * Verifica a assinatura com o certificado que ela traz. Os atributos Id do documento da
	 * assinatura sao registrados como ID para que a referencia seja encontrada.
	 */
	public static boolean verificarElemento(Element signature) throws XMLSecurityException {
		// Covers every element of the document, not only the signed subtree.
		NodeList todos = signature.getOwnerDocument().getElementsByTagNameNS("*", "*");
		for (int i = 0; i < todos.getLength(); i++) {
			Element el = (Element) todos.item(i);
			if (el.hasAttributeNS(null, "Id")) {
				el.setIdAttributeNS(null, "Id", true);
			}
		}
		XMLSignature sig = new XMLSignature(signature, "");
		// The verification key is the X509 certificate carried inside the signature itself.
		return sig.checkSignatureValue(sig.getKeyInfo().getX509Certificate());
	}
}
