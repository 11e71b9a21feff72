package br.com.zenmeren.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Versao da aplicacao.
 */
public final class Version {

	private static final String VERSAO_PADRAO = "1.0";

	/** Tamanho maximo do campo verAplic dos leiautes. */
	private static final int TAMANHO_MAXIMO = 20;

	private Version() {
	}

	/**
	 * @return a versao do pacote (Implementation-Version do jar) sem o sufixo apos o '-', ou 1.0
	 *         quando o jar nao a informa; no maximo 20 caracteres
	 */
	public static String getSimplifiedVersion() {
		// "2.3.1-SNAPSHOT" becomes "2.3.1". With no manifest entry this stays null, and
		// defaultIfBlank supplies 1.0.
		String versao = StringUtils.substringBefore(Version.class.getPackage().getImplementationVersion(), "-");
		return StringUtils.left(StringUtils.defaultIfBlank(versao, VERSAO_PADRAO), TAMANHO_MAXIMO);
	}
}
