package br.com.zenmeren.nfe;

import java.util.List;

/**
 * Parametros da aplicacao lidos pela chave; uma chave sem valor da o valor padrao dela.
 */
public interface KeyedConfigAmbiente {

	String getString(MEConfig.ME_KEYS chave);

	/**
	 * In MEConfig, a value that is not an integer throws NumberFormatException.
	 */
	int getInt(MEConfig.ME_KEYS chave);

	/**
	 * @return os itens do valor separados por virgula
	 */
	List<String> getList(MEConfig.ME_KEYS chave);
}
