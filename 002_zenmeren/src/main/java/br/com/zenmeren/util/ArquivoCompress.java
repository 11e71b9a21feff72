/*
 * Compresses a byte array in memory into the GZIP format and returns the whole compressed result.
 */
package br.com.zenmeren.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compactacao de conteudos.
 */
public final class ArquivoCompress {

	private ArquivoCompress() {
	}

	/**
	 * Compacta os bytes no formato GZIP.
	 */
	public static byte[] withGzip(byte[] dados) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(saida)) {
			gzip.write(dados);
		}
		// Read only after the try has closed the stream, since closing writes the GZIP trailer.
		return saida.toByteArray();
	}
}
