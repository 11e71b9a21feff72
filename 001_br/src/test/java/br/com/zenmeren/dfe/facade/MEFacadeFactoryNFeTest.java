package br.com.zenmeren.dfe.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFeEPEC;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe4_00.client.NFE4_00HystrixClient;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.util.NFAUtil;

import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * NF-e e NFC-e 4.00 da porta de entrada da biblioteca (MEFacadeFactory) ate a resposta do stand-in da SEFAZ, na
 * porta sefaz.port (padrao 18080).
 */
public class MEFacadeFactoryNFeTest {

	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static final String EMITENTE = "11222333000181";
	private static final String DESTINATARIO = "44555666000172";

	private static SefazStandin sefaz;
	private static AssinaturaME assinador;

	@BeforeClass
	public static void iniciar() throws Exception {
		sefaz = SefazStandin.start();
		assinador = CadastroTeste.assinador(PASTA.getRoot(), MODELO_ME.NFE, "CN=EMITENTE:" + EMITENTE);
	}

	@AfterClass
	public static void parar() {
		sefaz.stop();
	}

	/**
	 * Um lote de duas NF-e: o recibo, o resultado com um protocolo por nota, a consulta pela chave (autorizada e
	 * desconhecida) e o status do servico.
	 */
	@Test
	public void loteDeDuasNotasResultadoConsultaEStatus() throws Exception {
		MEFacade<?> facade = facade(VERSAO_ME.NFE_4_00);
		String chave1 = chave("55", 1), chave2 = chave("55", 2);
		// indSinc 0 is async: 103 at once, then 104 with one protocol per note.
		RetEnvi envio = facade.enviarLote(lote("0", nfe(chave1), nfe(chave2)));
		assertEquals(103, envio.getCStat().getCodigo());

		RetConsReci resultado = facade.buscarRespostaLote(Long.parseLong(valor(envio.getXml(), "nRec")));
		assertEquals(104, resultado.getCStat().getCodigo());
		assertTrue(resultado.getXml(), resultado.getXml().matches(".*<chNFe>" + chave1 + "</chNFe>.*<cStat>100</cStat>.*<chNFe>" + chave2
				+ "</chNFe>.*<cStat>100</cStat>.*"));

		assertEquals(100, facade.consultar(new ChaveAcesso(chave1)).getCStat().getCodigo());
		// Number 3 is never sent, so its key is unknown (217).
		assertEquals(217, facade.consultar(new ChaveAcesso(chave("55", 3))).getCStat().getCodigo());
		assertEquals(107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());
	}

	/**
	 * Uma nota ja autorizada de novo num lote sincrono: a SEFAZ responde a duplicidade no lote, sem protocolo, e o
	 * adapter a devolve como lote processado com o protocolo da duplicidade.
	 */
	@Test
	public void duplicidadeNoLoteSincronoViraProtocolo() throws Exception {
		MEFacade<?> facade = facade(VERSAO_ME.NFE_4_00);
		String chave = chave("55", 10);
		// indSinc 1 is sync: 104 and the protocol come back in the send response.
		assertEquals(104, facade.enviarLote(lote("1", nfe(chave))).getCStat().getCodigo());
		RetEnvi duplicada = facade.enviarLote(lote("1", nfe(chave)));
		assertEquals(104, duplicada.getCStat().getCodigo());
		// The repeated note comes back as a protNFe with 204 instead of a lot-level rejection.
		assertTrue(duplicada.getXml(), duplicada.getXml().matches(".*<protNFe.*<chNFe>" + chave + "</chNFe>.*<cStat>204</cStat>.*"));
	}

	/**
	 * Inutilizacao de uma faixa, assinada com o certificado do emitente; a mesma faixa de novo e recusada.
	 */
	@Test
	public void inutilizacaoDeFaixa() throws Exception {
		MEFacade<?> facade = facade(VERSAO_ME.NFE_4_00);
		assertEquals(102, facade.inutilizar(CadastroTeste.inutilizacao(EMITENTE, MODELO_ME.NFE, 100, 110), assinador).getCStat().getCodigo());
		// The same range 100-110 a second time is refused with 563.
		assertEquals(563, facade.inutilizar(CadastroTeste.inutilizacao(EMITENTE, MODELO_ME.NFE, 100, 110), assinador).getCStat().getCodigo());
	}

