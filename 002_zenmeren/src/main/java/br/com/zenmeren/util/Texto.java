package br.com.zenmeren.util;

import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Operacoes sobre textos.
 */
public final class Texto {

	private Texto() {
	}

	/**
	 * Troca todas as ocorrencias literais de "de" por "para".
	 */
	public static String substituir(String texto, String de, String para) {
		return StringUtils.replace(texto, de, para);
	}

	/**
	 * Retira a acentuacao (a letra fica sem o acento, "ç" vira "c") e descarta o que sobrar fora
	 * dos caracteres ASCII imprimiveis.
	 */
	public static String substituirCaracteresEspeciais(String texto) {
		if (texto == null) {
			return null;
		}
		// NFD splits "ç" into "c" plus a combining cedilla, and \p{M} removes the mark.
		String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Anything outside space through tilde is dropped, including tabs and line breaks.
		return semAcento.replaceAll("[^\\x20-\\x7E]", "");
	}
}
