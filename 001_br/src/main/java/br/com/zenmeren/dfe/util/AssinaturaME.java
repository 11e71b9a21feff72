package br.com.zenmeren.dfe.util;

import br.com.zenmeren.cte.util.AssinaturaCTE;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mdfe.util.AssinaturaMDFe;
import br.com.zenmeren.nf3e.util.AssinaturaNF3e;
import br.com.zenmeren.nfe.util.AssinaturaNFE;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.transform.TransformerException;

import oobj.nfe.util.XmlNFE;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Base abstrata para assinatura de documentos de modelos especificos.
 */
public abstract class AssinaturaME {

	/**
	 * Keystore settings read once from the "envionfe" config when the class loads; they feed only
	 * the shared static signer.
	 */
	private static final String KEYSTORE_PATH;
	private static final String KEYSTORE_TYPE;
	private static String KEYSTORE_PASS;
	private static final String KEY_ALIAS;
	private static AssinaturaXML ASSINATURA;

	public static final String TAG_SIGNATURE = "Signature";

	private Document doc;
	private final AssinaturaXML assinatura;

	static {
		Config config = ConfigPool.getConfig("envionfe");
		KEYSTORE_PATH = config.getProperty("assinatura-keystore-path");
		KEYSTORE_TYPE = config.getProperty("assinatura-keystore-type");
		String pass = config.getProperty("assinatura-keystore-pass");
		// An empty password is turned into null so the keystore is opened without a password
		// instead of with an empty one.
		if (StringUtils.isEmpty(pass)) {
			KEYSTORE_PASS = null;
		} else {
			KEYSTORE_PASS = pass;
		}
		KEY_ALIAS = config.getProperty("assinatura-key-alias");
		// instancia compartilhada usada pelo assinar estatico
		try {
			// If this constructor throws, ASSINATURA stays null and every call to the static
			// assinar(Document, String, String) then fails with a NullPointerException.
			ASSINATURA = new AssinaturaXML(null, KEYSTORE_PATH, KEYSTORE_TYPE, KEY_ALIAS,
					KEYSTORE_PASS);
		} catch (Exception e) {
			// em caso de falha, a instancia compartilhada fica nula
			ASSINATURA = null;
		}
	}