	/**
	 * Eventos: cancelamento (a consulta passa a dar a nota cancelada), carta de correcao e, pelo ambiente nacional,
	 * EPEC de uma nota que a SEFAZ ainda nao conhece.
	 */
	@Test
	public void eventosCancelamentoCartaDeCorrecaoEEpec() throws Exception {
		MEFacade<?> facade = facade(VERSAO_ME.NFE_4_00);
		String chave = chave("55", 20), outra = chave("55", 21);
		// Sync send, so the protocol needed for the cancellation is already in the response.
		String nProt = valor(facade.enviarLote(lote("1", nfe(chave))).getXml(), "nProt");
		// The second note only has to exist so the correction letter has an authorized note.
		facade.enviarLote(lote("1", nfe(outra)));

		EEventoNFe cancelamento = CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.CANCELAMENTO, chave, EMITENTE, "Pedido cancelado pelo cliente");
		cancelamento.setNProtStatusDFe(Long.valueOf(nProt));
		assertEquals(135, facade.registrarEvento(cancelamento, assinador).getCStat().getCodigo());
		assertEquals(101, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
		EEventoNFe cce = CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.CARTA_CORRECAO, outra, EMITENTE, "Endereco do destinatario corrigido");
		assertEquals(135, facade.registrarEvento(cce, assinador).getCStat().getCodigo());

