package br.com.zenmeren.facade.socketfatory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe4_00.client.NFE4_00Client;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import javax.security.cert.CertificateExpiredException;

import org.apache.axis.message.MessageElement;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * Consulta de status por HTTPS com certificado de cliente, no stand-in da SEFAZ na porta sefaz.https.port (padrao
 * 18443), e no PostgreSQL da propriedade jdbc.url. O Axis guarda a fabrica TLS uma vez por JVM: o teste corre numa JVM
 * propria (pom do 001_br).
 */
public class CadastroEmpresaSocketFactoryTest {

	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * O Axis abre o socket pela fabrica do cadastro, que apresenta o A1 da empresa transmissora padrao.
	 */
	@Test
	public void consultaStatusComOCertificadoDaTransmissoraPadrao() throws Exception {
		CadastroTeste cadastro = new CadastroTeste(pasta.getRoot());
		CadastroTeste.criarTabelas();
		// The registry validity is 86400000 ms, one day ahead.
		CadastroTeste.gravarA1("11222333", "TRANSMISSORA", cadastro.certificado("transmissora", "CN=TRANSMISSORA:11222333000181"),
				new Date(System.currentTimeMillis() + 86400000L));
		File servidor = cadastro.certificado("sefaz", "CN=localhost", "-ext", "san=dns:localhost");
		MEConfig.getInstance().setProperty(MEConfig.ME_KEYS.CNPJ_BASE_TRANSMISSOR_PADRAO.name(), "11222333");
		System.setProperty("javax.net.ssl.trustStore", cadastro.getTruststore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CadastroTeste.SENHA);
		// Axis keeps the TLS factory per JVM, so it is set before the first call.
		System.setProperty("org.apache.axis.components.net.SecureSocketFactory", br.com.zenmeren.ws.nfe.client.CadastroEmpresaSocketFactory.class.getName());

		int porta = Integer.getInteger("sefaz.https.port", 18443);
		SefazStandin sefaz = SefazStandin.startHttps(porta, servidor.getPath(), cadastro.getTruststore().getPath(), CadastroTeste.SENHA);
		try {
			NFE4_00AmbienteConfig ambiente = new NFE4_00AmbienteConfig(DocumentHelper.parseText("<homologacao><StatusServico>https://localhost:"
					+ porta + "/SP/NFeStatusServico4</StatusServico></homologacao>").getRootElement(), "SP", null);
			MessageElement dados = new MessageElement(DOMUtil.parse("<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
					+ "<tpAmb>2</tpAmb><cUF>35</cUF><xServ>STATUS</xServ></consStatServ>").getDocumentElement());
			String ret = NFE4_00Client.newInstance(ambiente).sendConsultaStatServ(NFE4_00AmbienteConfig.Servicos.STATUS_SERVICO, null, dados);
			assertTrue(ret, ret.contains("<cStat>107</cStat>"));
			assertEquals("CN=TRANSMISSORA:11222333000181", sefaz.getCertificadoCliente());

			// um certificado vencido (o cadastro ainda o da como valido) nao abre conexao
			CadastroTeste.gravarA1("44555666", "VENCIDA", cadastro.certificado("vencida", "CN=VENCIDA:44555666000181", "-startdate", "-3d", "-validity", "1"),
					new Date(System.currentTimeMillis() + 86400000L));
			MEConfig.getInstance().setProperty(MEConfig.ME_KEYS.CNPJ_BASE_TRANSMISSOR_PADRAO.name(), "44555666");
			try {
				// The factory is called directly, since Axis would keep the one already built.
				new br.com.zenmeren.ws.nfe.client.CadastroEmpresaSocketFactory(new Hashtable<String, String>()).create("localhost", porta, null, null);
				fail("certificado vencido");
			} catch (RuntimeException e) {
				// The expiry reaches the caller wrapped in a RuntimeException.
				assertTrue(e.getCause() instanceof CertificateExpiredException);
			}
		} finally {
			sefaz.stop();
		}
	}
}
