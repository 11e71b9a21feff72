/*
 * Runs MEFacadeFactory with its fake switch on and checks, for several VERSAO_ME values, that
 * getFacade returns one exact Fake* class. It also checks that each reply carries the expected
 * cStat and fields copied from the request. ligar and desligar wrap every test, so the static
 * switch is off again for the other test classes. The helpers fake, lote and eventoCTe build the
 * facade and the minimal request XML.
 */
package br.com.zenmeren.dfe.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.cte1_04.facade.FakeCTE1_04Facade;
import br.com.zenmeren.cte3_00.facade.FakeCte300Facade;
import br.com.zenmeren.cte4_00.facade.FakeCte400Facade;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe3_00.facade.FakeMDFE3_00Facade;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.nfe2_00.facade.FakeNFE2_00Facade;
import br.com.zenmeren.nfe3_10.facade.FakeNFE3_10Facade;
import br.com.zenmeren.nfe4_00.facade.FakeNFE400Facade;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Modo offline: com setFakeFacade(true) o MEFacadeFactory devolve as fachadas Fake*, que montam a resposta a partir do
 * pedido sem chamar servico algum (nenhum stand-in esta de pe aqui).
 */
public class MEFacadeFactoryFakeTest {

	/**
	 * Both keys go into requests and are asserted back in the replies, which is how the tests see
	 * that the fakes copy request data.
	 */
	private static final String CHAVE_NFE = "35240133444555000166550010000001001123456780";
	private static final String CHAVE_CTE = "35231155666777000188570010000001001876543210";

	@Before
	public void ligar() {
		// The switch is static on the factory and must be set before getFacade, because fake()
		// asserts the concrete class returned.
		MEFacadeFactory.setFakeFacade(true);
	}

	@After
	public void desligar() {
		// This runs after each test, even a failed one, so classes that talk to SefazStandin get
		// real facades.
		MEFacadeFactory.setFakeFacade(false);
	}

	/** NF-e 1.10/2.00 e 3.00/3.10 (NF-e e NFC-e): lote recebido com o recibo da UF do lote, resultado e consulta. */
	@Test
	public void nfe2_00e3_10() throws Exception {
		// NFE_1_10 resolves to FakeNFE2_00Facade; fake() fails here if the version-to-fake mapping
		// changes.
		MEFacade<?> f200 = fake(VERSAO_ME.NFE_1_10, FakeNFE2_00Facade.class);
		RetEnvi envio = f200.enviarLote(lote("2.00"));
		assertEquals(103, envio.getCStat().getCodigo());
		assertTrue(envio.getXml(), envio.getXml().contains("nRec>350000000000001<"));
		// Passes the receipt number the fake handed out above, together with the lote version.
		RetConsReci ret = f200.buscarRespostaLote(350000000000001L, "2.00");
		assertTrue(ret.getCStat().isLoteProcessado());
		assertTrue(ret.getXml(), ret.getXml().contains("cStat>100<"));
		// Status queries are not served offline; the fake throws NotImplementedException instead
		// of answering.
		try {
			f200.consultarStatusServico(UF.SAO_PAULO);
			fail("status nao e atendido offline");
		} catch (NotImplementedException e) {
			// esperado
		}

		// NFCE_3_00 also resolves to FakeNFE3_10Facade, so NF-e and NFC-e 3.x share one fake
		// class.
		MEFacade<?> f310 = fake(VERSAO_ME.NFCE_3_00, FakeNFE3_10Facade.class);
		assertEquals(103, f310.enviarLote(lote("3.10")).getCStat().getCodigo());
		assertTrue(f310.consultar(new ChaveAcesso(CHAVE_NFE)).getCStat().isAutorizacaoHomologada());
		assertTrue(f310.buscarRespostaLote(350000000000001L, "3.10").getCStat().isLoteProcessado());
		// The cast is needed because this method is called on the fake class rather than through
		// MEFacade; the reply XML must carry cStat 101.
		assertTrue(((FakeNFE3_10Facade) f310).consultarComCancelamentoHomologado(new ChaveAcesso(CHAVE_NFE)).getXml().contains("cStat>101<"));
		// The 2.00 fake also answers a consultation by key with an authorized status.
		assertTrue(f200.consultar(new ChaveAcesso(CHAVE_NFE)).getCStat().isAutorizacaoHomologada());
	}

