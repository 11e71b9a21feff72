/*
 * Checks the values the configuration objects return when they are built without setup: limits in
 * FacadeConfigME, and MEConfig keys read as a list and as an int.
 */
package br.com.zenmeren.nfe;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import oobj.nfe.util.FacadeConfigME;

import org.junit.Test;

public class MEConfigTest {

	@Test
	public void usaOsValoresPadraoDasChaves() {
		FacadeConfigME facadeConfig = new FacadeConfigME();
		assertEquals(180, facadeConfig.getTempoMaximoProcessamentoSeg());
		assertEquals(60000, facadeConfig.getTimeoutServicosSincronosMs());
		MEConfig config = MEConfig.getInstance();
		// getList returns the configured value as a list of strings, here a single "GO".
		assertEquals(Arrays.asList("GO"), config.getList(MEConfig.ME_KEYS.RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO));
		assertEquals(2000, config.getInt(MEConfig.ME_KEYS.RECEBE_INTERVALO_MINIMO_CONSULTAS_SEFAZ_MS));
	}
}
