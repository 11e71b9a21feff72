/*
 * Computes the module-11 check digit of an access key from its first 43 characters.
 */
package oobj.nfe.util;

public class NFAUtil {

	public static short calculaDigitoVerificador(String chaveAcesso) {

		// Cálculo do dígito verificador da chave de acesso (módulo 11, pesos de 2 a 9)
		String vNum_SemDigito = chaveAcesso.substring(0, 43);
		int vSomaProduto = 0;
		int vMultiplicador = 2;
		int vResto, vDigito, vProduto = 0;

		// Walks right to left so the last character gets weight 2, with weights cycling 2 to 9 and
		// back to 2. Characters are taken as digits, and a key shorter than 43 characters throws
		// from substring.
		for (int x = vNum_SemDigito.length() - 1; x >= 0; x--) {
			vProduto = (vNum_SemDigito.charAt(x) - '0') * vMultiplicador;

			vSomaProduto = vSomaProduto + vProduto;

			if (vMultiplicador < 9) {
				vMultiplicador++;
			} else {
				vMultiplicador = 2;
			}
		}

		// Same as vSomaProduto % 11. A sum of 100 gives 100 - 9*11 = 1 and digit 10, which becomes
		// 0; a sum of 13 gives remainder 2 and digit 9.
		vResto = vSomaProduto - (Integer.parseInt(vSomaProduto / 11 + "", 10) * 11);

		vDigito = 11 - vResto;

		if (vDigito == 11 || vDigito == 10) {
			vDigito = 0;
		}

		return (short) vDigito;
	}
}
