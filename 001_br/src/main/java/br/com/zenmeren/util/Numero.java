package br.com.zenmeren.util;

import java.text.DecimalFormat;

/**
 * Formatacao de numeros.
 */
public final class Numero {

	private Numero() {
	}

	/**
	 * @param padrao padrao do DecimalFormat; com zeros completa a esquerda: 5 e "000" dao "005"
	 */
	public static String formatar(Number numero, String padrao) {
		// A new DecimalFormat on every call, because that class is not thread-safe.
		return new DecimalFormat(padrao).format(numero);
	}
}
