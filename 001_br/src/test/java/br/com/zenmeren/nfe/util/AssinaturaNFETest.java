/*
 * Checks remote signing with AssinaturaNFE, where one instance holds only the document and the
 * other only the PKCS12 key. The document side produces an envelope with the SignedInfo, and the
 * key side signs it into a signature envelope. The document side then pastes that signature back
 * in with the key's certificate. The document is serialized and parsed again before checking, and
 * exactly one signature must be present and verify.
 */
package br.com.zenmeren.nfe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssinaturaNFETest {

	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Assinatura remota: o SignedInfo sai num envelope, quem tem a chave o assina e a assinatura
	 * e colada de volta na nota com o certificado.
	 */
	@Test
	public void assinaturaRemotaPorEnvelopes() throws Exception {
		String keystore = CadastroTeste.autoassinado(new File(pasta.getRoot(), "cliente.p12"), "cliente", "CN=EMPRESA TESTE:12345678000195").getPath();

		Document doc = DOMUtil.parse("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe35080599999090910270550010000000015180051273\" versao=\"1.10\"><ide><nNF>1</nNF></ide></infNFe></NFe>");
		AssinaturaNFE semChave = new AssinaturaNFE(doc);
		// The key-holding instance never sees the document; it gets only the envelope and gives
		// back the signature and the certificate.
		AssinaturaNFE comChave = new AssinaturaNFE(keystore, "PKCS12", "cliente", "segredo");
		String envelope = comChave.produzirEnvelopeAssinatura(semChave.produzirEnvelopeSignedInfo());
		semChave.colarAssinatura(envelope, comChave.getCertificado(), 0);

		// Parsing the serialized text again makes verification work on the document as it would be
		// sent, not on the DOM that was changed in memory.
		NodeList sigs = AssinaturaXML.getSignatureList(DOMUtil.parse(DOMUtil.documentToString(doc)));
		assertEquals(1, sigs.getLength());
		assertTrue(AssinaturaXML.verificarElemento((Element) sigs.item(0)));
	}
}
