/*
 * Runs the NF-e and NFC-e facades for layouts 2.00, 3.00 and 3.10 against SefazStandin, each
 * wrapped in its adapter so all of them are used through MEFacade. VERSOES and MODELOS are
 * parallel to the array returned by facades(), so index i pairs a facade with its layout version
 * and model code. Each test builds keys with chave and batches with lote, sends them, and reads
 * fields back from the response XML with valor. Key numbers are offset per test and per facade, so
 * no two sends use the same key.
 */
package br.com.zenmeren.nfe.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe2_00.facade.NFE2_00Facade;
import br.com.zenmeren.nfe2_00.facade.NFE2_00FacadeAdapter;
import br.com.zenmeren.nfe3_00.facade.NFCE3_00Facade;
import br.com.zenmeren.nfe3_00.facade.NFCE3_00FacadeAdapter;
import br.com.zenmeren.nfe3_00.facade.NFE3_00Facade;
import br.com.zenmeren.nfe3_00.facade.NFE3_00FacadeAdapter;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10FacadeAdapter;
import br.com.zenmeren.nfe3_10.facade.NFE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFE3_10FacadeAdapter;
import br.com.zenmeren.util.UF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * As fachadas da NF-e e da NFC-e 2.00, 3.00 e 3.10 (pelos seus adapters) contra o stand-in da SEFAZ (porta sefaz.port).
 */
public class NFEFacadesAnterioresTest {

	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static final String EMITENTE = "33444555000166", DESTINATARIO = "77888999000144";
	private static final TIPO_AMBIENTE HOM = TIPO_AMBIENTE.HOMOLOGACAO;
	private static final String JUSTIFICATIVA = "Erro na emissao do documento fiscal";
	/**
	 * Index i must follow the order in facades(): 2.00 NF-e, 3.00 NF-e, 3.00 NFC-e, 3.10 NF-e,
	 * 3.10 NFC-e.
	 */
	private static final String[] VERSOES = {"2.00", "3.00", "3.00", "3.10", "3.10"}, MODELOS = {"55", "55", "65", "55", "65"};

	/**
	 * The signer is built once in iniciar and shared by every inutilization, event and
	 * cancellation call.
	 */
	private static AssinaturaME assinador;

	@BeforeClass
	public static void iniciar() throws Exception {
		SefazStandin.start();
		// The signer's subject carries the EMITENTE CNPJ, the same one used in the keys and in the
		// inutilization requests.
		assinador = CadastroTeste.assinador(PASTA.getRoot(), MODELO_ME.NFE, "CN=EMITENTE:" + EMITENTE);
	}

	/** Lote enviado e resultado buscado pelo recibo, em cada fachada. */
	@Test
	public void loteEResultado() throws Exception {
		MEFacade<?>[] facades = facades();
		for (int i = 0; i < facades.length; i++) {
			// 100 + i keeps these keys apart from the 200 + i keys used by the other test.
			String chave = chave(MODELOS[i], 100 + i);
			RetEnvi envio = facades[i].enviarLote(lote(VERSOES[i], chave));
			// The version string is the assertion message, so a failure points to the facade that
			// failed.
			assertEquals(VERSOES[i], 103, envio.getCStat().getCodigo());
			// The receipt number in nRec of the send response is what buyscarRespostaLote needs to
			// fetch the batch result.
			String resultado = facades[i].buscarRespostaLote(Long.parseLong(valor(envio.getXml(), "nRec")), UF.SAO_PAULO).getXml();
			// The result must contain a protocol number and the key that was sent.
			assertTrue(resultado, resultado.contains("<nProt>") && resultado.contains(chave));
		}
	}

