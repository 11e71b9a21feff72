/*
 * Checks RegraValidacaoDigestValue.validate using digests taken from a batch that was really
 * signed. A self-signed PKCS12 from CadastroTeste signs a batch of two NF-e, the signed DOM is
 * parsed again as XMLBeans, and the DigestValue of each note is Base64-encoded, which gives two
 * different values. validate is called with combinations of the three digests for several
 * TIPO_DOCUMENTO values, and falha asserts the FacadeException status for each case that must be
 * rejected.
 */
package br.com.zenmeren.me.consulta.regras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.me.consulta.FacadeException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe.util.AssinaturaNFE;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;

import java.io.File;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class RegraValidacaoDigestValueTest {

	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Lote de duas NF-e assinado; o digest de cada nota tirado como a consulta da nota o tira. S&oacute; protocolos e
	 * CF-e s&atilde;o conferidos.
	 */
	@Test
	public void confereODigestDaNotaAssinada() throws Exception {
		String keystore = CadastroTeste.autoassinado(new File(pasta.getRoot(), "emitente.p12"), "emitente", "CN=EMPRESA TESTE:12345678000195").getPath();
		Document lote = DOMUtil.parse("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\">" + nfe("1") + nfe("2")
				+ "</enviNFe>");
		new AssinaturaNFE(lote, keystore, "PKCS12", "emitente", "segredo").assinar();
		TNFe[] nfes = TEnviNFe.Factory.parse(DOMUtil.documentToString(lote),
				new XmlOptions().setLoadReplaceDocumentElement(null)).getNFeArray();
		String digest = Base64.encodeBytes(XmlBeanUtil.getDigestValue(nfes[0]));
		String outro = Base64.encodeBytes(XmlBeanUtil.getDigestValue(nfes[1]));

		RegraValidacaoDigestValue regra = RegraValidacaoDigestValue.getInstance();
		// For PROC_NFE, the same digest in all three places passes.
		regra.validate(digest, digest, digest, TIPO_DOCUMENTO.PROC_NFE);
		// For PROC_EVENTO_NFE, a null third digest is accepted.
		regra.validate(digest, digest, null, TIPO_DOCUMENTO.PROC_EVENTO_NFE);
		// For a plain NFE, a null first digest and a different third digest both pass.
		regra.validate(null, digest, outro, TIPO_DOCUMENTO.NFE);
		// For PROC_NFE, a null first digest fails with DIGEST_VALUE_NULL.
		falha(STATUS_ARQUIVO.DIGEST_VALUE_NULL, null, digest, digest, TIPO_DOCUMENTO.PROC_NFE);
		// A first digest that differs from the signature's digest fails with
		// DIGEST_VALUE_PROT_DIVERGE_ASSINATURA.
		falha(STATUS_ARQUIVO.DIGEST_VALUE_PROT_DIVERGE_ASSINATURA, outro, digest, digest, TIPO_DOCUMENTO.PROC_NFE);
		// For CFE, a different file digest fails with CONTEUDO_DIVERGENTE.
		falha(STATUS_ARQUIVO.CONTEUDO_DIVERGENTE, digest, digest, outro, TIPO_DOCUMENTO.CFE);
	}

	private static String nfe(String nNF) {
		// nNF is spliced into the Id as well as into the ide element, so the two notes get
		// different Ids and signature references.
		return "<NFe><infNFe Id=\"NFe3524011122233300018155001000000" + nNF + "123187654321\" versao=\"1.10\"><ide><nNF>" + nNF
				+ "</nNF></ide></infNFe></NFe>";
	}

	/**
	 * If validate returns normally, the test fails and the message names the expected status.
	 */
	private static void falha(STATUS_ARQUIVO esperado, String hashPV, String hash, String hashArquivo, TIPO_DOCUMENTO tipo) {
		try {
			RegraValidacaoDigestValue.getInstance().validate(hashPV, hash, hashArquivo, tipo);
			fail(esperado.name());
		} catch (FacadeException e) {
			assertEquals(esperado, e.getStatus());
		}
	}
}
