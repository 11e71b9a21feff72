package br.com.zenmeren.me.entidade;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Pedido de inutilização de uma faixa de numeração, preenchido pela aplicação.
 */
public interface Inut {

	UF getUf();

	UCpfCnpj getCnpjEmit();

	MODELO_ME getModelo();

	Integer getSerie();

	Long getNIni();

	Long getNFim();

	String getJustificativa();

	/** Ano da inutilização, com dois ou quatro dígitos. */
	Integer getAno();

	/** Ambiente (só o leiaute 1.10 o lê do pedido; os demais usam o da comunicação). */
	TIPO_AMBIENTE getTpAmb();

	/** Código do modelo, ex.: "55". */
	default String getModString() {
		return getModelo().getValue();
	}

	/** Ano com dois dígitos, ex.: "05" para 2005. */
	default String getAnoString() {
		// Only the last two digits are kept and then padded. 2005 gives 5, then "05", and 5 also
		// gives "05". A null year throws NullPointerException.
		return StringUtils.leftPad(String.valueOf(getAno() % 100), 2, '0');
	}
}
