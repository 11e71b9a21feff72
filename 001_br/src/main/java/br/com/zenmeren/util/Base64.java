package br.com.zenmeren.util;

/**
 * Codificacao Base64 (RFC 2045). A decodificacao aceita quebras de linha e espacos no texto.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] dados) {
		return java.util.Base64.getEncoder().encodeToString(dados);
	}

	/**
	 * The MIME decoder ignores line breaks and other characters outside the alphabet.
	 */
	public static byte[] decodeString(String texto) {
		return java.util.Base64.getMimeDecoder().decode(texto);
	}
}
