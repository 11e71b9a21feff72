package br.com.zenmeren.facade.socketfatory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.axis.transport.http.GZipHTTPSender;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.facade.NFE4_00Facade;
import br.com.zenmeren.nfe4_00.facade.NFE4_00FacadeAdapter;
import br.com.zenmeren.util.UF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * Consultas por chave por HTTPS com o rodizio de certificados como fabrica TLS do Axis, no stand-in da SEFAZ na porta
 * sefaz.https.port (padrao 18443) e no PostgreSQL de jdbc.url. O Axis guarda a fabrica uma vez por JVM: o teste corre
 * numa JVM propria (pom do 001_br).
 */
public class RoundRobinLimitingSSLSocketFactoryTest {

	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * As consultas por chave (o facade as marca para o rodizio) apresentam em turnos o A1 de cada empresa de CNPJ do
	 * cadastro, e um certificado so volta a consultar a UF depois do intervalo minimo (2000 ms); o status vai com o da
	 * transmissora padrao, um CPF, que fica fora do rodizio. Pelo GZipHTTPSender (transporte http de um
	 * client-config.wsdd) cada chamada monta uma fabrica nova, que comeca pelo primeiro certificado.
	 */
	@Test
	public void consultasPorChaveRevezamOsCertificados() throws Exception {
		CadastroTeste cadastro = new CadastroTeste(pasta.getRoot());
		CadastroTeste.criarTabelas();
		Date validade = new Date(System.currentTimeMillis() + 86400000L);
		CadastroTeste.gravarA1("11222333", "EMPRESA A", cadastro.certificado("a", "CN=EMPRESA A:11222333000181"), validade);
		CadastroTeste.gravarA1("44555666", "EMPRESA B", cadastro.certificado("b", "CN=EMPRESA B:44555666000181"), validade);
		// 12345678909 is a CPF, which stays out of the rotation and serves only the status query.
		CadastroTeste.gravarA1("12345678909", "TRANSMISSORA", cadastro.certificado("cpf", "CN=TRANSMISSORA:12345678909"), validade);
		File servidor = cadastro.certificado("sefaz", "CN=localhost", "-ext", "san=dns:localhost");
		MEConfig.getInstance().setProperty(MEConfig.ME_KEYS.CNPJ_BASE_TRANSMISSOR_PADRAO.name(), "12345678909");
		System.setProperty("javax.net.ssl.trustStore", cadastro.getTruststore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CadastroTeste.SENHA);
		// Axis keeps the TLS factory per JVM, so it is set before the first call.
		System.setProperty("org.apache.axis.components.net.SecureSocketFactory", RoundRobinLimitingSSLSocketFactory.class.getName());

		int porta = Integer.getInteger("sefaz.https.port", 18443);
		SefazStandin sefaz = SefazStandin.startHttps(porta, servidor.getPath(), cadastro.getTruststore().getPath(), CadastroTeste.SENHA);
		try {
			String url = "https://localhost:" + porta + "/GO/";
			NFE4_00FacadeAdapter facade = new NFE4_00FacadeAdapter(new NFE4_00Facade(TIPO_AMBIENTE.HOMOLOGACAO, new NFE4_00AmbienteConfig(
					DocumentHelper.parseText("<homologacao><ConsultaNF>" + url + "NFeConsultaProtocolo4</ConsultaNF><StatusServico>" + url
							+ "NFeStatusServico4</StatusServico></homologacao>").getRootElement(), "GO", null)));
			assertEquals(107, facade.consultarStatusServico(UF.GOIAS).getCStat().getCodigo());
			assertEquals("CN=TRANSMISSORA:12345678909", sefaz.getCertificadoCliente());

			ChaveAcesso chave = new ChaveAcesso("52240111222333000181550010000001231876543214");
			List<String> certificados = new ArrayList<>();
			long inicio = System.currentTimeMillis();
			// There are three queries over two CNPJ certificates, so the third reuses the first.
			for (int i = 0; i < 3; i++) {
				assertEquals(217, facade.consultar(chave).getCStat().getCodigo());
				certificados.add(sefaz.getCertificadoCliente());
			}
			// The reused certificate must wait out its 2000 ms interval for the UF, so the run
			// cannot be quick.
			assertTrue(System.currentTimeMillis() - inicio >= 1500);
			assertTrue(certificados.toString(), certificados.get(0).startsWith("CN=EMPRESA ") && certificados.get(1).startsWith("CN=EMPRESA "));
			assertNotEquals(certificados.get(0), certificados.get(1));
			// The turns go A, B, A (or B, A, B).
			assertEquals(certificados.get(0), certificados.get(2));

			File wsdd = pasta.newFile("client-config.wsdd");
			Files.write(wsdd.toPath(), ("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\" xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
					+ "<transport name=\"http\" pivot=\"java:" + GZipHTTPSender.class.getName() + "\"/></deployment>").getBytes(StandardCharsets.UTF_8));
			// From here each call builds a new factory, which starts again at the first
			// certificate.
			System.setProperty("axis.ClientConfigFile", wsdd.getPath());
			assertEquals(217, facade.consultar(chave).getCStat().getCodigo());
			assertEquals(certificados.get(0), sefaz.getCertificadoCliente());
		} finally {
			// Cleared so the client configuration does not outlive this test.
			System.clearProperty("axis.ClientConfigFile");
			sefaz.stop();
		}
	}
}
