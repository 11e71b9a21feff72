package br.com.zenmeren.util.ca;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Abre keystores de tokens PKCS#11 (certificados A3) pelo provider SunPKCS11 do JDK, registrando
 * um provider por configuracao. O login no token vale para o provider inteiro, de modo que um
 * keystore pedido sem PIN enxerga as chaves depois que a mesma configuracao foi aberta com PIN.
 */
public final class PKCS11Manager {

	private static final PKCS11Manager INSTANCE = new PKCS11Manager();

	/**
	 * Keyed by the exact config text; texts that differ only in whitespace create a second
	 * provider for the same token.
	 */
	private final Map<String, Provider> providers = new HashMap<String, Provider>();

	private PKCS11Manager() {
	}

	public static PKCS11Manager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param config
	 *            - caminho do arquivo de configuracao do SunPKCS11, ou a propria configuracao
	 *            precedida de "--".
	 */
	public KeyStore getPKCS11KeyStore(String config) throws GeneralSecurityException, IOException {
		return getPKCS11KeyStore(config, null);
	}

	/**
	 * synchronized so two threads cannot configure and register the same configuration twice.
	 */
	public synchronized KeyStore getPKCS11KeyStore(String config, char[] pin) throws GeneralSecurityException,
			IOException {
		Provider provider = providers.get(config);
		if (provider == null) {
			provider = configurar(config);
			Security.addProvider(provider);
			providers.put(config, provider);
		}
		// The provider object is passed directly, so the lookup does not depend on the
		// registration above succeeding.
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		// With a null pin the keystore loads without logging into the token.
		ks.load(null, pin);
		return ks;
	}

	/**
	 * Provider.configure existe a partir do Java 9; o codigo compila para Java 8, por isso a
	 * chamada e feita por reflexao.
	 */
	private static Provider configurar(String config) throws KeyStoreException {
		try {
			// If SunPKCS11 is absent, base is null and invoke throws, which ends in
			// "indisponivel".
			Provider base = Security.getProvider("SunPKCS11");
			return (Provider) Provider.class.getMethod("configure", String.class).invoke(base, config);
		} catch (InvocationTargetException e) {
			// Unwrapped so the message shows the token's own error rather than the reflection
			// wrapper.
			throw new KeyStoreException("Erro ao configurar o token PKCS#11: " + e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			throw new KeyStoreException("Provider SunPKCS11 indisponivel", e);
		}
	}
}
