/*
 * Runs BancoXmlLocalizadorCertCliente against a database filled in @BeforeClass and against an XML
 * file of certificate entries, checking which source wins a lookup and how an expired certificate
 * is handled. The database holds one valid A1 entry and one expired A1 entry. The XML holds a
 * base-only entry, a full-CNPJ entry and an entry for the expired company.
 */
package oobj.nfe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import oobj.nfe.util.exception.CertificadoVencidoException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Roda no PostgreSQL da propriedade jdbc.url: o cadastro de empresas primeiro, o XML de certificados depois.
 */
public class BancoXmlLocalizadorCertClienteTest {

	/**
	 * Holds the generated key stores and certs.xml; the relative keystore-path values in the XML
	 * point into this folder.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	/**
	 * Shared by both tests and built once, after the database rows and the XML exist.
	 */
	private static BancoXmlLocalizadorCertCliente localizador;

	@BeforeClass
	public static void cadastrar() throws Exception {
		CadastroTeste cadastro = new CadastroTeste(PASTA.getRoot());
		// The tables must exist before gravarA1 writes to them.
		CadastroTeste.criarTabelas();
		File a1 = cadastro.certificado("empresa", "CN=EMPRESA:11222333000181");
		// 86400000 ms is one day, so this entry expires tomorrow and the next one expired
		// yesterday; both reuse the same key store.
		CadastroTeste.gravarA1("11222333", "EMPRESA DO BANCO", a1, new Date(System.currentTimeMillis() + 86400000L));
		CadastroTeste.gravarA1("44555666", "EMPRESA VENCIDA", a1, new Date(System.currentTimeMillis() - 86400000L));
		File xml = PASTA.newFile("certs.xml");
		// 77888999 appears twice, first as an eight-digit base with base.p12 and no password, then
		// as the full CNPJ with empresa.p12; 44555666 also has an entry here.
		Files.write(xml.toPath(), ("<certificados><certificado cnpj=\"77888999\" keystore-type=\"PKCS12\" keystore-path=\"base.p12\"/><certificado cnpj=\"77888999000181\" keystore-type=\"PKCS12\" keystore-path=\"empresa.p12\" keystore-pass=\""
				+ CadastroTeste.SENHA + "\"/><certificado cnpj=\"44555666\" keystore-type=\"PKCS12\" keystore-path=\"empresa.p12\" keystore-pass=\""
				+ CadastroTeste.SENHA + "\"/></certificados>").getBytes(StandardCharsets.UTF_8));
		localizador = new BancoXmlLocalizadorCertCliente(xml);
	}

	/**
	 * A primeira empresa vem do banco (o PKCS12 em bytes), a segunda, que nao esta no banco, do XML (o arquivo): a
	 * entrada do CNPJ completo, e nao a da base que vem antes.
	 */
	@Test
	public void localizaOA1NoBancoEDepoisNoXml() throws Exception {
		// 11222333 exists only in the database, and the row stored under the eight-digit base is
		// found for the full CNPJ.
		DadosCertCliente doBanco = localizador.localizarDadosCert(new UCpfCnpj("11222333000181"));
		assertEquals("segredo", doBanco.getKeystorePass());
		assertEquals("CN=EMPRESA:11222333000181", titular(doBanco));
		DadosCertCliente doXml = localizador.localizarDadosCert(new UCpfCnpj("77888999000181"));
		// The relative path empresa.p12 is resolved against the folder that holds certs.xml.
		assertEquals(new File(PASTA.getRoot(), "empresa.p12").getPath(), doXml.getKeystorePath());
		assertEquals("CN=EMPRESA:11222333000181", titular(doXml));
	}

	@Test
	public void recusaOCertificadoVencidoSemTentarOXml() {
		try {
			// 44555666 has an expired database entry and an XML entry; the lookup must throw
			// rather than fall back to the XML.
			localizador.localizarDadosCert(new UCpfCnpj("44555666000181"));
			fail("certificado vencido");
		} catch (CertificadoVencidoException e) {
			assertEquals(true, e.getDataVencimentoCertificado().before(new Date()));
		}
	}

	private static String titular(DadosCertCliente dc) throws Exception {
		// AssinaturaXML is built over a throwaway <a/> document only to load the certificate
		// described by the data and read its subject DN.
		return new AssinaturaXML(DOMUtil.parse("<a/>"), dc).getCertificado().getSubjectX500Principal().getName();
	}
}
