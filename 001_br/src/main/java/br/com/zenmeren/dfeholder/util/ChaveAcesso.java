package br.com.zenmeren.dfeholder.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.UF;

import java.io.Serializable;
import java.util.List;

/**
 * Chave de acesso de 44 d&iacute;gitos da NF-e, NFC-e, CT-e e MDF-e: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3)
 * nNF(9) tpEmis(1) cNF(8) cDV(1).
 */
public class ChaveAcesso implements IChaveAcesso, Serializable {

	private static final long serialVersionUID = 1L;

	private final String chave;
	private final VERSAO_ME versao;

	/**
	 * A vers&atilde;o fica a mais recente do modelo da chave.
	 */
	public ChaveAcesso(String chave) {
		this(chave, null);
	}

	/**
	 * @throws IllegalArgumentException quando a chave n&atilde;o tem exatamente 44 d&iacute;gitos.
	 */
	public ChaveAcesso(String chave, VERSAO_ME versao) {
		// Java's \d matches only ASCII digits, so a masked key with dots or spaces is rejected. A
		// null key also ends in IllegalArgumentException.
		if (chave == null || !chave.matches("\\d{44}")) {
			throw new IllegalArgumentException("Chave de acesso invalida: " + chave);
		}
		this.chave = chave;
		this.versao = versao;
	}

	@Override
	public UF getUfEmitente() {
		return UF.fromCodigo(chave.substring(0, 2));
	}

	@Override
	public MODELO_ME getModelo() {
		// Index 20 skips cUF(2) + AAMM(4) + CNPJ(14) = 20. mod is then characters 20 and 21.
		return MODELO_ME.fromValue(chave.substring(20, 22));
	}

	@Override
	public String getSerie() {
		// Kept as text, so leading zeros remain, for example "001".
		return chave.substring(22, 25);
	}

	public Long getNumrDocFiscal() {
		// Digits 25 to 33. Leading zeros are dropped: "000001234" becomes 1234.
		return Long.valueOf(chave.substring(25, 34));
	}

	public TIPO_EMISSAO getTipoEmissao() {
		// An unknown digit such as "0" throws IllegalArgumentException from fromValue.
		return TIPO_EMISSAO.fromValue(chave.substring(34, 35));
	}

	public VERSAO_ME getVersao() {
		if (versao != null) {
			return versao;
		}
		List<VERSAO_ME> versoes = VERSAO_ME.getVersoes(getModelo());
		// Takes the last element of getVersoes. An empty list for the model would throw
		// IndexOutOfBoundsException.
		return versoes.get(versoes.size() - 1);
	}

	/**
	 * @return os 44 d&iacute;gitos.
	 */
	public String getNoMask() {
		return chave;
	}

	@Override
	public String toString() {
		return chave;
	}
}
