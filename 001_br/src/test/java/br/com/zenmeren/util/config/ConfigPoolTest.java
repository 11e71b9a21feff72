package br.com.zenmeren.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.zenmeren.facade.socketfatory.SocketTimeout;
import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10DefaultConfig;

import oobj.nfe.util.Constantes;

import org.junit.Test;

public class ConfigPoolTest {

	@Test
	public void leAsConfiguracoesNomeadas() {
		assertEquals(60000, SocketTimeout.getSocketTimeOut());
		assertEquals(180, new NComunicacaoNFE1_10DefaultConfig().getTempoMaximoProcessamentoSeg());
		assertEquals("00000000000000", Constantes.CNPJ_SEFAZ);
		assertEquals("1.04", ConfigPool.getConfig("enviocte104").getProperty("versao-envio-lote"));
	}

	@Test
	public void faltasSaoErroSoQuandoObrigatorias() {
		Config config = ConfigPool.getConfig("envionfe");
		assertNull(config.getProperty("nao-existe"));
		assertNull(ConfigPool.getConfig("client", true));
		try {
			config.getProperty("nao-existe", true);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Propriedade obrigatoria 'nao-existe' ausente na configuracao envionfe", e.getMessage());
		}
		try {
			ConfigPool.getConfig("nao-existe");
			fail();
		} catch (IllegalStateException e) {
			// os inicializadores estaticos que a leem falham
		}
	}
}
