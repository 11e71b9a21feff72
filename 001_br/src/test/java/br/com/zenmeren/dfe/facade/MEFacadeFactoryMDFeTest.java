/*
 * Exercises the MDFEFacade instances from MEFacadeFactory against SefazStandin for MDF-e 3.00 and
 * 1.00. iniciar starts the server and builds the signer once per class; registrarEvento needs that
 * signer. Each test sends documents, then feeds the returned nRec and nProt into result lookups
 * and events. It checks that consultaMDFeNaoEnc stops listing the keys once they are closed or
 * cancelled. The helpers chave, mdfe and enviMDFe build keys and request XML, campo reads a
 * numeric tag, and evento fills the fields that the event types share.
 */
package br.com.zenmeren.dfe.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe.facade.MDFEFacade;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeAlteracaoPagamentoServico;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeInclusaoDfe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.pagto_opr.CompomentePagamentoFrete;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.negocio.envionfe.LoteRejeitadoException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sefaz.SefazStandin;

/**
 * MDF-e 3.00 e 1.00 pelas fachadas do MEFacadeFactory, contra o stand-in da SEFAZ (porta sefaz.port).
 */
public class MEFacadeFactoryMDFeTest {

	/**
	 * The folder lasts for the whole class, and its root is handed to CadastroTeste.assinador.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	/**
	 * Built once in iniciar and shared by both tests for every registrarEvento call.
	 */
	private static AssinaturaME assinatura;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Started before any facade is created, because every facade call below goes to this
		// server.
		SefazStandin.start();
		// The certificate subject carries the same CNPJ that mdfe300 uses as emitter.
		assinatura = CadastroTeste.assinador(PASTA.getRoot(), MODELO_ME.MDFE, "CN=TRANSPORTES:11222333000181");
	}

	/**
	 * Lote e resultado, envio sincrono, consulta, status, cada evento que o montador da 3.00 faz, os nao encerrados
	 * (dois abertos; nenhum depois do encerramento de um e do cancelamento do outro) e a distribuicao de DF-e.
	 */
	@Test
	public void mdfe300() throws Exception {
		// Each test uses its own CNPJ, so the server's open-document lists of the two tests never
		// mix. Numbers 1 and 2 give the lote document and the synchronous one different keys.
		String cnpj = "11222333000181", lote = chave(cnpj, 1), sinc = chave(cnpj, 2);
		MDFEFacade facade = (MDFEFacade) MEFacadeFactory.getFacade(VERSAO_ME.MDFE_3_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
		assertEquals(107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());

		try {
			// Without idLote the lote is refused. The facade turns the refusal into
			// LoteRejeitadoException, and its message code 215 is asserted.
			facade.enviarLote(enviMDFe(lote, "3.00").replace("<idLote>1</idLote>", ""));
			fail("lote sem idLote");
		} catch (LoteRejeitadoException e) {
			assertEquals(215, e.getMensagemNFE().getCodigo());
		}
		RetEnvi envio = facade.enviarLote(enviMDFe(lote, "3.00"));
		assertEquals(103, envio.getCStat().getCodigo());
		// The 3.00 lookup takes the UF as well as the receipt, unlike the 1.00 call in mdfe100.
		RetConsReci resultado = facade.buscarRespostaLote(Long.parseLong(campo(envio.getXml(), "nRec")), UF.SAO_PAULO);
		assertTrue(resultado.getCStat().isLoteProcessado());
		// The lote document's nProt is kept for the ENCERRAMENTO event at the end of the loop.
		String nProtLote = campo(resultado.getXml(), "nProt");
		// The second key goes through enviarDfe, the synchronous path, and is authorized without a
		// receipt.
		assertTrue(facade.enviarDfe(mdfe(sinc, "3.00"), new ChaveAcesso(sinc)).getCStat().isAutorizacaoHomologada());
		assertTrue(facade.consultar(new ChaveAcesso(sinc)).getCStat().isAutorizacaoHomologada());
		String abertos = facade.consultaMDFeNaoEnc(new ConsMDFeNaoEnc(UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, new UCpfCnpj(cnpj))).getXml();
		// Both keys must be open for the CNPJ before any event closes them.
		assertTrue(abertos, abertos.contains(lote) && abertos.contains(sinc));

		// The synchronous document's protocol is read from a consultation, since the enviarDfe
		// reply was only checked by status.
		String nProtSinc = campo(facade.consultar(new ChaveAcesso(sinc)).getXml(), "nProt");
		EEventoNFe condutor = evento(TIPO_EVENTO_DFE.INCLUSAO_CONDUTOR, sinc, nProtSinc);
		condutor.setNomeCondutor("Jose da Silva");
		condutor.setCpfCondutorString("12345678909");
		EEventoNFe inclusao = evento(TIPO_EVENTO_DFE.INCLUSAO_DE_DFE, sinc, nProtSinc);
		// Inclusion of DF-e needs its own payload: the loading municipality plus one unloading
		// entry pointing at an NF-e key.
		inclusao.setEvInclusaoDfe(new EEventoMdfeInclusaoDfe());
		inclusao.getEvInclusaoDfe().setCodMunCarregamento(3550308);
		inclusao.getEvInclusaoDfe().setNomeMunCarregamento("Sao Paulo");
		EEventoMdfeInclusaoDfe.InfDoc doc = new EEventoMdfeInclusaoDfe.InfDoc();
		doc.setCodMunDescarregamento(3304557);
		doc.setNomeMunDescarregamento("Rio de Janeiro");
		doc.setChNfe(new ChaveAcesso("35231111222333000181550010000004561876543210"));
		inclusao.getEvInclusaoDfe().getInfDocs().add(doc);
		EEventoNFe pagto = evento(TIPO_EVENTO_DFE.PAGAMENTO_OPERACAO_TRANSPORTE, sinc, nProtSinc);
		// The trip count and trip number are strings in this entity; the payment entry comes from
		// pagamento().
		pagto.setEvPagtoOperacao(new EEventoMdfePagtoOperacao());
		pagto.getEvPagtoOperacao().setQtdViagens("1");
		pagto.getEvPagtoOperacao().setNroViagem("1");
		pagto.getEvPagtoOperacao().getInfPagamento().add(pagamento());
		EEventoNFe alteracao = evento(TIPO_EVENTO_DFE.ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE, sinc, nProtSinc);
		alteracao.setEvMdfeAlteracaoPagamentoServico(new EEventoMdfeAlteracaoPagamentoServico());
		alteracao.getEvMdfeAlteracaoPagamentoServico().getInfPagamento().add(pagamento());
		// Order matters. Every event on sinc runs before its CANCELAMENTO, and the last event
		// closes the lote document, so afterwards one key is cancelled and the other closed. Each
		// event must return 135, with the type name as the assertion message.
		for (EEventoNFe evento : new EEventoNFe[] {condutor, inclusao, pagto, evento(TIPO_EVENTO_DFE.CONFIRMACAO_SERVICO_TRANSPORTE, sinc, nProtSinc),
				alteracao, evento(TIPO_EVENTO_DFE.CANCELAMENTO, sinc, nProtSinc), evento(TIPO_EVENTO_DFE.ENCERRAMENTO, lote, nProtLote)}) {
			assertEquals(evento.getTipoEvento().name(), 135, facade.registrarEvento(evento, assinatura).getCStat().getCodigo());
		}
		// After the loop sinc consults as cancelled and lote gives 132. With neither key open, the
		// open-document query returns 112 instead of listing keys.
		assertTrue(facade.consultar(new ChaveAcesso(sinc)).getCStat().isCancelamentoHomologado());
		assertEquals(132, facade.consultar(new ChaveAcesso(lote)).getCStat().getCodigo());
		assertEquals(112, facade.consultaMDFeNaoEnc(new ConsMDFeNaoEnc(UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, new UCpfCnpj(cnpj)))
				.getCStat().getCodigo());

		// Distribution goes through the national environment facade rather than the SP one, asking
		// from NSU zero for the same CNPJ.
		MEFacade<?> nacional = MEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.MDFE_3_00, TIPO_AMBIENTE.HOMOLOGACAO);
		String pedido = "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"1.00\"><tpAmb>2</tpAmb><CNPJ>" + cnpj
				+ "</CNPJ><distNSU><ultNSU>000000000000000</ultNSU></distNSU></distDFeInt>";
		// CadastroTeste.distribuicao wraps the raw XML in the 1.00 distribution type before the
		// call.
		assertEquals(138, nacional.distribuicaoDFe(CadastroTeste.distribuicao(IXmlDistDFe.VersaoType.V1_00, pedido)).getCStat().getCodigo());
	}

	/** MDF-e 1.00: lote e resultado, consulta, status, eventos (encerramento) e nao encerrados. */
	@Test
	public void mdfe100() throws Exception {
		String cnpj = "44555666000199", chave = chave(cnpj, 1);
		// A different CNPJ keeps this test's open list apart from the one in mdfe300.
		MDFEFacade facade = (MDFEFacade) MEFacadeFactory.getFacade(VERSAO_ME.MDFE_1_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
		assertEquals(107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());
		RetEnvi envio = facade.enviarLote(enviMDFe(chave, "1.00"));
		assertEquals(103, envio.getCStat().getCodigo());
		// The 1.00 lookup takes only the receipt; the nProt it returns feeds the ENCERRAMENTO
		// event below.
		String nProt = campo(facade.buscarRespostaLote(Long.parseLong(campo(envio.getXml(), "nRec"))).getXml(), "nProt");
		assertTrue(facade.consultar(new ChaveAcesso(chave)).getCStat().isAutorizacaoHomologada());
		ConsMDFeNaoEnc cons = new ConsMDFeNaoEnc(UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, new UCpfCnpj(cnpj));
		// 111 here, against 112 after the closing event, shows that the single key left the open
		// list.
		assertEquals(111, facade.consultaMDFeNaoEnc(cons).getCStat().getCodigo());
		assertEquals(135, facade.registrarEvento(evento(TIPO_EVENTO_DFE.ENCERRAMENTO, chave, nProt), assinatura).getCStat().getCodigo());
		assertEquals(112, facade.consultaMDFeNaoEnc(cons).getCStat().getCodigo());
	}

	private static String enviMDFe(String chave, String versao) {
		// The MDFe element sits inside enviMDFe with idLote 1; mdfe300 strips that tag to force a
		// rejection.
		return "<enviMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"" + versao + "\"><idLote>1</idLote>" + mdfe(chave, versao)
				+ "</enviMDFe>";
	}

	private static String mdfe(String chave, String versao) {
		// The emitter CNPJ is cut from the key: chave() puts the CNPJ at characters 6 to 19, so
		// substring(6, 20) gives it back.
		return "<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\"><infMDFe Id=\"MDFe" + chave + "\" versao=\"" + versao + "\"><ide><cUF>35</cUF>"
				+ "<tpAmb>2</tpAmb><mod>58</mod><serie>1</serie></ide><emit><CNPJ>" + chave.substring(6, 20) + "</CNPJ></emit></infMDFe></MDFe>";
	}

	private static String chave(String cnpj, int numero) {
		// For example, chave("44555666000199", 1) gives 352311 + 44555666000199 + 58001 +
		// 000000001 + 187654321 + 1, which is 44 characters. numero appears twice, padded to nine
		// digits and as the last character, so the key stays at 44 characters only while numero is
		// a single digit.
		return "352311" + cnpj + "58001" + String.format("%09d", numero) + "187654321" + numero;
	}

	private static String campo(String xml, String tag) {
		// Only digits are captured and the first match wins; when the tag is missing, the
		// assertion shows the whole XML.
		Matcher m = Pattern.compile("<" + tag + ">(\\d+)</" + tag + ">").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	private static InfPagamento pagamento() {
		// One freight component of 1500.00, equal to the contract value; both payment events use
		// this same builder.
		InfPagamento pag = new InfPagamento();
		pag.setxNome("Transportes Ltda");
		pag.setCnpj("11222333000181");
		CompomentePagamentoFrete comp = new CompomentePagamentoFrete();
		comp.setTpComp("01");
		comp.setvComp("1500.00");
		pag.getComp().add(comp);
		pag.setvContrato("1500.00");
		pag.setIndPag("0");
		pag.setCodBanco("001");
		pag.setCodAgencia("1234");
		return pag;
	}

	/**
	 * Fills the fields of every event type at once. Justification, closing date, municipality and
	 * UF are set even for types that do not use them, so one helper serves all seven events in
	 * mdfe300. The sequence is always 1, and the author CNPJ is cut from the key the same way as
	 * in mdfe.
	 */
	private static EEventoNFe evento(TIPO_EVENTO_DFE tipo, String chave, String nProt) {
		EEventoNFe evento = new EEventoNFe();
		evento.setTipoEvento(tipo);
		evento.setChaveAcesso(new ChaveAcesso(chave));
		evento.setNumSeqEvento(1);
		evento.setCodOrgao(UF.SAO_PAULO);
		evento.setCnpjAutor(new UCpfCnpj(chave.substring(6, 20)));
		evento.setDhEvento(new Date());
		evento.setNProtStatusDFe(Long.valueOf(nProt));
		evento.setJustificativa("Erro na emissao do documento");
		evento.setDtEncerramento(new Date());
		evento.setCodMunEncerramento(3550308);
		evento.setUfEncerramento(UF.SAO_PAULO);
		return evento;
	}
}
