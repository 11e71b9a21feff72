package br.com.zenmeren.dfe.client;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.cte.client.CTEClient;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.client.ambiente.CTeAmbienteFactory;
import br.com.zenmeren.cte2.client.CTE2Client;
import br.com.zenmeren.cte3.client.CTE3_00Client;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteFactory;
import br.com.zenmeren.cte4.client.Cte4_00Client;
import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mdfe1_00.client.MDFE1_00Client;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteConfig;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteFactory;
import br.com.zenmeren.mdfe3_00.client.MDFE3_00Client;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteFactory;
import br.com.zenmeren.nfe2.client.NFE2Client;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteFactory;
import br.com.zenmeren.nfe3.client.NFE3Client;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteFactory;
import br.com.zenmeren.nfe3_10.client.NFE3_10Client;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteFactory;
import br.com.zenmeren.nfe4_00.client.NFE4_00Client;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteFactory;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.ws.nfe.client.NFEClient;
import br.com.zenmeren.ws.nfe.client.NFEClientDefaultConfig;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.axis.message.MessageElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import standin.sefaz.SefazStandin;

/**
 * Each client sends a status request through its own send path (stub found by reflection, header attached by the
 * generated overload) to the SEFAZ stand-in. Where a header goes, the request carries no cUF: the answer's cUF can
 * only come from the header.
 */
@RunWith(Parameterized.class)
public class ClientesStatusServicoTest {

	/**
	 * Every case targets homologation and São Paulo; the sent data match this with tpAmb 2 and cUF
	 * 35.
	 */
	private static final TIPO_AMBIENTE HOM = TIPO_AMBIENTE.HOMOLOGACAO;
	private static final UF SP = UF.SAO_PAULO;
	private static SefazStandin sefaz;

	@Parameters(name = "{0}")
	public static List<Object[]> clientes() {
		return Arrays.asList(new Object[][] {
			{"NFEClient 1.10", (Callable<String>) () -> NFEClient.newInstance(NFE1_10AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					"<cabecMsg xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.02\"><versaoDados>1.07</versaoDados></cabecMsg>",
					"<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.07\"><tpAmb>2</tpAmb><cUF>35</cUF><xServ>STATUS</xServ></consStatServ>")},
			{"NFE2Client", (Callable<String>) () -> NFE2Client.newInstance(NFE2AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					cabecalho("nfe", NFE2AmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "2.00"), status("nfe", "consStatServ", "2.00", false))},
			{"NFE3Client", (Callable<String>) () -> NFE3Client.newInstance(NFE3AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					cabecalho("nfe", "http://www.portalfiscal.inf.br/nfe/wsdl/NfeStatusServico2", "3.00"), status("nfe", "consStatServ", "3.00", false))},
			{"NFE3_10Client", (Callable<String>) () -> NFE3_10Client.newInstance(NFE3_10AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					NFE3_10AmbienteConfig.SERVICOS.STATUS_SERVICO, cabecalho("nfe", NFE3_10AmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "3.10"),
					status("nfe", "consStatServ", "3.10", false))},
			{"NFE4_00Client", (Callable<String>) () -> NFE4_00Client.newInstance(NFE4_00AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					NFE4_00AmbienteConfig.Servicos.STATUS_SERVICO, null, status("nfe", "consStatServ", "4.00", true))},
			{"CTEClient", (Callable<String>) () -> CTEClient.newInstance(CTeAmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					cabecalho("cte", CTeAmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "1.04"), status("cte", "consStatServCte", "1.04", false))},
			{"CTE2Client", (Callable<String>) () -> new CTE2Client(CTeAmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					cabecalho("cte", CTeAmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "2.00"), status("cte", "consStatServCte", "2.00", false))},
			{"CTE3_00Client", (Callable<String>) () -> new CTE3_00Client(CTE3_00AmbienteFactory.getAmbiente(SP, HOM)).sendConsultaStatServ(
					cabecalho("cte", CTeAmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "3.00"), status("cte", "consStatServCte", "3.00", false))},
			{"Cte4_00Client", (Callable<String>) () -> new Cte4_00Client(Cte4_00AmbienteFactory.getAmbiente(SP, HOM), new NFEClientDefaultConfig())
					.sendConsultaStatServ(status("cte", "consStatServCTe", "4.00", true))},
			{"MDFE1_00Client", (Callable<String>) () -> new MDFE1_00Client(MDFE1_00AmbienteFactory.getAmbiente(SP, HOM), new NFEClientDefaultConfig())
					.sendConsultaStatServ(cabecalho("mdfe", MDFE1_00AmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "1.00"),
							status("mdfe", "consStatServMDFe", "1.00", false))},
			{"MDFE3_00Client", (Callable<String>) () -> new MDFE3_00Client(MDFE3_00AmbienteFactory.getAmbiente(SP, HOM), new NFEClientDefaultConfig())
					.sendConsultaStatServ(cabecalho("mdfe", MDFE1_00AmbienteConfig.SERVICOS.STATUS_SERVICO.getNamespaceURI(), "3.00"),
							status("mdfe", "consStatServMDFe", "3.00", false))},
		});
	}

	private final Callable<String> envio;

	public ClientesStatusServicoTest(String nome, Callable<String> envio) {
		this.envio = envio;
	}

	@BeforeClass
	public static void iniciarSefaz() throws Exception {
		sefaz = SefazStandin.start();
	}

	@AfterClass
	public static void pararSefaz() {
		sefaz.stop();
	}

	@Test
	public void sefazRespondeEmOperacao() throws Exception {
		// Any exception thrown by the client propagates and fails this case.
		String resposta = envio.call();
		assertTrue(resposta, resposta.contains("<cStat>107</cStat>"));
		// For rows whose body omits cUF, a 35 here can only have come from the header.
		assertTrue(resposta, resposta.contains("<cUF>35</cUF>"));
	}

	/**
	 * Parses the XML with DOMUtil, wraps its root element in an Axis MessageElement and gives it
	 * an empty prefix. It is package-private, unlike the other helpers.
	 */
	static MessageElement elemento(String xml) throws Exception {
		MessageElement elemento = new MessageElement(DOMUtil.parse(xml).getDocumentElement());
		elemento.setPrefix("");
		return elemento;
	}

	/**
	 * Builds the header element named modelo + "CabecMsg". For example, modelo "nfe" and versao
	 * "3.10" give <nfeCabecMsg
	 * xmlns=namespace><cUF>35</cUF><versaoDados>3.10</versaoDados></nfeCabecMsg>.
	 */
	private static MessageElement cabecalho(String modelo, String namespace, String versao) throws Exception {
		return elemento("<" + modelo + "CabecMsg xmlns=\"" + namespace + "\"><cUF>35</cUF><versaoDados>" + versao + "</versaoDados></" + modelo
				+ "CabecMsg>");
	}

	/**
	 * Builds the status body in the portalfiscal namespace of the model, with tpAmb 2 and xServ
	 * STATUS. For example, ("cte", "consStatServCTe", "4.00", true) gives consStatServCTe versao
	 * 4.00 in .../cte with cUF 35; with comUF false the cUF element is left out.
	 */
	private static MessageElement status(String modelo, String raiz, String versao, boolean comUF) throws Exception {
		return elemento("<" + raiz + " xmlns=\"http://www.portalfiscal.inf.br/" + modelo + "\" versao=\"" + versao + "\"><tpAmb>2</tpAmb>"
				+ (comUF ? "<cUF>35</cUF>" : "") + "<xServ>STATUS</xServ></" + raiz + ">");
	}
}
