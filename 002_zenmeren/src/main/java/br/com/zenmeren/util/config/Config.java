package br.com.zenmeren.util.config;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Uma configuracao nomeada: as propriedades do arquivo &lt;nome&gt;.properties do classpath.
 *
 * @see ConfigPool
 */
public class Config {

	private final String nome;
	private final Properties propriedades;

	Config(String nome, Properties propriedades) {
		this.nome = nome;
		this.propriedades = propriedades;
	}

	/**
	 * @return o valor da chave, ou null se ela nao existe
	 */
	public String getProperty(String chave) {
		// No defaults are set, so an absent key always gives null.
		return propriedades.getProperty(chave);
	}

	/**
	 * @param obrigatoria quando true, uma chave ausente ou vazia e um erro
	 * @throws IllegalStateException se a chave obrigatoria nao tem valor
	 */
	public String getProperty(String chave, boolean obrigatoria) {
		String valor = getProperty(chave);
		// isBlank, so a value of only spaces counts as missing.
		if (obrigatoria && StringUtils.isBlank(valor)) {
			throw new IllegalStateException("Propriedade obrigatoria '" + chave + "' ausente na configuracao " + nome);
		}
		return valor;
	}
}
