/*
 * Runs the NF-e 1.10 facade against SefazStandin with entities owned by the caller. The IELote,
 * IEComplNFE and IEInutilizacao interfaces are implemented by entidade as dynamic proxies over
 * maps, so whatever the facade writes through setters can be read from those maps. iniciar makes a
 * self-signed PKCS12 whose subject carries CNPJ and builds the shared signer and facade. Keys come
 * from chave and batch XML from lote, and each test uses its own key numbers.
 */
package br.com.zenmeren.nfe1_10.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe.util.AssinaturaNFE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oobj.nfe.entidade.IEComplNFE;
import oobj.nfe.entidade.IEInutilizacao;
import oobj.nfe.entidade.IELote;
import oobj.nfe.negocio.envionfe.AssinaturaInvalidaException;
import oobj.nfe.negocio.envionfe.FaixaNaoInutilizadaException;
import oobj.nfe.negocio.envionfe.NotaDivergenteConsultaException;
import oobj.nfe.negocio.envionfe.NotaNaoAutorizadaException;

import org.apache.xmlbeans.XmlOptions;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * As operacoes da fachada da NF-e 1.10 contra o stand-in da SEFAZ (porta sefaz.port), com as entidades do chamador.
 */
public class NFE1_10FacadeTest {

	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static final String CNPJ = "12345678000195";

	private static AssinaturaNFE assinatura;
	private static NFE1_10Facade facade;

	@BeforeClass
	public static void iniciar() throws Exception {
		SefazStandin.start();
		String p12 = CadastroTeste.autoassinado(new File(PASTA.getRoot(), "nfe.p12"), "nfe", "CN=EMPRESA TESTE:" + CNPJ).getPath();
		assinatura = new AssinaturaNFE(p12, "PKCS12", "nfe", CadastroTeste.SENHA);
		facade = NFE1_10Facade.getFacade(UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO);
	}

	/**
	 * Lote assinado e enviado pelo IELote, resultado aplicado as notas, digest conferido com a consulta, consulta
	 * pela nota, cancelamento e a consulta que passa a mostra-lo.
	 */
	@Test
	public void loteDoChamadorAutorizadoConferidoECancelado() throws Exception {
		Map<String, Object> dadosLote = new HashMap<>();
		List<IEComplNFE> notas = new ArrayList<>();
		// The batch proxy exists before its map is filled, because each note's map must refer back
		// to it under "IELote".
		IELote lote = entidade(IELote.class, dadosLote);
		for (int n = 1; n <= 2; n++) {
			Map<String, Object> dados = new HashMap<>();
			dados.put("IELote", lote);
			dados.put("InfoAcessoNFE", chave(n));
			notas.add(entidade(IEComplNFE.class, dados));
		}
		// Map keys are getter names without "get": getListaComplNFe reads "ListaComplNFe".
		dadosLote.put("ListaComplNFe", notas);
		dadosLote.put("InfoXmlNFEString", lote(chave(1), chave(2)));

		// Sending leaves the batch awaiting authorization; verificarAutorizacaoLote then applies
		// the result to the batch and to each note.
		facade.enviarLote(lote, assinatura);
		assertEquals(IELote.STATUS_LOTE.STAT_LOTE_AGUARDANDO_AUTORIZACAO_NFE, lote.getStatLote());
		facade.verificarAutorizacaoLote(lote);
		assertEquals(IELote.STATUS_LOTE.STAT_LOTE_PROCESSADO, lote.getStatLote());
		assertEquals(IEComplNFE.STATUS_NOTA.STAT_NOTA_AUTORIZADA, notas.get(1).getStatNota());
		assertNotNull(notas.get(1).getNumrProtocoloAutoriz());

		// The batch XML read back now holds signed notes, since note 0's Signature is read below.
		TEnviNFe envi = TEnviNFe.Factory.parse(lote.getInfoXmlNFEString(), new XmlOptions().setLoadReplaceDocumentElement(null));
		assertEquals("100", facade.validarAutorizacaoNota(envi.getNFeArray(1)).getRetConsSitNFe().getInfProt().getCStat());
		TNFe nfe = envi.getNFeArray(0);
		// Overwriting the digest makes it differ from the one in the authorization, so the check
		// must throw NotaDivergenteConsultaException.
		nfe.getSignature().getSignedInfo().getReference().setDigestValue(new byte[20]);
		try {
			facade.validarAutorizacaoNota(nfe);
			fail("digest diferente do autorizado");
		} catch (NotaDivergenteConsultaException e) {
			// esperado
		}

		IEComplNFE nota = notas.get(0);
		// The query by note sets the note's status from the server's answer.
		facade.consultarNFE(nota);
		assertEquals(IEComplNFE.STATUS_NOTA.STAT_NOTA_AUTORIZADA, nota.getStatNota());
		facade.cancelarNFE(nota, "Erro na emissao da nota fiscal", assinatura);
		assertEquals(IEComplNFE.STATUS_NOTA.STAT_NOTA_CANCELADA, nota.getStatNota());
		assertNotNull(nota.getNumrProtocoloAutoriz());
		// Wrapping the same facade in its adapter gives the MEFacade query, which must now report
		// a homologated cancellation.
		assertTrue(new NFE1_10FacadeAdapter(facade).consultar(new ChaveAcesso(chave(1))).getCStat().isCancelamentoHomologado());
	}

