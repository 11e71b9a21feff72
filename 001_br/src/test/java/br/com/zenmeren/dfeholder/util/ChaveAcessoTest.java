/*
 * Checks that ChaveAcesso splits a 44-digit access key into emitter state, model, series, number,
 * emission type and version. It also checks that the key's string form reads back to the same
 * digits, that its last digit matches the check digit NFAUtil computes from it, and that a key
 * with a letter prefix is refused.
 */
package br.com.zenmeren.dfeholder.util;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.UF;

import oobj.nfe.util.NFAUtil;

import org.junit.Test;

public class ChaveAcessoTest {

	private static final String CHAVE = "35240111222333000181550010000001231876543214";

	@Test
	public void separaAsPartesDaChave() {
		ChaveAcesso chave = new ChaveAcesso(CHAVE);
		assertEquals(UF.SAO_PAULO, chave.getUfEmitente());
		assertEquals(MODELO_ME.NFE, chave.getModelo());
		assertEquals("001", chave.getSerie());
		assertEquals(Long.valueOf(123), chave.getNumrDocFiscal());
		assertEquals(TIPO_EMISSAO.NORMAL, chave.getTipoEmissao());
		assertEquals(VERSAO_ME.NFE_4_00, chave.getVersao());
		// Reading the string form back with an explicit NFE_3_10 version still yields the original
		// 44 digits, so the version argument does not alter them.
		assertEquals(CHAVE, new ChaveAcesso(chave.toString(), VERSAO_ME.NFE_3_10).getNoMask());
		assertEquals(CHAVE.charAt(43) - '0', NFAUtil.calculaDigitoVerificador(chave.getNoMask()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void recusaChaveComPrefixo() {
		new ChaveAcesso("NFe" + CHAVE);
	}
}
