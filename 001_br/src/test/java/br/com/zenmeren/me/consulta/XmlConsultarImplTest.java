/*
 * Checks the query by access key in XmlConsultarImpl against SefazStandin, using MDF-e that were
 * first authorized through the per-version facades from MEFacadeFactory. Each test sends a
 * one-document batch with autorizar and then queries it through consultar. A null version lets the
 * query choose the version itself, while an explicit version is queried directly. The tests share
 * the server returned by SefazStandin.start, so any refusal count or stopped state a test sets on
 * it is undone in a finally block.
 */
package br.com.zenmeren.me.consulta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsSitMDFe_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsSitMDFe_3_00;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.util.UF;

import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.sefaz.SefazStandin;

/**
 * Consulta pela chave com as tentativas por versao, contra o stand-in da SEFAZ (porta sefaz.port), com MDF-e: o unico
 * modelo com uma fachada por versao (o servico 3.00 do stand-in nao tem os MDF-e do leiaute 1.00).
 */
public class XmlConsultarImplTest {

	private static final String CNPJ = "77888999000155";

	@BeforeClass
	public static void iniciar() throws Exception {
		SefazStandin.start();
	}

	@Test
	public void semVersaoComecaPelaMaisRecenteEVoltaParaAAnterior() throws Exception {
		// Different numbers give different keys: key 1 is authorized under 3.00 and key 2 under
		// 1.00.
		String nova = autorizar(1, VERSAO_ME.MDFE_3_00), antiga = autorizar(2, VERSAO_ME.MDFE_1_00);
		RetConsSit ret = consultar(nova, null);
		// The class of the returned object shows which version answered: the 3.00 document comes
		// back as ERetConsSitMDFe_3_00.
		assertTrue(ret instanceof ERetConsSitMDFe_3_00 && ret.getCStat().isAutorizacaoHomologada());
		ret = consultar(antiga, null);
		// The 1.00 document comes back as ERetConsSitMDFe_1_00, which shows the query fell back to
		// the older version.
		assertTrue(ret instanceof ERetConsSitMDFe_1_00 && ret.getCStat().isAutorizacaoHomologada());
	}

	/** A consulta se repete enquanto a SEFAZ recusa o certificado transmissor; no limite fica a recusa. */
	@Test
	public void certificadoTransmissorRecusado() throws Exception {
		String chave = autorizar(3, VERSAO_ME.MDFE_3_00);
		SefazStandin sefaz = SefazStandin.start();
		// With 2 refusals the repeated query still ends authorized; with 10 it reaches its limit
		// and returns the refusal code 284.
		sefaz.recusarCertificado(2);
		assertTrue(consultar(chave, VERSAO_ME.MDFE_3_00).getCStat().isAutorizacaoHomologada());
		sefaz.recusarCertificado(10);
		try {
			assertEquals(284, consultar(chave, VERSAO_ME.MDFE_3_00).getCStat().getCodigo());
		} finally {
			// Resets the refusals so later tests on the shared server get normal answers.
			sefaz.recusarCertificado(0);
		}
	}

	@Test
	public void falhaDeComunicacao() throws Exception {
		// The expected text is read from the MessageResources bundle, so the assertion follows
		// that key's text.
		String chave = autorizar(4, VERSAO_ME.MDFE_3_00), mensagem = ResourceBundle.getBundle("MessageResources").getString("oobj.falha.comunicacao");
		SefazStandin.start().stop();
		try {
			// Both an explicit version and null, which takes the fallback path, must throw
			// ConsultarException with the same message.
			for (VERSAO_ME versao : new VERSAO_ME[] {VERSAO_ME.MDFE_3_00, null}) {
				try {
					consultar(chave, versao);
					fail();
				} catch (ConsultarException e) {
					assertEquals(mensagem, e.getMessage());
				}
			}
		} finally {
			// Restarts the server for the remaining tests even when an assertion fails.
			SefazStandin.start();
		}
	}

	private static String autorizar(int numero, VERSAO_ME versao) throws Exception {
		// For numero 1 this gives "352311" + CNPJ + "58001" + "000000001" + "187654321" + "1",
		// which is 44 characters; any single-digit number keeps that length.
		String chave = "352311" + CNPJ + "58001" + String.format("%09d", numero) + "187654321" + numero;
		String mdfe = "<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\"><infMDFe Id=\"MDFe" + chave + "\" versao=\"" + versao.getVersao()
				+ "\"><ide><cUF>35</cUF><tpAmb>2</tpAmb><mod>58</mod><serie>1</serie></ide><emit><CNPJ>" + CNPJ + "</CNPJ></emit></infMDFe></MDFe>";
		// Only the batch send matters here: its response is ignored, and the later query is what
		// checks the authorization.
		MEFacadeFactory.getFacade(versao, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1).enviarLote("<enviMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\""
				+ versao.getVersao() + "\"><idLote>1</idLote>" + mdfe + "</enviMDFe>");
		return chave;
	}

	private static RetConsSit consultar(String chave, VERSAO_ME versao) throws ConsultarException {
		return XmlConsultarImpl.getInstance().consultar(new ChaveAcesso(chave), versao, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);
	}
}
