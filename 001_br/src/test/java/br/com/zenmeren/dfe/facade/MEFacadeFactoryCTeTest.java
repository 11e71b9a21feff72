package br.com.zenmeren.dfe.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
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
 * CT-e 4.00 pelas fachadas do MEFacadeFactory, contra o stand-in da SEFAZ (porta sefaz.port).
 */
public class MEFacadeFactoryCTeTest {

	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	private static AssinaturaME assinatura;

	@BeforeClass
	public static void iniciar() throws Exception {
		SefazStandin.start();
		// The signer's CN carries the same CNPJ as the emitter in cte and the author set by
		// evento.
		assinatura = CadastroTeste.assinador(PASTA.getRoot(), MODELO_ME.CTE, "CN=TRANSPORTES:11222333000181");
	}

	/**
	 * Envio sincrono (gzip+Base64) autorizado e depois recusado por duplicidade, consulta pela chave, carta de
	 * correcao e cancelamento, que a consulta passa a mostrar.
	 */
	@Test
	public void envioSincronoConsultaEEventos() throws Exception {
		// The key has to match the body: its CNPJ segment is the emitter in cte and its nCT
		// segment 000000123 is the nCT 123 written there.
		String chave = "35231111222333000181570010000001231876543214";
		MEFacade<?> facade = MEFacadeFactory.getFacade(VERSAO_ME.CTE_4_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
		// 107 is the standard code for a service in operation.
		assertEquals(107, facade.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());

		RetEnvi ret = facade.enviarDfe(cte(chave), new ChaveAcesso(chave));
		assertTrue(ret.getXml(), ret.getCStat().isAutorizacaoHomologada());
		// A second send of the same key must be refused as a duplicate, which only holds because
		// the send just above was authorized.
		assertTrue(facade.enviarDfe(cte(chave), new ChaveAcesso(chave)).getCStat().isRejeicaoDuplicidade());
		assertTrue(facade.consultar(new ChaveAcesso(chave)).getCStat().isAutorizacaoHomologada());

		EEventoCTe cce = evento(TIPO_EVENTO_DFE.CARTA_CORRECAO, chave);
		cce.setEvCC(new EEventoCTeCC());
		EEventoDFeInfCorrecao correcao = new EEventoDFeInfCorrecao();
		correcao.setGrupoAlterado("ide");
		correcao.setCampoAlterado("natOp");
		correcao.setValorAlterado("Frete");
		// The correction goes into the list of the EEventoCTeCC set on the line above, so that set
		// has to happen first; 135 means the event was registered.
		cce.getEvCC().getInfCorrecaoCCEventos().add(correcao);
		assertEquals(135, facade.registrarEvento(cce, assinatura).getCStat().getCodigo());

		EEventoCTe canc = evento(TIPO_EVENTO_DFE.CANCELAMENTO, chave);
		// The cancellation takes its protocol number from the authorization reply kept in ret, not
		// from a new consultation.
		Matcher nProt = Pattern.compile("<nProt>(\\d+)</nProt>").matcher(ret.getXml());
		assertTrue(nProt.find());
		canc.setNProtStatusDFe(Long.valueOf(nProt.group(1)));
		canc.setJustificativa("Erro na emissao do documento");
		assertEquals(135, facade.registrarEvento(canc, assinatura).getCStat().getCodigo());
		// This final consultation shows that the cancellation event changed the document's status.
		assertTrue(facade.consultar(new ChaveAcesso(chave)).getCStat().isCancelamentoHomologado());
	}

	/** A fachada de contingencia (SVC) da UF atende a recepcao e o status. */
	@Test
	public void fachadaSvc() throws Exception {
		// Uses its own key with nCT 456 so it does not resend the key from the other test.
		String chave = "35231111222333000181570010000004561876543210";
		// The contingency type is what makes the factory return the SVC-RS facade even though the
		// UF is SAO_PAULO; the sigla check below confirms which configuration was chosen.
		MEFacade<?> svc = MEFacadeFactory.getFacade(VERSAO_ME.CTE_4_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1,
				TIPO_EMISSAO.CONTINGENCIA_SVC_RS);
		assertEquals("SVCRS", svc.getAmbienteConfig().getSigla());
		assertEquals(107, svc.consultarStatusServico(UF.SAO_PAULO).getCStat().getCodigo());
		assertTrue(svc.enviarDfe(cte(chave), new ChaveAcesso(chave)).getCStat().isAutorizacaoHomologada());
	}

	private static String cte(String chave) {
		// A minimal CT-e 4.00 body with only ide and emit; the Id embeds the given key and the
		// emitter CNPJ is fixed.
		return "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\"><infCte Id=\"CTe" + chave + "\" versao=\"4.00\"><ide><cUF>35</cUF>"
				+ "<tpAmb>2</tpAmb><mod>57</mod><serie>1</serie><nCT>123</nCT></ide><emit><CNPJ>11222333000181</CNPJ></emit></infCte></CTe>";
	}

	private static EEventoCTe evento(TIPO_EVENTO_DFE tipo, String chave) {
		// Fills the fields shared by the correction letter and the cancellation: sequence 1,
		// SAO_PAULO as the organ, the test CNPJ as author and the current time. Callers then add
		// the data specific to each event type.
		EEventoCTe evento = new EEventoCTe();
		evento.setTipoEvento(tipo);
		evento.setChaveAcesso(new ChaveAcesso(chave));
		evento.setNumSeqEvento(1);
		evento.setCodOrgao(UF.SAO_PAULO);
		evento.setCnpjAutor(new UCpfCnpj("11222333000181"));
		evento.setDhEvento(new Date());
		return evento;
	}
}
