package br.com.zenmeren.cte.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.cte1_02.facade.CTE1_02Facade;
import br.com.zenmeren.cte1_02.facade.CTE1_02FacadeAdapter;
import br.com.zenmeren.cte1_04.facade.CTE1_04Facade;
import br.com.zenmeren.cte1_04.facade.CTE1_04FacadeAdapter;
import br.com.zenmeren.cte2_00.facade.CTE2_00Facade;
import br.com.zenmeren.cte2_00.facade.CTE2_00FacadeAdapter;
import br.com.zenmeren.cte3_00.facade.CTE3_00Facade;
import br.com.zenmeren.cte3_00.facade.CTE3_00FacadeAdapter;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * As fachadas do CT-e 1.02, 1.04, 2.00 e 3.00 (pelos seus adapters) contra o stand-in da SEFAZ (porta sefaz.port).
 */
public class CTEFacadesAnterioresTest {

	/**
	 * JUnit creates this folder before the class and deletes it afterwards, and a class rule has
	 * to be public static; its root is handed to CadastroTeste.assinador.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	/**
	 * The same emitter CNPJ is used in the signer subject, in every access key, in the batch and
	 * inutilization XML, and as the cancellation author.
	 */
	private static final String CNPJ = "55666777000188";
	private static final TIPO_AMBIENTE HOM = TIPO_AMBIENTE.HOMOLOGACAO;

	private static AssinaturaME assinador;

	@BeforeClass
	public static void iniciar() throws Exception {
		SefazStandin.start();
		// A single CTE-model signer whose CN ends with the test CNPJ; every version reuses it for
		// inutilizar, cancelar and registrarEvento.
		assinador = CadastroTeste.assinador(PASTA.getRoot(), MODELO_ME.CTE, "CN=TRANSPORTADORA:" + CNPJ);
	}

	/** Lote enviado e resultado buscado pelo recibo, em cada fachada. */
	@Test
	public void loteEResultado() throws Exception {
		String[] versoes = {"1.02", "1.04", "2.00", "3.00"};
		for (int i = 0; i < versoes.length; i++) {
			MEFacade<?> facade = facade(versoes[i]);
			// nCT runs from 100 to 103, one per version, so each batch carries a different key.
			String chave = chave(100 + i);
			RetEnvi envio = facade.enviarLote(lote(versoes[i], chave));
			// 103 is the standard code for a batch received; the receipt number nRec is then read
			// from this reply's XML.
			assertEquals(versoes[i], 103, envio.getCStat().getCodigo());
			// The result is looked up by receipt, version and UF; the reply must contain a
			// protocol number and the key, which shows the document was processed.
			String resultado = facade.buscarRespostaLote(Long.parseLong(valor(envio.getXml(), "nRec")), versoes[i], UF.SAO_PAULO).getXml();
			assertTrue(resultado, resultado.contains("<nProt>") && resultado.contains(chave));
		}
	}

