/*
 * Checks the check digit NFAUtil computes over the first 43 digits of an access key, changing only
 * the 43rd digit.
 */
package oobj.nfe.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NFAUtilTest {

	private static final String INICIO_CHAVE = "352401112223330001815500100000012318765432";

	/** M&oacute;dulo 11 sobre as 43 primeiras posi&ccedil;&otilde;es: os restos 0 e 1 d&atilde;o d&iacute;gito 0. */
	@Test
	public void digitoVerificadorModulo11() {
		// The 42-digit prefix plus one digit makes up the 43 covered positions; the last digit has
		// weight 2, so 8 leaves remainder 10 and digit 1, 3 lowers the sum by 10 to remainder 0,
		// and 9 raises it by 2 to remainder 1.
		assertEquals(1, NFAUtil.calculaDigitoVerificador(INICIO_CHAVE + "8"));
		assertEquals(0, NFAUtil.calculaDigitoVerificador(INICIO_CHAVE + "3"));
		assertEquals(0, NFAUtil.calculaDigitoVerificador(INICIO_CHAVE + "9"));
	}
}