	/**
	 * Cria a instancia sem documento associado.
	 */
	public AssinaturaME() {

		// The cast picks the Document constructor out of the overloads; this signer has no
		// keystore arguments.
		this((Document) null);
	}


	
	public AssinaturaME(Document doc) {
		super();
		this.doc = doc;
		this.assinatura = new AssinaturaXML(doc);
		
	}
	
	
	
	
	/**
	 * NFE and NFCE share one signer, as do CTE and CTE_OS; a new MODELO_ME constant reaches the
	 * default branch and throws until a case is added here and in the other getInstance overloads.
	 */
	public static AssinaturaME getInstance(MODELO_ME modelo, String keystorePath,String keystoreType, String keyAlias, String keystorePass) throws GeneralSecurityException, IOException {
		switch (modelo) {
		case NFE:
		case NFCE:
			return new AssinaturaNFE(keystorePath, keystoreType, keyAlias, keystorePass);
		case CTE:
		case CTE_OS:
			return new AssinaturaCTE(keystorePath, keystoreType, keyAlias, keystorePass);
		case MDFE:
			return new AssinaturaMDFe(keystorePath, keystoreType, keyAlias, keystorePass);
		case NF3E:
			return new AssinaturaNF3e(keystorePath, keystoreType, keyAlias, keystorePass);
		default:
			throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);	
		}
		

	}
	
	/**
	 * Cria a instancia sem documento associado, usando o keystore informado.
	 */
	public AssinaturaME(String keystorePath, String keystoreType, String keyAlias,
			String keystorePass) throws GeneralSecurityException, IOException {

		this((Document) null, keystorePath, keystoreType, keyAlias, keystorePass);
	}
	
	
	public static AssinaturaME getInstance(MODELO_ME modelo, DadosCertCliente dc)
	throws GeneralSecurityException, IOException {
		switch (modelo) {
		case NFE:
		case NFCE:
			return new AssinaturaNFE(dc);
		case CTE:
		case CTE_OS:
			return new AssinaturaCTE(dc);
		case MDFE:
			return new AssinaturaMDFe(dc);
		case NF3E:
			return new AssinaturaNF3e(dc);
		default:
			throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
		}
		
	}
	

	/**
	 * Cria a instancia sem documento associado, usando o certificado do
	 * cliente informado.
	 */
	public AssinaturaME(DadosCertCliente dc) throws GeneralSecurityException,
			IOException {

		this((Document) null, dc);
	}
	
	public static AssinaturaME getInstance(MODELO_ME modelo, Document doc, String keystorePath, String keystoreType, String keyAlias, String keystorePass) 
	throws GeneralSecurityException, IOException {
		switch (modelo) {
		case NFE:
		case NFCE:
			return new AssinaturaNFE(doc, keystorePath, keystoreType, keyAlias, keystorePass);
		case CTE:
		case CTE_OS:
			return new AssinaturaCTE(doc, keystorePath, keystoreType, keyAlias, keystorePass);
		case MDFE:
			return new AssinaturaMDFe(doc, keystorePath, keystoreType, keyAlias, keystorePass);
		case NF3E:
			return new AssinaturaNF3e(doc, keystorePath, keystoreType, keyAlias, keystorePass);
		default:
			throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
		}
	}
	
	public static AssinaturaME getInstance(MODELO_ME modelo, Document doc, DadosCertCliente dc)
	throws GeneralSecurityException, IOException {
		switch (modelo) {
		case NFE:
		case NFCE:
			return new AssinaturaNFE(doc, dc);
		case CTE:
		case CTE_OS:
			return new AssinaturaCTE(doc, dc);
		case MDFE:
			return new AssinaturaMDFe(doc, dc);
		case NF3E:
			return new AssinaturaNF3e(doc,dc);
		default:
			throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
		}
		
	}
	
	/**
	 * This is the only factory that declares no checked exceptions, because the Document-only
	 * constructors take no keystore.
	 */
	public static AssinaturaME getInstance(MODELO_ME modelo, Document doc) {
		switch (modelo) {
		case NFE:
		case NFCE:
			return new AssinaturaNFE(doc);
		case CTE:
		case CTE_OS:
			return new AssinaturaCTE(doc);
		case MDFE:
			return new AssinaturaMDFe(doc);
		case NF3E:
			return new AssinaturaNF3e(doc);
		default:
			throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
		}
		
	}
	

	/**
	 * Cria a instancia usando o {@link Document} como base para realizar as
	 * transformacoes para a assinatura.
	 * 
	 * @param doc
	 *            - {@link Document} a ser trabalhado.
	 */
	public AssinaturaME(Document doc, String keystorePath, String keystoreType,
			String keyAlias, String keystorePass)
			throws GeneralSecurityException, IOException {
		super();
		this.doc = doc;
		this.assinatura = new AssinaturaXML(doc, keystorePath, keystoreType,
				keyAlias, keystorePass);
	}


	/**
	 * Cria a instancia usando o {@link Document} como base para realizar as
	 * transformacoes para a assinatura.
	 * 
	 * @param doc
	 *            - {@link Document} a ser trabalhado.
	 */
	public AssinaturaME(Document doc, DadosCertCliente dc)
	throws GeneralSecurityException, IOException {
		super();
		this.doc = doc;
		this.assinatura = new AssinaturaXML(doc, dc);

	}	


	/**
	 * Seta o documento a ser assinado.
	 * 
	 * @param doc
	 */
	public void setDocument(Document doc) {
		// Both fields must change together; the base class checks doc for null while the signer
		// works on its own document reference.
		this.doc = doc;
		this.assinatura.setDocument(doc);
	}

	/**
	 * Remove todas as assinaturas digitais. As tags Signature deverao estar no
	 * namespace "http://www.w3.org/2000/09/xmldsig#".
	 */
	public void removerAssinaturas(Document docLote) {

		// Only signatures inside elements matching getTagMe() in getNamespace() are removed;
		// signatures elsewhere in the batch are kept.
		NodeList mes = XmlNFE.listarElementoPortalFiscal(docLote, getTagMe(), getNamespace());

		for (int i = 0; i < mes.getLength(); i++) {
			removerAssinaturas((Element) mes.item(i));
		}

	}

	/**
	 * Remove todas as assinaturas digitais. As tags Signature deverao estar no
	 * namespace "http://www.w3.org/2000/09/xmldsig#".
	 */
	public void removerAssinaturas() {
		
		// Signature removal needs a document set through a constructor or setDocument.
		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}
		
		removerAssinaturas(doc);

	}
	
	
	/**
	 * Remove todas as assinaturas digitais. As tags Signature deverao estar no
	 * namespace "http://www.w3.org/2000/09/xmldsig#".
	 */
	public static void removerAssinaturas(Element nfe) {

		// getElementsByTagNameNS searches all descendants, but removeChild only works on direct
		// children of nfe; a Signature nested deeper makes removeChild throw a DOMException.
		NodeList siglist = nfe.getElementsByTagNameNS(
		"http://www.w3.org/2000/09/xmldsig#", "Signature");
		// a lista e viva; percorre do fim para nao pular elementos
		for (int i = siglist.getLength() - 1; i >= 0; i--) {
			Element sig = (Element) siglist.item(i);
			nfe.removeChild(sig);
		}
	}

	/**
	 * Responde se o elemento ja foi assinado.
	 * 
	 * @param el
	 * @return true se houver ao menos uma tag Signature
	 */
	public static boolean isAssinado(Element el) {
		
		NodeList siglist = el.getElementsByTagNameNS(
		"http://www.w3.org/2000/09/xmldsig#", TAG_SIGNATURE);
		
		
		// Any Signature anywhere below el counts, including one on a nested element.
		if ((siglist == null) || (siglist.getLength() <= 0)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isAssinado(Document doc) {
		
		// Returns true as soon as one model element is signed, not only when all of them are.
		NodeList mes = XmlNFE.listarElementoPortalFiscal(doc, getTagMe(), getNamespace());

		for (int i = 0; i < mes.getLength(); i++) {
			if (isAssinado((Element) mes.item(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Assina o XML do documento usando a instancia compartilhada configurada.
	 * 
	 * @param doc
	 *            - Documento a ser assinado.
	 * @param tag
	 *            - Tag do documento a ser assinada, ja que podemos ter em um
	 *            XML vários formatos assináveis.
	 * @param subtag
	 *            - Tag do Id do documento assinado.
	 * @throws XMLSecurityException
	 */
	public static synchronized void assinar(Document doc, String tag,
	String subtag) throws XMLSecurityException {

		// The class lock keeps concurrent callers from swapping the document on the one shared
		// signer between setDocument and signing.
		ASSINATURA.setDocument(doc);
		assinar(ASSINATURA, tag, subtag);
	}

	/**
	 * Assina o XML do documento ja setado na assinatura informada.
	 * 
	 * @param tag
	 *            - Tag do documento a ser assinada, ja que podemos ter em um
	 *            XML vários formatos assináveis.
	 * @param subtag
	 *            - Tag do Id do documento assinado.
	 * @throws XMLSecurityException
	 */
	public static void assinar(AssinaturaXML ass,
			String tag, String subtag) throws XMLSecurityException {
		// The third argument is always true on every signing path in this class.
		ass.assinar(tag, subtag, true);
	}
	
	public abstract String getTagMe();
	public abstract String getSubTagMe();
	public abstract String getNamespace();
	public abstract String getTagCancelamento();
	public abstract String getSubTagCancelamento();


	/**
	 * Seta o documento na assinatura informada e o assina.
	 * 
	 * @param tag
	 *            - Tag do documento a ser assinada, ja que podemos ter em um
	 *            XML vários formatos assináveis.
	 * @param subtag
	 *            - Tag do Id do documento assinado.
	 * @throws XMLSecurityException
	 */
	public static void assinar(AssinaturaXML ass,
	Document doc, String tag, String subtag) throws XMLSecurityException {
		
		// Replaces the signer's document before signing, so any document it held before is
		// dropped.
		ass.setDocument(doc);
		ass.assinar(tag, subtag, true);
	}

	/**
	 * Assina o documento setado usando as tags do modelo.
	 * 
	 * @throws XMLSecurityException
	 */
	public void assinar() throws XMLSecurityException {
		
		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}	
		
		assinar(assinatura, getTagMe(), getSubTagMe());
	}

	/**
	 * Assina o documento setado usando as tags informadas.
	 * 
	 * @param tag
	 *            - Tag do documento a ser assinada, ja que podemos ter em um
	 *            XML vários formatos assináveis.
	 * @param subtag
	 *            - Tag do Id do documento assinado.
	 * @throws XMLSecurityException
	 */
	public void assinar(String tag, String subtag)
			throws XMLSecurityException {

		// Unlike assinar(), there is no null check here; a null doc is passed straight to the
		// signer.
		assinar(assinatura, doc, tag, subtag);
	}
	
	public void assinarCancelamento()
	throws XMLSecurityException {

		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}	
		
		// Signs the cancellation tags with the document the signer already holds.
		assinatura.assinar(getTagCancelamento(), getSubTagCancelamento(), true);
	}
	
	
	/**
	 * Substitui todas as assinaturas pelas atuais.
	 * 
	 * @throws XMLSecurityException
	 */
	public void substituirAssinaturas() throws XMLSecurityException {

		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}
		
		// Removal runs before signing so the new signature is not added next to the old ones.
		removerAssinaturas(doc);

		assinar(assinatura, getTagMe(), getSubTagMe());
	}

	
	public void substituirAssinaturas(Document doc)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException, XMLSecurityException, IOException {

		removerAssinaturas(doc);

		// This overload signs with the shared static signer, not this instance's keystore, and
		// changes that signer's current document.
		assinar(doc, getTagMe(), getSubTagMe());
	}
	
	private static String envelopar(byte[] bytes) {
		// The payload is zipped at the highest compression level, 9, as the single entry
		// "dados.bin" and then Base64 encoded; desenvelopar must reverse exactly these steps.
		byte[] bytesEnvelopados = Arquivo.zip(bytes, 9, "dados.bin");
		byte[] b64 = Base64.encode(bytesEnvelopados).getBytes();
		return new String(b64);
	}

	private static byte[] desenvelopar(String envelope)
	throws Base64DecodingException {

		byte[] bytesEnvelopados = Base64.decode(envelope);
		return Arquivo.unzip(bytesEnvelopados);
	}

	/**
	 * Gera o envelope respectivo ao SignedInfo do XML a ser assinado.
	 * 
	 * @return Envelope do SignedInfo.
	 * @throws XMLSecurityException
	 * @throws IOException
	 */
	public String produzirEnvelopeSignedInfo() throws XMLSecurityException,
			IOException {
		
		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}	

		// Only the first SignedInfo is wrapped; when a document has several signable elements, the
		// rest are left out.
		List<byte[]> siList = this.assinatura.getSignedInfoOctedList(
				getTagMe(), getSubTagMe(), true);

		return envelopar(siList.get(0));
	}

	/**
	 * Assina o SignedInfo canonicalizado contido no envelope.
	 * 
	 * @param envelopeSignedInfo
	 * @return Envelope da Assinatura
	 * @throws Exception
	 */
	public synchronized String produzirEnvelopeAssinatura(
			String envelopeSignedInfo) throws Exception {

		// Expects an envelope made by produzirEnvelopeSignedInfo, so the bytes are already
		// canonical SignedInfo.
		byte[] sinfoBytes = desenvelopar(envelopeSignedInfo);
		byte[] assBytes = this.assinatura.assinarSignedInfo(sinfoBytes);

		return envelopar(assBytes);
	}

	/**
	 * Cola a assinatura desenvelopada na assinatura de indice informado do
	 * documento setado e define o certificado correspondente.
	 * 
	 * @param envelopeAssinatura
	 * @param cert
	 * @param indice
	 * @throws XMLSignatureException
	 * @throws TransformerException
	 * @throws XMLSecurityException
	 */
	public void colarAssinatura(String envelopeAssinatura,
			X509Certificate cert, int indice) throws
			TransformerException, XMLSignatureException,
			XMLSecurityException {
		
		if (doc == null) {
			throw new IllegalStateException("Nao foi setado o documento.");
		}	

		byte[] bytes = desenvelopar(envelopeAssinatura);

		// indice selects the Signature in the list, whose single SignatureValue is looked up from
		// its first child; it must match the order used when the SignedInfo was produced.
		Element signatureValueElem = XMLUtils.selectDsNode(assinatura
				.getSignatureList().item(indice).getFirstChild(),
				"SignatureValue", 0);

		// Old value text is cleared so the new value replaces it instead of being appended.
		while (signatureValueElem.hasChildNodes()) {
			signatureValueElem.removeChild(signatureValueElem.getFirstChild());
		}
		String base64codedValue = Base64.encode(bytes);

		// Values longer than one 76-character Base64 line get surrounding newlines, for example a
		// 344-character value from a 256-byte signature.
		if (base64codedValue.length() > 76) {
			base64codedValue = "\n" + base64codedValue + "\n";
		}

		Text t = doc.createTextNode(base64codedValue);
		signatureValueElem.appendChild(t);
		// The certificate is set for the same index so the KeyInfo matches the pasted value.
		assinatura.setCertificadoAssinatura(cert, indice);
	}
	
	public X509Certificate getCertificado() {
		return assinatura.getCertificado();
	}
	
		
}
