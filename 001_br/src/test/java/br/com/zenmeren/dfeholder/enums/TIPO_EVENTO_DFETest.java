/*
 * Checks the event-type enum. fromId resolves a numeric code only within the given model, so one
 * code can map to different constants: 110112 is ENCERRAMENTO for MDF-e but
 * CANCELAMENTO_SUBSTITUICAO for NFC-e. A code the model lacks throws IllegalArgumentException. The
 * rest checks the per-type flags and the unaccented description and condition-of-use texts.
 */
package br.com.zenmeren.dfeholder.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TIPO_EVENTO_DFETest {

	@Test
	public void buscaPorModeloECodigo() {
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO, TIPO_EVENTO_DFE.fromId(MODELO_ME.CTE, 110111L));
		assertEquals(TIPO_EVENTO_DFE.EPEC_CTE, TIPO_EVENTO_DFE.fromId(MODELO_ME.CTE, 110113L));
		assertEquals(TIPO_EVENTO_DFE.ENCERRAMENTO, TIPO_EVENTO_DFE.fromId(MODELO_ME.MDFE, 110112L));
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO, TIPO_EVENTO_DFE.fromId(MODELO_ME.NFCE, 110112L));
	}

	@Test(expected = IllegalArgumentException.class)
	public void codigoDesconhecidoNoModelo() {
		// CT-e resolves 110110 (its correction letter Id starts with ID110110), but MDF-e has no
		// event with that code. The lookup must fail rather than fall back to another model's
		// constant.
		TIPO_EVENTO_DFE.fromId(MODELO_ME.MDFE, 110110L);
	}

	@Test
	public void regrasDoDetalheDoEvento() {
		TIPO_EVENTO_DFE cce = TIPO_EVENTO_DFE.CARTA_CORRECAO;
		assertEquals("Carta de Correcao", cce.getDescricaoSemAcentuacao());
		assertTrue(cce.getCondicaoDeUsoSemAcentuacao().startsWith("A Carta de Correcao e disciplinada"));
		assertTrue(TIPO_EVENTO_DFE.CANCELAMENTO.isNecessitaNProt() && TIPO_EVENTO_DFE.CANCELAMENTO.isNecessitaJustificativa());
		assertFalse(TIPO_EVENTO_DFE.DESCONHECIMENTO_OPERACAO.isNecessitaJustificativa());
		assertTrue(TIPO_EVENTO_DFE.DESCONHECIMENTO_OPERACAO.isJustificativaOpcional());
		assertTrue(TIPO_EVENTO_DFE.EPEC_NFE.isTipoEventoAmbienteNacional() && TIPO_EVENTO_DFE.EPEC_NFE.isNovoLeiaute());
		assertFalse(TIPO_EVENTO_DFE.EPEC_CTE.isTipoEventoAmbienteNacional());
	}
}
