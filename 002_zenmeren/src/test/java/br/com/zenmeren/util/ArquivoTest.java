package br.com.zenmeren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ArquivoTest {

	@Test
	public void zipEUnzipDevolvemOsMesmosBytes() {
		byte[] dados = "<NFe>ação</NFe>".getBytes(StandardCharsets.UTF_8);
		byte[] zip = Arquivo.zip(dados, 9, "dados.bin");
		assertEquals('P', zip[0]);
		assertArrayEquals(dados, Arquivo.unzip(zip));
	}

	@Test
	public void leRecursosDoClasspathComOuSemBarra() throws Exception {
		String conteudo = Arquivo.lerResourceRelativoClasspathString("socket-factory.properties");
		assertTrue(conteudo.contains("truststore-type=JKS"));
		assertEquals(conteudo, Arquivo.lerResourceRelativoClasspathString(Arquivo.garantirBarraInicio("socket-factory.properties")));
		assertNull(Arquivo.getInputStreamRelativoClasspath("/nao-existe.xml"));
		assertNull(Arquivo.getInputStreamArquivoEmJar("/socket-factory.properties"));
		try {
			Arquivo.lerResourceRelativoClasspathString("nao-existe.xml");
			fail();
		} catch (FileNotFoundException e) {
			// o NTK e o vaccine tratam a IOException
		}
	}
}
