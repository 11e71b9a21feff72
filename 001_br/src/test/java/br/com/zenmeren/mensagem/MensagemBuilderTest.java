/*
 * Pins how MensagemBuilder turns a cStat string and a MODELO_ME into a Mensagem. It covers the
 * predicates that classify batch and rejection codes, the default description chosen by model,
 * uncatalogued and null codes, and the exceptions that carry a Mensagem.
 */
package br.com.zenmeren.mensagem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;

import oobj.nfe.negocio.envionfe.CstatUndefinedException;
import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.NotaNaoAutorizadaException;

import org.junit.Test;

public class MensagemBuilderTest {

	@Test
	public void predicadosDoLote() {
		assertTrue(MensagemBuilder.mensagem("103", MODELO_ME.NFE).isLoteRecebido());
		assertTrue(MensagemBuilder.mensagem("105", MODELO_ME.NFE).isLoteRecebido());
		assertTrue(MensagemBuilder.mensagem("104", MODELO_ME.MDFE).isLoteProcessado());
		assertTrue(MensagemBuilder.mensagem("539", MODELO_ME.NFE).isRejeicaoDuplicidade());
		// Duplicate rejection is recognized through the Mensagem for 539 and through the static
		// CstatImpl check for 204.
		assertTrue(CstatImpl.isRejeicaoDuplicidade("204"));
		assertTrue(MensagemBuilder.mensagem("225", MODELO_ME.NFE).isRejeicaoFalhaSchema());
		assertTrue(MensagemBuilder.mensagem("284", MODELO_ME.NFE).isRejeicaoDeCertificadoTransmissor());
		assertTrue(MensagemBuilder.mensagem("150", MODELO_ME.NFE).isAutorizacaoHomologada());
	}

	@Test
	public void textoConformeOModelo() {
		// The default text depends on the model: code 100 names the CT-e here and the NF-e below.
		assertEquals("Autorizado o uso do CT-e", MensagemBuilder.mensagem("100", MODELO_ME.CTE).getDescricao());
		// A null description still yields the model's default text, and toString joins the code
		// and text as "code - text".
		Mensagem autorizada = MensagemBuilder.mensagemAutorizacaoHomologada(null, MODELO_ME.NFE);
		assertEquals("100", autorizada.getCodigoString());
		assertEquals("100 - Autorizado o uso da NF-e", autorizada.toString());
		// A description that is supplied replaces the default.
		assertEquals("Lote aceito", MensagemBuilder.mensagemLoteRecebido("Lote aceito", MODELO_ME.NFE).getDescricao());
	}

	@Test
	public void codigoDesconhecidoNaoFalha() {
		// An uncatalogued code keeps its number, 777, and matches none of the predicates checked
		// below.
		Mensagem mensagem = MensagemBuilder.mensagem("777", MODELO_ME.NFE);
		assertEquals(777, mensagem.getCodigo());
		assertFalse(mensagem.isAutorizacaoHomologada() || mensagem.isLoteRecebido() || mensagem.isRejeicaoErroNaoCatalogado());
		// The exception formats its message as code/note, so code 777 with note "123" ends in
		// "777/123".
		assertEquals("O NFE retornou o codigo de rejeicao para a operacao (codigo/nota): 777/123",
				new NotaNaoAutorizadaException(mensagem, "123").getMessage());
	}

	@Test(expected = CstatUndefinedException.class)
	public void cstatNuloFalha() {
		// A null cStat throws CstatUndefinedException instead of producing a Mensagem.
		MensagemBuilder.mensagem(null, MODELO_ME.NFE);
	}

	@Test
	public void erroNaoCatalogado() {
		// ErroNaoCatalogadoException carries a Mensagem that is flagged as an uncatalogued error.
		assertTrue(new ErroNaoCatalogadoException("falha").getMensagemNFE().isRejeicaoErroNaoCatalogado());
	}
}
