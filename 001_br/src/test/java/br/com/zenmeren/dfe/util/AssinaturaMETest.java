package br.com.zenmeren.dfe.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Assinatura de NF-e, CT-e, MDF-e e NF3e pelo AssinaturaME de cada modelo, com um keystore A1 e com o keystore padrao
 * da configuracao envionfe, que a copia de teste poe em target/assinatura-padrao.p12: ele e criado aqui antes de a
 * classe AssinaturaME carregar, por isso o teste corre numa JVM propria (pom do 001_br).
 */
public class AssinaturaMETest {

	/**
	 * The folder and the A1 keystore in it are created once and shared by both tests.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static String a1;

	@BeforeClass
	public static void criarKeystores() throws Exception {
		// The default keystore is written at the path and alias read from the envionfe
		// configuration, so the default signature carries CN=PADRAO.
		Config envionfe = ConfigPool.getConfig("envionfe");
		File padrao = new File(envionfe.getProperty("assinatura-keystore-path"));
		// The file is removed first, so the keystore at that path is the one created on the next
		// line.
		padrao.delete();
		CadastroTeste.autoassinado(padrao, envionfe.getProperty("assinatura-key-alias"), "CN=PADRAO");
		a1 = CadastroTeste.autoassinado(new File(PASTA.getRoot(), "a1.p12"), "a1", "CN=EMPRESA A1").getPath();
	}

	/**
	 * Cada modelo assina o seu documento: a assinatura confere e deixa de conferir quando o conteudo muda,
	 * substituirAssinaturas a troca por uma que confere, removerAssinaturas a tira; o cancelamento do NF-e e do CT-e e
	 * assinado no seu elemento.
	 */
	@Test
	public void assinaCadaModeloComKeystoreA1() throws Exception {
		// Each row holds the model, root tag, signed element, namespace suffix and cancellation
		// root. The cancellation root is null for models with no cancellation here.
		String[][] modelos = {{"NFE", "NFe", "infNFe", "nfe", "cancNFe"}, {"CTE", "CTe", "infCte", "cte", "cancCTe"},
				{"MDFE", "MDFe", "infMDFe", "mdfe", null}, {"NF3E", "NF3e", "infNF3e", "nf3e", null}};
		for (String[] m : modelos) {
			Document doc = documento(m[1], m[2], m[3]);
			AssinaturaME assinatura = AssinaturaME.getInstance(MODELO_ME.valueOf(m[0]), doc, a1, "PKCS12", "a1", CadastroTeste.SENHA);
			assertFalse(m[0], assinatura.isAssinado(doc));
			assinatura.assinar();
			assertTrue(m[0], assinatura.isAssinado(doc) && confere(doc, "CN=EMPRESA A1"));
			// Changing signed content after signing must break the digest, so the check below
			// fails.
			doc.getElementsByTagNameNS("*", "campo").item(0).setTextContent("2");
			assertFalse(m[0], confere(doc, "CN=EMPRESA A1"));
			// The signature is rebuilt over the changed content, leaving one signature that
			// checks.
			assinatura.substituirAssinaturas();
			assertTrue(m[0], confere(doc, "CN=EMPRESA A1"));
			assinatura.removerAssinaturas();
			assertFalse(m[0], assinatura.isAssinado(doc));
			if (m[4] != null) {
				Document cancelamento = documento(m[4], "infCanc", m[3]);
				assinatura.setDocument(cancelamento);
				assinatura.assinarCancelamento();
				assertTrue(m[0], confere(cancelamento, "CN=EMPRESA A1"));
			}
		}
	}

	/** substituirAssinaturas(Document) troca a assinatura pela do keystore padrao da configuracao envionfe. */
	@Test
	public void substituiPelaAssinaturaDoKeystorePadrao() throws Exception {
		Document doc = documento("CTe", "infCte", "cte");
		AssinaturaME.getInstance(MODELO_ME.CTE, doc, a1, "PKCS12", "a1", CadastroTeste.SENHA).assinar();
		// With no keystore given, the default keystore from the envionfe configuration is used.
		AssinaturaME.getInstance(MODELO_ME.CTE, doc).substituirAssinaturas(doc);
		assertTrue(confere(doc, "CN=PADRAO"));
	}

	private static Document documento(String tag, String inf, String ns) throws Exception {
		return DOMUtil.parse("<" + tag + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\"><" + inf
				+ " Id=\"ID52240111222333000181550010000001231876543214\"><campo>1</campo></" + inf + "></" + tag + ">");
	}

	/** Uma so assinatura, que confere no XML relido e traz o certificado do titular. */
	private static boolean confere(Document doc, String titular) throws Exception {
		// The document is written out and parsed again, so the check sees only what the serialized
		// XML carries.
		NodeList sigs = AssinaturaXML.getSignatureList(DOMUtil.parse(DOMUtil.documentToString(doc)));
		return sigs.getLength() == 1 && AssinaturaXML.verificarElemento((Element) sigs.item(0)) && titular.equals(
				new XMLSignature((Element) sigs.item(0), "").getKeyInfo().getX509Certificate().getSubjectX500Principal().getName());
	}
}