	/** NF-e 4.00: inutilizacao e evento homologados com os dados do pedido. */
	@Test
	public void nfe4_00() throws Exception {
		// NFCE_4_00 resolves to FakeNFE400Facade, which takes both the inutilization and the event
		// as ready-made XML.
		MEFacade<?> facade = fake(VERSAO_ME.NFCE_4_00, FakeNFE400Facade.class);
		String inut = facade.inutilizarXmlPronto("<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infInut Id=\"ID35"
				+ "2433444555000166550010000000100000000020\"><tpAmb>2</tpAmb><xServ>INUTILIZAR</xServ><cUF>35</cUF><ano>24</ano>"
				+ "<CNPJ>33444555000166</CNPJ><mod>55</mod><serie>1</serie><nNFIni>10</nNFIni><nNFFin>20</nNFFin><xJust>Numeracao pulada"
				+ "</xJust></infInut></inutNFe>").getXml();
		// The (?s) flag lets .* cross line breaks. The pattern needs retInutNFe, cStat 102 and
		// nNFFin 20 in that order, and the 20 is copied from the request.
		assertTrue(inut, inut.matches("(?s).*retInutNFe.*cStat>102<.*nNFFin>20<.*"));
		ProcEventoDFe evento = facade.registrarEventoXmlPronto("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ "<idLote>1</idLote><evento versao=\"1.00\"><infEvento Id=\"ID110110" + CHAVE_NFE + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb>"
				+ "<CNPJ>33444555000166</CNPJ><chNFe>" + CHAVE_NFE + "</chNFe><dhEvento>2024-01-10T10:00:00-03:00</dhEvento>"
				+ "<tpEvento>110110</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\">"
				+ "<descEvento>Carta de Correcao</descEvento><xCorrecao>Endereco corrigido</xCorrecao></detEvento></infEvento></evento></envEvento>");
		assertEquals(135, evento.getCStat().getCodigo());
		// The key can appear in the reply only because the fake copies chNFe from the request.
		assertTrue(evento.getXml(), evento.getXml().contains("chNFe>" + CHAVE_NFE + "<"));
	}

	/** CT-e 1.02 a 2.00 (consulta autorizada) e 3.00/4.00 (evento registrado); MDF-e (consulta e evento). */
	@Test
	public void cteEMdfe() throws Exception {
		// CTE_2_00 resolves to FakeCTE1_04Facade, so one fake covers the older CT-e range.
		MEFacade<?> f104 = fake(VERSAO_ME.CTE_2_00, FakeCTE1_04Facade.class);
		assertTrue(f104.consultar(new ChaveAcesso(CHAVE_CTE)).getCStat().isAutorizacaoHomologada());
		// The 3.00 and 4.00 fakes receive the same event XML, differing only in the versao
		// attribute.
		assertEquals(135, fake(VERSAO_ME.CTE_3_00, FakeCte300Facade.class).registrarEventoXmlPronto(eventoCTe("3.00")).getCStat().getCodigo());
		ProcEventoDFe evento = fake(VERSAO_ME.CTE_4_00, FakeCte400Facade.class).registrarEventoXmlPronto(eventoCTe("4.00"));
		assertTrue(evento.getXml(), evento.getXml().contains("chCTe>" + CHAVE_CTE + "<"));

		// MDFE_1_00 resolves to FakeMDFE3_00Facade. It authorizes a consultation made with the
		// CT-e key and registers even an empty eventoMDFe element with 135.
		MEFacade<?> mdfe = fake(VERSAO_ME.MDFE_1_00, FakeMDFE3_00Facade.class);
		assertTrue(mdfe.consultar(new ChaveAcesso(CHAVE_CTE)).getCStat().isAutorizacaoHomologada());
		assertEquals(135, mdfe.registrarEventoXmlPronto("<eventoMDFe/>").getCStat().getCodigo());
	}

	/** Versao sem fachada offline. */
	@Test(expected = IllegalArgumentException.class)
	public void versaoSemFake() {
		// CTE_OS_3_00 has no fake, so in fake mode getFacade throws IllegalArgumentException
		// instead of returning a real facade.
		MEFacadeFactory.getFacade(VERSAO_ME.CTE_OS_3_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
	}

	/**
	 * Builds a São Paulo homologation facade for the given version. The test fails unless the
	 * factory returned exactly that class; a subclass does not pass.
	 */
	private static MEFacade<?> fake(VERSAO_ME versao, Class<?> classe) {
		MEFacade<?> facade = MEFacadeFactory.getFacade(versao, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
		assertEquals(classe, facade.getClass());
		return facade;
	}

	private static String lote(String versao) {
		// Minimal enviNFe holding one unsigned NFe. The version goes into the versao attribute of
		// both the lote and infNFe.
		return "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versao + "\"><idLote>1</idLote><NFe><infNFe Id=\"NFe" + CHAVE_NFE
				+ "\" versao=\"" + versao + "\"><ide><cUF>35</cUF><tpAmb>2</tpAmb></ide></infNFe></NFe></enviNFe>";
	}

	private static String eventoCTe(String versao) {
		// The event Id is ID, then the event type, then the key, then sequence 01, matching the
		// tpEvento and nSeqEvento written inside.
		return "<eventoCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"" + versao + "\"><infEvento Id=\"ID110111" + CHAVE_CTE + "01\">"
				+ "<cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>55666777000188</CNPJ><chCTe>" + CHAVE_CTE + "</chCTe><dhEvento>2023-11-10T10:00:00-03:00"
				+ "</dhEvento><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento></infEvento></eventoCTe>";
	}
}
