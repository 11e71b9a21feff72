package br.com.zenmeren.sce.client;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.sce.client.ambiente.AmbienteFactory;
import br.com.zenmeren.util.xml.DOMUtil;

import org.apache.axis.message.MessageElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.sefaz.SefazStandin;

/**
 * A DPEC is sent to the national contingency (SCE) of the SEFAZ stand-in through SCEClient, then found by the query.
 */
public class SCEClientTest {

	/**
	 * Namespace and version 1.01 shared by the envDPEC and consDPEC roots.
	 */
	private static final String NS = "xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\"";
	/**
	 * The same key goes in the sent declaration and in the query, so the query finds what the send
	 * stored.
	 */
	private static final String CHAVE = "53261212345678000195550010000000011000000011";
	private static SefazStandin sefaz;

	@BeforeClass
	public static void iniciarSefaz() throws Exception {
		sefaz = SefazStandin.start();
	}

	@AfterClass
	public static void pararSefaz() {
		sefaz.stop();
	}

	@Test
	public void dpecEnviadaEConsultada() throws Exception {
		// One client, on the homologation environment, serves both calls.
		SCEClient client = SCEClient.newInstance(AmbienteFactory.getAmbiente(TIPO_AMBIENTE.HOMOLOGACAO));
		String retorno = client.sendEnvio(elemento("<sceCabecMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/SCERecepcaoRFB\">"
				+ "<versaoDados>1.01</versaoDados></sceCabecMsg>"), elemento("<envDPEC " + NS + "><infDPEC Id=\"DPEC12345678000195\"><ideDec>"
				+ "<cUF>53</cUF><tpAmb>2</tpAmb><verProc>1.0</verProc><CNPJ>12345678000195</CNPJ><IE>0712345600100</IE></ideDec><resNFe><chNFe>"
				+ CHAVE + "</chNFe><CNPJ>98765432000198</CNPJ><UF>DF</UF><vNF>100.00</vNF><vICMS>0.00</vICMS><vST>0.00</vST></resNFe></infDPEC>"
				+ "</envDPEC>")).get_any()[0].getAsString();
		assertTrue(retorno, retorno.contains("<cStat>124</cStat>"));
		// The query uses a different header namespace from the send, one per SCE service.
		String consulta = client.sendConsulta(elemento("<sceCabecMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/SCEConsultaRFB\">"
				+ "<versaoDados>1.01</versaoDados></sceCabecMsg>"), elemento("<consDPEC " + NS + "><tpAmb>2</tpAmb><verAplic>1.0</verAplic><chNFe>"
				+ CHAVE + "</chNFe></consDPEC>")).get_any()[0].getAsString();
		assertTrue(consulta, consulta.contains("<cStat>125</cStat>") && consulta.contains(CHAVE));
	}

	/**
	 * Parses the XML with DOMUtil, wraps the root element in an Axis MessageElement and gives it
	 * an empty prefix.
	 */
	private static MessageElement elemento(String xml) throws Exception {
		MessageElement elemento = new MessageElement(DOMUtil.parse(xml).getDocumentElement());
		elemento.setPrefix("");
		return elemento;
	}
}
