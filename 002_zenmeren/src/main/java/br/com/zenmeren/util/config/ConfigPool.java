package br.com.zenmeren.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carrega cada configuracao pelo nome, uma unica vez, do arquivo &lt;nome&gt;.properties da raiz do
 * classpath (lido em UTF-8).
 */
public final class ConfigPool {

	private static final Map<String, Config> CONFIGS = new ConcurrentHashMap<>();

	private ConfigPool() {
	}

	/**
	 * @throws IllegalStateException se o arquivo da configuracao nao existe
	 */
	public static Config getConfig(String nome) {
		return getConfig(nome, false);
	}

	/**
	 * @param opcional quando true, uma configuracao sem arquivo da null em vez de erro
	 */
	public static Config getConfig(String nome, boolean opcional) {
		// Two threads that miss at the same time may both load the file; putIfAbsent keeps the
		// first one stored.
		Config config = CONFIGS.get(nome);
		if (config == null) {
			config = carregar(nome);
			// A missing file is not cached, so every call looks it up on the classpath again.
			if (config == null) {
				if (opcional) {
					return null;
				}
				throw new IllegalStateException("Configuracao nao encontrada no classpath: " + nome + ".properties");
			}
			CONFIGS.putIfAbsent(nome, config);
		}
		return config;
	}

	private static Config carregar(String nome) {
		// The leading slash resolves the name from the classpath root.
		try (InputStream stream = ConfigPool.class.getResourceAsStream("/" + nome + ".properties")) {
			if (stream == null) {
				return null;
			}
			Properties propriedades = new Properties();
			// Read through a UTF-8 reader, because Properties.load(InputStream) decodes as
			// ISO-8859-1.
			propriedades.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
			return new Config(nome, propriedades);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
