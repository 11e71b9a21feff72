package br.com.zenmeren.dfeholder.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.UF;

/**
 * Chave de acesso de um documento fiscal eletr&ocirc;nico; {@link #toString()} devolve os 44 d&iacute;gitos.
 */
public interface IChaveAcesso {

	MODELO_ME getModelo();

	UF getUfEmitente();

	/**
	 * A String, so leading zeros such as "001" are kept.
	 */
	String getSerie();
}
