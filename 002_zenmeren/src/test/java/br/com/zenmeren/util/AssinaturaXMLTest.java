/*
 * Exercises XML signing with AssinaturaXML, using a PKCS12 key pair that keytool generates once
 * per class. One test signs a receipt query with the keystore file, verifies the re-parsed result,
 * and shows that changing nRec breaks the signature. The other copies the same key and chain into
 * a SoftHSM2 token through PKCS11Manager and signs a two-note batch from DadosCertCliente
 * settings. The executar helper runs external tools, returns their combined output and fails on a
 * non-zero exit.
 */
package br.com.zenmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.util.ca.PKCS11Manager;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AssinaturaXMLTest {

	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static final String SENHA = "segredo";
	/**
	 * A batch of two notes, each infNFe with its own Id.
	 */
	private static final String LOTE = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\"><idLote>1</idLote>"
			+ "<NFe><infNFe Id=\"NFe35080599999090910270550010000000015180051273\" versao=\"1.10\"><ide><nNF>1</nNF></ide></infNFe></NFe>"
			+ "<NFe><infNFe Id=\"NFe35080599999090910270550010000000025180051270\" versao=\"1.10\"><ide><nNF>2</nNF></ide></infNFe></NFe>"
			+ "</enviNFe>";

	private static String keystore;

	@BeforeClass
	public static void criarKeystore() throws Exception {
		keystore = new File(PASTA.getRoot(), "cliente.p12").getPath();
		// The key is 2048-bit RSA and valid for 30 days; the store and key share the password
		// SENHA.
		executar(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore, "-storetype",
				"PKCS12", "-storepass", SENHA, "-keypass", SENHA, "-alias", "cliente", "-keyalg", "RSA", "-keysize",
				"2048", "-validity", "30", "-dname", "CN=EMPRESA TESTE:12345678000195");
	}

	/** Sem Id (consulta de recibo na Tela) a referencia e o documento inteiro. */
	@Test
	public void assinaConsultaSemIdPeloDocumentoInteiro() throws Exception {
		Document doc = DOMUtil.parse("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\"><tpAmb>2</tpAmb><nRec>351000000000001</nRec></consReciNFe>");
		new AssinaturaXML(doc, keystore, "PKCS12", "cliente", SENHA).assinar("consReciNFe", "nRec", false);
		// Re-parsing the serialised text checks the signature as it reads back from text, not in
		// the in-memory tree.
		Document assinado = DOMUtil.parse(DOMUtil.documentToString(doc));
		assertTrue(AssinaturaXML.verificarElemento((Element) AssinaturaXML.getSignatureList(assinado).item(0)));
		// Changing a signed value after signing must make verification fail.
		assinado.getElementsByTagNameNS("*", "nRec").item(0).setTextContent("351000000000002");
		assertFalse(AssinaturaXML.verificarElemento((Element) AssinaturaXML.getSignatureList(assinado).item(0)));
	}

	/**
	 * Certificado A3: a chave e gravada num token SoftHSM2 (SOFTHSM2_CONF vem do pom) e a nota e
	 * assinada pelos dados do cliente, por PKCS11Manager.
	 */
	@Test
	public void assinaComTokenA3() throws Exception {
		String lib = "/usr/lib/softhsm/libsofthsm2.so";
		File tokens = PASTA.newFolder("tokens");
		// Overwrites the file named by SOFTHSM2_CONF so tokens go to a fresh folder; with the
		// variable unset, new File(null) throws NullPointerException.
		Files.write(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
				("directories.tokendir = " + tokens.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		// softhsm2-util reports the slot given to the new token; the first "slot N" in its output
		// is taken.
		Matcher m = Pattern.compile("slot (\\d+)").matcher(executar("softhsm2-util", "--init-token", "--free",
				"--label", "a3", "--pin", "1234", "--so-pin", "4321"));
		assertTrue(m.find());
		int slot = Integer.parseInt(m.group(1));

		KeyStore a1 = KeyStore.getInstance("PKCS12");
		a1.load(new FileInputStream(keystore), SENHA.toCharArray());
		// Inline PKCS#11 configuration with the library path and that slot, opened with the user
		// PIN set when the token was initialised.
		KeyStore token = PKCS11Manager.getInstance().getPKCS11KeyStore(
				"--name=carga\nlibrary=" + lib + "\nslot=" + slot, "1234".toCharArray());
		// The A1 private key and its chain are stored in the token under alias cliente, with a
		// null key password.
		token.setKeyEntry("cliente", (PrivateKey) a1.getKey("cliente", SENHA.toCharArray()), null,
				a1.getCertificateChain("cliente"));

		DadosCertCliente dc = new DadosCertCliente();
		// From here the signer is given only these settings: type PKCS11, library, slot and PIN.
		dc.setKeystoreType("PKCS11");
		dc.setKeystorePath("12345678");
		dc.setDll(lib);
		dc.setKeySlot(slot);
		dc.setKeystorePass("1234");
		Document doc = DOMUtil.parse(LOTE);
		new AssinaturaXML(doc, dc).assinar("NFe", "infNFe", true);
		// As in the keystore test, the output is serialised and parsed again before its first
		// Signature is verified.
		assertTrue(AssinaturaXML.verificarElemento((Element) AssinaturaXML.getSignatureList(DOMUtil.parse(DOMUtil.documentToString(doc))).item(0)));
	}

	private static String executar(String... comando) throws Exception {
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
		// The \A delimiter makes the whole output one token; an empty stream gives the empty
		// string. Reading everything before waitFor keeps the process from stalling on a full
		// pipe.
		Scanner sc = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
		String saida = sc.hasNext() ? sc.next() : "";
		// A non-zero exit fails with the tool's output as the message.
		assertEquals(saida, 0, p.waitFor());
		return saida;
	}
}
