package br.com.zenmeren.util;

import java.io.Serializable;

/**
 * CPF (11 d&iacute;gitos), CNPJ (14 d&iacute;gitos) ou base do CNPJ (8 d&iacute;gitos).
 */
public class UCpfCnpj implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Always 8, 11 or 14 digits with no mask. The constructor enforces this.
	 */
	private final String numero;

	/**
	 * @param cpfCnpj n&uacute;mero com ou sem m&aacute;scara.
	 * @throws IllegalArgumentException quando n&atilde;o sobram 8, 11 ou 14 d&iacute;gitos.
	 */
	public UCpfCnpj(String cpfCnpj) {
		// Null becomes "" and fails the length check. Dots, slashes, dashes and any other
		// non-digit are dropped.
		String digitos = cpfCnpj == null ? "" : cpfCnpj.replaceAll("\\D", "");
		if (digitos.length() != 8 && digitos.length() != 11 && digitos.length() != 14) {
			throw new IllegalArgumentException("CPF/CNPJ invalido: " + cpfCnpj);
		}
		this.numero = digitos;
	}

	public static UCpfCnpj getCpfInstance(long cpf) {
		// Zero-pads to 11 digits, so 123 becomes "00000000123". A value with more than 11 digits
		// throws.
		return new UCpfCnpj(String.format("%011d", cpf));
	}

	/**
	 * @return o CNPJ com 14 d&iacute;gitos, completado com zeros &agrave; esquerda.
	 */
	public static String getCnpjString(long cnpj) {
		// Nothing is checked here: a value over 14 digits comes back longer than 14.
		return String.format("%014d", cnpj);
	}

	public static boolean isValidCpf(String cpf) {
		return isValido(cpf, 11);
	}

	public static boolean isValidCNPJ(String cnpj) {
		return isValido(cnpj, 14);
	}

	/**
	 * D&iacute;gitos verificadores m&oacute;dulo 11: pesos de 2 em diante da direita para a esquerda, at&eacute; 11
	 * para o CPF e at&eacute; 9 (recome&ccedil;ando em 2) para o CNPJ.
	 */
	private static boolean isValido(String valor, int tamanho) {
		String digitos = valor == null ? "" : valor.replaceAll("\\D", "");
		// A single repeated digit is rejected up front. All zeros would pass the check digits,
		// since the sum 0 gives digit 0.
		if (digitos.length() != tamanho || digitos.matches("(\\d)\\1*")) {
			return false;
		}
		// Weights run 2..11 for the CPF. For the CNPJ they run 2..9 and then start again at 2.
		int pesoMaximo = tamanho == 11 ? 11 : 9;
		// fim is the index of each check digit. The second pass also sums the first check digit.
		for (int fim = tamanho - 2; fim < tamanho; fim++) {
			int soma = 0;
			int peso = 2;
			for (int i = fim - 1; i >= 0; i--) {
				soma += (digitos.charAt(i) - '0') * peso;
				peso = peso == pesoMaximo ? 2 : peso + 1;
			}
			// Example CPF 11144477735: the first sum is 162, 162 % 11 = 8, so dv = 3. The second
			// sum is 204, remainder 6, so dv = 5. Remainder 0 or 1 gives 11 or 10, which counts as
			// 0.
			int dv = 11 - soma % 11;
			if ((dv >= 10 ? 0 : dv) != digitos.charAt(fim) - '0') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return somente os d&iacute;gitos.
	 */
	public String getNoMask() {
		return numero;
	}

	public String getCpfCnpj() {
		return numero;
	}

	public boolean isCpf() {
		return numero.length() == 11;
	}

	public boolean isCnpjCompleto() {
		return numero.length() == 14;
	}

	/**
	 * @return a base (8 primeiros d&iacute;gitos) de um CNPJ completo; um CPF ou uma base &eacute; a pr&oacute;pria base.
	 */
	public UCpfCnpj getCnpjBase() {
		// A new instance holding the 8-digit base. Equality is by digits, so it equals any other
		// instance with the same base.
		return isCnpjCompleto() ? new UCpfCnpj(numero.substring(0, 8)) : this;
	}

	/**
	 * @return o n&uacute;mero com m&aacute;scara: 000.000.000-00, 00.000.000/0000-00 ou 00.000.000.
	 */
	@Override
	public String toString() {
		if (isCpf()) {
			return numero.replaceAll("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		// For an 8-digit base, groups 4 and 5 are absent and leave "12.345.678/-". The second
		// replace strips that tail, giving "12.345.678".
		return numero.replaceAll("(\\d{2})(\\d{3})(\\d{3})(\\d{4})?(\\d{2})?", "$1.$2.$3/$4-$5").replaceAll("/-$", "");
	}

	@Override
	public boolean equals(Object obj) {
		// Compares digits only, so "111.444.777-35" and "11144477735" are equal.
		return obj instanceof UCpfCnpj && numero.equals(((UCpfCnpj) obj).numero);
	}

	@Override
	public int hashCode() {
		return numero.hashCode();
	}
}