	/**
	 * Consulta pela chave, status, inutilizacao e cancelamento (pelo servico antigo na 1.02 e na 1.04, por evento na
	 * 2.00 e na 3.00), que a consulta passa a mostrar; distribuicao pelo ambiente nacional da 2.00.
	 */
	@Test
	public void consultaInutilizacaoCancelamentoEDistribuicao() throws Exception {
		String[] versoes = {"1.02", "1.04", "2.00", "3.00"};
		for (int i = 0; i < versoes.length; i++) {
			MEFacade<?> facade = facade(versoes[i]);
			String chave = chave(200 + i);
			facade.enviarLote(lote(versoes[i], chave));
			// 100 is the standard code for an authorized document and 107 for a service in
			// operation.
			assertEquals(versoes[i], 100, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
			assertEquals(versoes[i], 107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());
			// The ranges are 900-905, 910-915, 920-925 and 930-935, one block per version; 102 is
			// the code for a homologated inutilization.
			assertEquals(versoes[i], 102, facade.inutilizar(CadastroTeste.inutilizacao(CNPJ, MODELO_ME.CTE, 900 + 10 * i, 905 + 10 * i), assinador)
					.getCStat().getCodigo());
			// Both cancellation paths below need the protocol number of the authorized document,
			// which is read here from the consultation reply.
			long nProt = Long.parseLong(valor(facade.consultar(new ChaveAcesso(chave)).getXml(), "nProt"));
			// With i 0 and 1 (1.02 and 1.04) the facade's cancel service is used and 101 is
			// expected; 2.00 and 3.00 instead register a cancellation event, which answers 135.
			if (i < 2) {
				assertEquals(versoes[i], 101, facade.cancelar(new ChaveAcesso(chave), nProt, "Erro na emissao do documento", assinador)
						.getCStat().getCodigo());
			} else {
				EEventoCTe canc = new EEventoCTe();
				canc.setTipoEvento(TIPO_EVENTO_DFE.CANCELAMENTO);
				canc.setChaveAcesso(new ChaveAcesso(chave));
				canc.setNumSeqEvento(1);
				canc.setCodOrgao(UF.SAO_PAULO);
				canc.setCnpjAutor(new UCpfCnpj(CNPJ));
				canc.setDhEvento(new Date());
				canc.setNProtStatusDFe(nProt);
				canc.setJustificativa("Erro na emissao do documento");
				assertEquals(versoes[i], 135, facade.registrarEvento(canc, assinador).getCStat().getCodigo());
			}
			// After either path the consultation must return 101, which proves the cancellation
			// reached the document's status.
			assertEquals(versoes[i], 101, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
		}
		// Distribution is tested only once, outside the loop, on the 2.00 national-environment
		// facade, using a raw distDFeInt request that starts at NSU zero; 138 means documents were
		// found.
		MEFacade<?> nacional = new CTE2_00FacadeAdapter(CTE2_00Facade.getFacadeAmbienteNacional(HOM));
		String pedido = "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\"><tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>" + CNPJ
				+ "</CNPJ><distNSU><ultNSU>000000000000000</ultNSU></distNSU></distDFeInt>";
		assertEquals(138, nacional.distribuicaoDFe(CadastroTeste.distribuicao(IXmlDistDFe.VersaoType.V1_00, pedido)).getCStat().getCodigo());
	}

	/** Inutilizacao por um XML pronto com quebras de linha e recuo entre os elementos, na 1.04, 2.00 e 3.00. */
	@Test
	public void inutilizacaoXmlProntoComRecuo() throws Exception {
		String[] versoes = {"1.04", "2.00", "3.00"};
		for (int i = 0; i < versoes.length; i++) {
			// The blocks are 950-955, 960-965 and 970-975, kept apart from the 900-935 blocks used
			// in the other test.
			int n = 950 + 10 * i;
			// The Id is ID, then 35, then the CNPJ, then 57001 (model 57 and series 001), then the
			// first and last numbers each padded to nine digits; for n 950 it ends in
			// 000000950000000955.
			String xml = "<inutCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"" + versoes[i] + "\">\n\t<infInut Id=\"ID35" + CNPJ + "57001"
					+ String.format("%09d%09d", n, n + 5) + "\">\n\t\t<tpAmb>2</tpAmb>\n\t\t<xServ>INUTILIZAR</xServ>\n\t\t<cUF>35</cUF>\n\t\t<ano>23</ano>\n\t\t<CNPJ>"
					+ CNPJ + "</CNPJ>\n\t\t<mod>57</mod>\n\t\t<serie>1</serie>\n\t\t<nCTIni>" + n + "</nCTIni>\n\t\t<nCTFin>" + (n + 5)
					+ "</nCTFin>\n\t\t<xJust>Numeracao pulada no sistema</xJust>\n\t</infInut>\n</inutCTe>";
			assertEquals(versoes[i], 102, facade(versoes[i]).inutilizarXmlPronto(xml).getCStat().getCodigo());
		}
	}

	/**
	 * Gives a homologation facade for SAO_PAULO wrapped in the matching adapter; any string that
	 * is not 1.02, 1.04 or 2.00 falls through to 3.00.
	 */
	private static MEFacade<?> facade(String versao) {
		switch (versao) {
		case "1.02":
			return new CTE1_02FacadeAdapter(CTE1_02Facade.getFacade(UF.SAO_PAULO, HOM));
		case "1.04":
			return new CTE1_04FacadeAdapter(CTE1_04Facade.getFacade(UF.SAO_PAULO, HOM));
		case "2.00":
			return new CTE2_00FacadeAdapter(CTE2_00Facade.getFacade(UF.SAO_PAULO, HOM));
		default:
			return new CTE3_00FacadeAdapter(CTE3_00Facade.getFacade(UF.SAO_PAULO, HOM));
		}
	}

	private static String chave(int nCT) {
		// Builds a 44-digit key: 6 fixed digits starting with UF 35, the 14-digit CNPJ, 57001, nCT
		// padded to nine digits, then 10 fixed digits. For nCT 100, characters 25 to 33 are
		// 000000100.
		return "352311" + CNPJ + "57001" + String.format("%09d", nCT) + "1876543210";
	}

	private static String lote(String versao, String chave) {
		// nCT is taken back from characters 25 to 33 of the key, so the body always matches the
		// Id; parseInt drops the zeros, turning 000000100 into 100.
		return "<enviCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"" + versao + "\"><idLote>1</idLote><CTe><infCte Id=\"CTe" + chave
				+ "\" versao=\"" + versao + "\"><ide><cUF>35</cUF><tpAmb>2</tpAmb><mod>57</mod><serie>1</serie><nCT>" + Integer.parseInt(chave.substring(25, 34))
				+ "</nCT></ide><emit><CNPJ>" + CNPJ + "</CNPJ><xNome>TRANSPORTADORA</xNome></emit></infCte></CTe></enviCTe>";
	}

	private static String valor(String xml, String elemento) {
		// Captures the text of the first element with that name that has no child markup; if the
		// tag is missing, assertTrue fails with the whole XML as its message.
		Matcher m = Pattern.compile("<" + elemento + ">([^<]*)<").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}
}
