/*
 * Sends the NF-e 1.10 messages in sequence through NFEClientDF to a local SEFAZ server started
 * once per class. Each call checks the cStat in the reply. Later requests reuse values read from
 * earlier replies, so the steps depend on their order: the receipt number feeds the result query,
 * and the protocol number feeds the cancellation.
 */
package br.com.zenmeren.ws.nfe.client;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.sefaz.SefazStandin;

/**
 * NFEClientDF sends each NF-e 1.10 message through its Distrito Federal proxy to the SEFAZ stand-in: a lot is received,
 * its result authorises the NF-e, the query finds it, the cancellation cancels it; a range is voided, the registry read.
 */
public class NFEClientDFTest {

	/**
	 * The namespace declaration goes into every root element. Its trailing space lets the next
	 * attribute follow it directly.
	 */
	private static final String NS = "xmlns=\"http://www.portalfiscal.inf.br/nfe\" ";
	/**
	 * The same header is passed as the first argument of every send call.
	 */
	private static final String CABECALHO = "<cabecMsg " + NS + "versao=\"1.02\"><versaoDados>1.07</versaoDados></cabecMsg>";
	private static final String CNPJ = "12345678000195";
	/**
	 * The access key contains CNPJ. It goes into the NFe Id, the query, the cancellation Id and
	 * chNFe, so all of these refer to the one note sent in the lot.
	 */
	private static final String CHAVE = "532612" + CNPJ + "550010000000011000000011";
	/**
	 * One server is shared by the whole class; it is started before any test and stopped after all
	 * of them.
	 */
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
	public void loteResultadoConsultaCancelamentoInutilizacaoECadastro() throws Exception {
		// The client is built for DF in homologation, which matches tpAmb 2 in every message.
		NFEClientDF client = new NFEClientDF(NFE1_10AmbienteFactory.getAmbiente("DF", TIPO_AMBIENTE.HOMOLOGACAO));
		cStat("107", client.sendConsultaStatServ(CABECALHO, "<consStatServ " + NS
				+ "versao=\"1.07\"><tpAmb>2</tpAmb><cUF>53</cUF><xServ>STATUS</xServ></consStatServ>", 1, 1000));
		String recibo = client.sendLote(CABECALHO, "<enviNFe " + NS + "versao=\"1.10\"><idLote>1</idLote><NFe><infNFe Id=\"NFe" + CHAVE
				+ "\" versao=\"1.10\"><ide><cUF>53</cUF><tpAmb>2</tpAmb></ide><emit><CNPJ>" + CNPJ + "</CNPJ><xNome>Emitente</xNome></emit></infNFe></NFe></enviNFe>", 1, 1000);
		cStat("103", recibo);
		// The nRec taken from the receipt links this query to the lot just sent.
		String resultado = client.sendConsultaLote(CABECALHO, "<consReciNFe " + NS + "versao=\"1.10\"><tpAmb>2</tpAmb><nRec>" + valor("nRec", recibo)
				+ "</nRec></consReciNFe>", 1, 1000);
		cStat("100", resultado);
		cStat("100", client.sendConsultaNota(CABECALHO, "<consSitNFe " + NS + "versao=\"1.07\"><tpAmb>2</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + CHAVE
				+ "</chNFe></consSitNFe>", 1, 1000));
		// The cancellation needs the nProt returned by the lot result, so it must come after that
		// query.
		cStat("101", client.sendCancelamento(CABECALHO, "<cancNFe " + NS + "versao=\"1.07\"><infCanc Id=\"ID" + CHAVE + "\"><tpAmb>2</tpAmb>"
				+ "<xServ>CANCELAR</xServ><chNFe>" + CHAVE + "</chNFe><nProt>" + valor("nProt", resultado)
				+ "</nProt><xJust>Cancelamento de teste</xJust></infCanc></cancNFe>", 1, 1000));
		cStat("102", client.sendInutilizacao(CABECALHO, "<inutNFe " + NS + "versao=\"1.07\"><infInut Id=\"ID53" + CNPJ + "55001000000010000000020\">"
				+ "<tpAmb>2</tpAmb><xServ>INUTILIZAR</xServ><cUF>53</cUF><ano>26</ano><CNPJ>" + CNPJ + "</CNPJ><mod>55</mod><serie>1</serie>"
				+ "<nNFIni>10</nNFIni><nNFFin>20</nNFFin><xJust>Inutilizacao de teste</xJust></infInut></inutNFe>", 1, 1000));
		String cadastro = client.sendConsultaCadastro(CABECALHO, "<ConsCad " + NS + "versao=\"1.01\"><infCons><xServ>CONS-CAD</xServ><UF>DF</UF>"
				+ "<CNPJ>" + CNPJ + "</CNPJ></infCons></ConsCad>", 1, 1000);
		cStat("111", cadastro);
		// The registry reply must carry the emitter name, which this test sent only inside the
		// lot.
		assertTrue(cadastro, cadastro.contains("<xNome>Emitente</xNome>"));
	}

	/**
	 * This is a plain substring match on the cStat element. The whole reply is the assertion
	 * message, so a failure shows the full XML.
	 */
	private static void cStat(String esperado, String resposta) {
		assertTrue(resposta, resposta.contains("<cStat>" + esperado + "</cStat>"));
	}

	/**
	 * Returns the digits of the first tag of that name in the reply. The test fails if the tag is
	 * missing or its content is not all digits.
	 */
	private static String valor(String tag, String xml) {
		Matcher m = Pattern.compile("<" + tag + ">(\\d+)</" + tag + ">").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}
}
