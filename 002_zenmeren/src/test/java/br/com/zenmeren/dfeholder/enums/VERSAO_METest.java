package br.com.zenmeren.dfeholder.enums;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Checks VERSAO_ME lookups. Once sorted and reversed, the CT-e versions run from 4.00 down to
 * 1.02. The MDF-e versions, left unsorted, come back as 1.00 then 3.00. NFC-e 4.00 and
 * distribution 1.01 report the NFCE and NFE models.
 */
public class VERSAO_METest {

	@Test
	public void versoesDoModeloDaMaisRecente() {
		List<VERSAO_ME> versoes = VERSAO_ME.getVersoes(MODELO_ME.CTE);
		// the same steps as the query without a version
		Collections.sort(versoes);
		// Enums sort by declaration order, so reversing puts the last-declared CT-e version first.
		Collections.reverse(versoes);
		assertEquals(Arrays.asList(VERSAO_ME.CTE_4_00, VERSAO_ME.CTE_3_00, VERSAO_ME.CTE_2_00, VERSAO_ME.CTE_1_04,
				VERSAO_ME.CTE_1_03, VERSAO_ME.CTE_1_02), versoes);
		assertEquals(Arrays.asList(VERSAO_ME.MDFE_1_00, VERSAO_ME.MDFE_3_00), VERSAO_ME.getVersoes(MODELO_ME.MDFE));
		assertEquals(MODELO_ME.NFCE, VERSAO_ME.NFCE_4_00.getModelo());
		assertEquals(MODELO_ME.NFE, VERSAO_ME.DIST_NFE_1_01.getModelo());
	}
}
