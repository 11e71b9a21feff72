package br.com.zenmeren.nfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;

import oobj.nfe.util.FacadeConfigME;

import org.junit.Test;

public class MEConfigTest {

	@Test
	public void usaOsValoresPadraoDasChaves() {
		FacadeConfigME facadeConfig = new FacadeConfigME();
		assertEquals(180, facadeConfig.getTempoMaximoProcessamentoSeg());
		assertEquals(60000, facadeConfig.getTimeoutServicosSincronosMs());
		MEConfig config = MEConfig.getInstance();
		assertEquals(Arrays.asList("GO"), config.getList(MEConfig.ME_KEYS.RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO));
		assertEquals(2000, config.getInt(MEConfig.ME_KEYS.RECEBE_INTERVALO_MINIMO_CONSULTAS_SEFAZ_MS));
	}

	@Test
	public void guardaAsVersoesDePatchNoArquivo() throws Exception {
		MEConfig config = MEConfig._getInstance();
		String chave = "PATCH_TESTE_" + System.nanoTime();
		try {
			config.getInt(chave);
			fail();
		} catch (NoSuchElementException e) {
			// o PatchUtil le a ausencia assim
		}
		config.setProperty(chave, 7);
		assertEquals(7, config.getInt(chave));
		Properties gravadas = new Properties();
		try (FileInputStream entrada = new FileInputStream(System.getProperty(MEConfig.PROPRIEDADE_ARQUIVO))) {
			gravadas.load(entrada);
		}
		assertEquals("7", gravadas.getProperty(chave));
	}
}