	/**
	 * Consulta pela chave, status, inutilizacao, carta de correcao e cancelamento (pelo servico antigo na 2.00, por
	 * evento na 3.00 e na 3.10), que a consulta passa a mostrar; cadastro e distribuicao onde a fachada os tem.
	 */
	@Test
	public void consultaInutilizacaoEventosCadastroEDistribuicao() throws Exception {
		MEFacade<?>[] facades = facades();
		for (int i = 0; i < facades.length; i++) {
			MEFacade<?> facade = facades[i];
			// The simple class name labels every assertion in this loop with the facade being
			// tested.
			String chave = chave(MODELOS[i], 200 + i), msg = facade.getClass().getSimpleName();
			facade.enviarLote(lote(VERSOES[i], chave));
			assertEquals(msg, 100, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
			assertEquals(msg, 107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());
			// The model for inutilization is derived from the same MODELOS entry that went into
			// the key.
			MODELO_ME modelo = "55".equals(MODELOS[i]) ? MODELO_ME.NFE : MODELO_ME.NFCE;
			// Each facade gets its own range, for example 900–910 when i is 0 and 920–930 when i
			// is 1, so no range is inutilized twice.
			assertEquals(msg, 102, facade.inutilizar(CadastroTeste.inutilizacao(EMITENTE, modelo, 900 + 20 * i, 910 + 20 * i), assinador)
					.getCStat().getCodigo());
			assertEquals(msg, 135, facade.registrarEvento(CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.CARTA_CORRECAO, chave, EMITENTE, JUSTIFICATIVA),
					assinador).getCStat().getCodigo());
			// The protocol number is read from the query after authorization because both
			// cancellation paths need it.
			long nProt = Long.parseLong(valor(facade.consultar(new ChaveAcesso(chave)).getXml(), "nProt"));
			// Index 0 is the 2.00 facade, which cancels through cancelar; the other facades cancel
			// by registering an event that carries the protocol.
			if (i == 0) {
				assertEquals(101, facade.cancelar(new ChaveAcesso(chave), nProt, "Pedido cancelado pelo cliente", assinador).getCStat().getCodigo());
			} else {
				EEventoNFe cancelamento = CadastroTeste.eventoNFe(TIPO_EVENTO_DFE.CANCELAMENTO, chave, EMITENTE, JUSTIFICATIVA);
				// The cancellation event needs the authorization protocol read above.
				cancelamento.setNProtStatusDFe(nProt);
				assertEquals(msg, 135, facade.registrarEvento(cancelamento, assinador).getCStat().getCodigo());
			}
			// After either kind of cancellation, the query by key must report 101.
			assertEquals(msg, 101, facade.consultar(new ChaveAcesso(chave)).getCStat().getCodigo());
		}
		// Only indexes 0 and 3, the 2.00 and 3.10 NF-e facades, are asked for consultaCadastro.
		assertEquals(111, facades[0].consultaCadastro(UF.SAO_PAULO, ARGS_CONS_CAD.CNPJ, DESTINATARIO).getCStat().getCodigo());
		assertEquals(111, facades[3].consultaCadastro(UF.SAO_PAULO, ARGS_CONS_CAD.CNPJ, DESTINATARIO).getCStat().getCodigo());
		// With ultNSU at zero, the request asks for distribution from the start of the sequence
		// for DESTINATARIO.
		DistDFe distDFe = CadastroTeste.distribuicaoAntiga(DESTINATARIO, "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ "<tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>" + DESTINATARIO + "</CNPJ><distNSU><ultNSU>000000000000000</ultNSU></distNSU></distDFeInt>");
		// The 2.00 national facade returns raw XML, so the code is found in the text; the 3.10
		// adapter below returns an object with a cStat.
		String dist = NFE2_00Facade.getFacadeAmbienteNacional(HOM).distribuicaoDFe(distDFe);
		assertTrue(dist, dist.contains("<cStat>138</cStat>"));
		NFEFacade nacional = new NFE3_10FacadeAdapter(NFE3_10Facade.getFacadeAmbienteNacional(HOM));
		assertEquals(138, nacional.distribuicaoDFe(distDFe).getCStat().getCodigo());
	}

	private static MEFacade<?>[] facades() {
		// The order here must match VERSOES and MODELOS.
		return new MEFacade<?>[] {new NFE2_00FacadeAdapter(NFE2_00Facade.getFacade(UF.SAO_PAULO, HOM)),
				new NFE3_00FacadeAdapter(NFE3_00Facade.getFacade(UF.SAO_PAULO, HOM)), new NFCE3_00FacadeAdapter(NFCE3_00Facade.getFacade(UF.SAO_PAULO, HOM)),
				new NFE3_10FacadeAdapter(NFE3_10Facade.getFacade(UF.SAO_PAULO, HOM)), new NFCE3_10FacadeAdapter(NFCE3_10Facade.getFacade(UF.SAO_PAULO, HOM))};
	}

	private static String chave(String mod, int nNF) {
		// chave("55", 100) gives "352401" + EMITENTE + "55" + "001" + "000000100" + "1123456780",
		// which is 44 characters with the model at indexes 20–21.
		return "352401" + EMITENTE + mod + "001" + String.format("%09d", nNF) + "1123456780";
	}

	private static String lote(String versao, String chave) {
		// The mod element is copied from key characters 20–21, so it always agrees with the model
		// in the key.
		return "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versao + "\"><idLote>1</idLote><NFe><infNFe Id=\"NFe" + chave
				+ "\" versao=\"" + versao + "\"><ide><cUF>35</cUF><mod>" + chave.substring(20, 22) + "</mod><tpAmb>2</tpAmb></ide><emit><CNPJ>"
				+ EMITENTE + "</CNPJ><xNome>EMITENTE</xNome></emit><dest><CNPJ>" + DESTINATARIO
				+ "</CNPJ><xNome>DESTINATARIO</xNome><IE>123456789</IE></dest></infNFe></NFe></enviNFe>";
	}

	private static String valor(String xml, String elemento) {
		// Captures the text of the first element with that name, and the assertion shows the whole
		// XML when it is missing; the name goes into the regex unescaped.
		Matcher m = Pattern.compile("<" + elemento + ">([^<]*)<").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}
}