	/** Status, nota unica (autorizada, depois recusada por duplicidade) e inutilizacao de uma faixa (e de novo). */
	@Test
	public void statusNotaUnicaEInutilizacao() throws Exception {
		assertEquals("107", facade.consultarStatusUF(UF.SAO_PAULO).getRetConsStatServ().getCStat());
		// The same signed text is sent twice, so the second send repeats a key that is already
		// authorized.
		String lote = NFE1_10Facade.assinar(lote(chave(3)), assinatura);
		assertEquals("100", facade.autorizarNFEUnica(lote).getInfProt().getCStat());
		try {
			facade.autorizarNFEUnica(lote);
			fail("duplicidade");
		} catch (NotaNaoAutorizadaException e) {
			// The message uses the code/note form, so a duplicate refused with 204 shows "204/".
			assertTrue(e.getMessage(), e.getMessage().contains("204/"));
		}

		Map<String, Object> dados = new HashMap<>();
		dados.put("Ambiente", TIPO_AMBIENTE.HOMOLOGACAO);
		dados.put("Uf", UF.SAO_PAULO);
		// Here the year is the two-character string "23".
		dados.put("Ano", "23");
		dados.put("Cnpj", new UCpfCnpj(CNPJ));
		dados.put("Modelo", "55");
		dados.put("Serie", 1);
		dados.put("NumrInicial", 10L);
		dados.put("NumrFinal", 20L);
		dados.put("Justificativa", "Numeracao pulada por falha do sistema");
		// The facade writes its results through setters, which end up in dados under "NProt" and
		// "XmlInutilizacaoString".
		IEInutilizacao inut = entidade(IEInutilizacao.class, dados);
		assertEquals("102", facade.inutilizarNFE(inut, assinatura).getRetInutNFe().getInfInut().getCStat());
		assertNotNull(dados.get("NProt"));
		assertTrue(String.valueOf(dados.get("XmlInutilizacaoString")).contains("<nNFFin>20</nNFFin>"));
		try {
			// Inutilizing the same range 10–20 a second time must throw
			// FaixaNaoInutilizadaException.
			facade.inutilizarNFE(inut, assinatura);
			fail("faixa ja inutilizada");
		} catch (FaixaNaoInutilizadaException e) {
			// esperado
		}
	}

	/** A assinatura feita em outro lugar e colada no XML original e conferida nele; a de outro conteudo e recusada. */
	@Test
	public void assinaturaRemota() throws Exception {
		String original = lote(chave(4));
		String assinado = NFE1_10Facade.assinar(original, assinatura);
		// Given the unsigned original and a signed copy, the method returns the original with the
		// signature pasted in.
		String colado = NFE1_10Facade.verificarAssinaturaRemota(original, assinado);
		assertTrue(colado.contains("SignatureValue"));
		try {
			// The signature covers nNF 5 while the original says 4, so pasting it must fail.
			NFE1_10Facade.verificarAssinaturaRemota(original, NFE1_10Facade.assinar(original.replace("<nNF>4</nNF>", "<nNF>5</nNF>"), assinatura));
			fail("assinatura de outro conteudo");
		} catch (AssinaturaInvalidaException e) {
			// esperado
		}
	}

	private static String chave(int numero) {
		// chave(3) gives "352305" + CNPJ + "55001" + "000000003" + "100000000" + "3", which is 44
		// characters; only single-digit numbers keep that length.
		return "352305" + CNPJ + "55001" + String.format("%09d", numero) + "100000000" + numero;
	}

	private static String lote(String... chaves) {
		StringBuilder xml = new StringBuilder("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\"><idLote>1</idLote>");
		for (String chave : chaves) {
			xml.append("<NFe><infNFe Id=\"NFe").append(chave).append("\" versao=\"1.10\"><ide><cUF>35</cUF><tpAmb>2</tpAmb><mod>55</mod>")
					.append("<serie>1</serie><nNF>").append(Integer.parseInt(chave.substring(25, 34))).append("</nNF></ide><emit><CNPJ>")
					.append(CNPJ).append("</CNPJ><xNome>Empresa Teste</xNome></emit></infNFe></NFe>");
		}
		return xml.append("</enviNFe>").toString();
	}

	/** As entidades sao do chamador: aqui, um mapa atras de cada getX/setX da interface. */
	@SuppressWarnings("unchecked")
	private static <T> T entidade(Class<T> tipo, Map<String, Object> dados) {
		// Each setter stores its first argument under the method name minus "set", and each getter
		// returns the value stored under its name or null. Every other method returns null.
		return (T) Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] {tipo}, (proxy, metodo, args) -> {
			String nome = metodo.getName();
			if (nome.startsWith("set")) {
				dados.put(nome.substring(3), args[0]);
				return null;
			}
			return nome.startsWith("get") ? dados.get(nome.substring(3)) : null;
		});
	}
}