		// Number 22 is never sent, as EPEC requires. No justification is passed for this event.
		EEventoNFe epec = CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.EPEC_NFE, chave("55", 22), EMITENTE, null);
		EEventoNFeEPEC nota = new EEventoNFeEPEC();
		nota.setOrgaoAutor(UF.SAO_PAULO);
		nota.setDhEmi(new Date());
		nota.setTimezoneDhEmi("-03:00");
		nota.setTpNF(1);
		nota.setIeEmit("123456789");
		nota.setUfDest(UF.SAO_PAULO);
		nota.setCpfCnpjDest(new UCpfCnpj(DESTINATARIO));
		nota.setValorNF("100.00");
		nota.setValorICMS("18.00");
		nota.setValorICMSST("0.00");
		epec.setEvEPEC(nota);
		// EPEC goes through the national environment, not the SP facade, and is registered with
		// 136.
		ProcEventoDFe registrado = MEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO).registrarEvento(epec,
				assinador);
		assertEquals(registrado.getXml(), 136, registrado.getCStat().getCodigo());
	}

	/**
	 * Distribuicao de DF-e pelo ambiente nacional: a nota autorizada chega ao CNPJ do destinatario, tambem pelo
	 * caminho antigo (DistDFe).
	 */
	@Test
	public void distribuicaoDFeParaOCnpjDoDestinatario() throws Exception {
		// The note carries DESTINATARIO as recipient, which is what lets the distribution below
		// find it.
		facade(VERSAO_ME.NFE_4_00).enviarLote(lote("1", nfe(chave("55", 30))));
		final String pedido = "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\"><tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>"
				+ DESTINATARIO + "</CNPJ><distNSU><ultNSU>000000000000000</ultNSU></distNSU></distDFeInt>";
		NFEFacade nacional = (NFEFacade) MEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.DIST_NFE_1_01, TIPO_AMBIENTE.HOMOLOGACAO);
		IXmlRetDistDFe ret = nacional.distribuicaoDFe(CadastroTeste.distribuicao(IXmlDistDFe.VersaoType.V1_01, pedido));
		assertEquals(138, ret.getCStat().getCodigo());
		assertTrue(ret.getXml(), ret.getXml().contains("schema=\"procNFe_v4.00.xsd\""));

		// The older DistDFe path must return 138 for the same request.
		RetDistDFe antigo = nacional.distribuicaoDFe(CadastroTeste.distribuicaoAntiga(DESTINATARIO, pedido));
		assertEquals(antigo.getXml(), 138, antigo.getCStat().getCodigo());
	}

	/**
	 * Consulta ao cadastro de contribuintes: pela SVRS (GO), pelo servico proprio do Mato Grosso e pelo stub 2.00
	 * que o ambiente de SP pede (versaoStub="2").
	 */
	@Test
	public void consultaCadastroPelasTresRotas() throws Exception {
		// The note sent first carries the recipient with xNome DESTINATARIO, which every route
		// below must return.
		facade(VERSAO_ME.NFE_4_00).enviarLote(lote("1", nfe(chave("55", 40))));
		for (UF uf : new UF[] {UF.GOIAS, UF.MATO_GROSSO, UF.SAO_PAULO}) {
			IXmlRetConsCadContribuinte ret = MEFacadeFactory.getFacade(VERSAO_ME.NFE_4_00, uf, TIPO_AMBIENTE.HOMOLOGACAO, 1)
					.consultaCadastro(uf, ARGS_CONS_CAD.CNPJ, DESTINATARIO);
			assertEquals(uf.getSigla(), 111, ret.getCStat().getCodigo());
			assertTrue(ret.getXml(), ret.getXml().contains("<xNome>DESTINATARIO</xNome>"));
		}
	}

	/**
	 * Emissao em contingencia SVC-AN: a facade da SVC autoriza a nota emitida com tpEmis 6.
	 */
	@Test
	public void facadeDaSvcParaEmissaoEmContingencia() throws Exception {
		MEFacade<?> svc = MEFacadeFactory.getFacade(VERSAO_ME.NFE_4_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1,
				TIPO_EMISSAO.CONTINGENCIA_SVC_AN);
		assertEquals("SVCAN", svc.getAmbienteConfig().getSigla());
		// Position 34 of the key is the emission type. It is replaced by 6, and the check digit
		// recomputed over the new 43 chars.
		String chave = chave("55", 60).substring(0, 34) + "612345678";
		RetEnvi envio = svc.enviarLote(lote("1", nfe(chave + NFAUtil.calculaDigitoVerificador(chave + "0"))));
		// The first cStat is the lot status. The second is the note's own, from its protocol.
		assertEquals(envio.getXml(), "100", valor(envio.getXml(), "cStat", 2));
	}

	/**
	 * NFC-e 4.00 (lote sincrono e consulta) e, pelo ambiente nacional das NFC-e 3.x, o cancelamento dela.
	 */
	@Test
	public void nfceLoteConsultaECancelamentoPeloAmbienteNacional() throws Exception {
		MEFacade<?> facade = facade(VERSAO_ME.NFCE_4_00);
		String chave = chave("65", 50);
		RetEnvi envio = facade.enviarLote(lote("1", nfe(chave)));
		assertEquals(104, envio.getCStat().getCodigo());
		assertEquals(100, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());

		EEventoNFe cancelamento = CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.CANCELAMENTO, chave, EMITENTE, "Venda desfeita no caixa");
		cancelamento.setNProtStatusDFe(Long.valueOf(valor(envio.getXml(), "nProt")));
		// The NFC-e 4.00 is cancelled through the national facade of version 3.10.
		MEFacade<?> nacional = MEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.NFCE_3_10, TIPO_AMBIENTE.HOMOLOGACAO);
		assertEquals(135, nacional.registrarEvento(cancelamento, assinador).getCStat().getCodigo());
		assertEquals(101, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
	}

	/**
	 * Com o Hystrix ligado, o envio do lote corre num comando do Hystrix (um circuito por UF e servico).
	 */
	@Test
	public void envioPeloHystrix() throws Exception {
		// Static switch, reset in finally so other tests keep the direct client.
		NFE4_00HystrixClient.UTILIZA_HYSTRIX = true;
		try {
			assertEquals(104, facade(VERSAO_ME.NFE_4_00).enviarLote(lote("1", nfe(chave("55", 70)))).getCStat().getCodigo());
			// The command key is built from model, UF and service. The metrics exist only if the
			// send ran through Hystrix.
			assertNotNull(HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory.asKey("NFe - SP - AUTORIZACAO")));
		} finally {
			NFE4_00HystrixClient.UTILIZA_HYSTRIX = false;
		}
	}

	private static MEFacade<?> facade(VERSAO_ME versao) {
		return MEFacadeFactory.getFacade(versao, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
	}

	private static String chave(String mod, int nNF) {
		// 6 fixed chars, 14-digit CNPJ, 2-digit model, series "001", 9-digit number, then 9 chars
		// whose first is the emission type: 43 in all. The check digit makes 44, and is computed
		// over the 43 chars with a trailing 0 appended.
		String chave = "352401" + EMITENTE + mod + "001" + String.format("%09d", nNF) + "112345678";
		return chave + NFAUtil.calculaDigitoVerificador(chave + "0");
	}

	private static String nfe(String chave) {
		// The model is read from the key (chars 20-21), so the XML always agrees with it.
		return "<NFe><infNFe Id=\"NFe" + chave + "\" versao=\"4.00\"><ide><cUF>35</cUF><mod>" + chave.substring(20, 22) + "</mod><tpAmb>2</tpAmb>"
				+ "</ide><emit><CNPJ>" + EMITENTE + "</CNPJ><xNome>EMITENTE</xNome></emit><dest><CNPJ>" + DESTINATARIO
				+ "</CNPJ><xNome>DESTINATARIO</xNome><IE>123456789</IE></dest></infNFe></NFe>";
	}

	private static String lote(String indSinc, String... nfes) {
		return "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote><indSinc>" + indSinc + "</indSinc>"
				+ String.join("", nfes) + "</enviNFe>";
	}

	private static String valor(String xml, String elemento) {
		return valor(xml, elemento, 1);
	}

	/** O texto da n-esima ocorrencia do elemento. */
	private static String valor(String xml, String elemento, int n) {
		// Matches only elements written without attributes whose text has no '<'.
		Matcher m = Pattern.compile("<" + elemento + ">([^<]*)<").matcher(xml);
		// n must be at least 1. With 0, no find runs and group(1) throws IllegalStateException.
		for (int i = 0; i < n; i++) {
			assertTrue(xml, m.find());
		}
		return m.group(1);
	}
}
