package br.com.zenmeren.util;

/**
 * Verificacao de argumentos.
 */
public final class Args {

	private Args() {
	}

	/**
	 * @throws IllegalArgumentException se o objeto e nulo
	 */
	public static <T> T notNull(T objeto, String nome) {
		// Returns the checked argument, so it can be validated inline.
		return org.apache.http.util.Args.notNull(objeto, nome);
	}
}
