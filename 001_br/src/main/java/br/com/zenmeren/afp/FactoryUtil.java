package br.com.zenmeren.afp;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Fabrica de objetos pela classe, pelo construtor sem argumentos, mesmo privado: get devolve uma
 * unica instancia por classe, create uma nova a cada chamada.
 */
public final class FactoryUtil {

	private static final FactoryUtil FACTORY = new FactoryUtil();

	private final Map<Class<?>, Object> instancias = new HashMap<>();

	private FactoryUtil() {
	}

	public static FactoryUtil getFactory() {
		return FACTORY;
	}

	/**
	 * Synchronized because the HashMap is not thread-safe, and so two threads asking for a class
	 * on first use get the same instance.
	 */
	public synchronized <T> T get(Class<T> classe) {
		Object instancia = instancias.get(classe);
		if (instancia == null) {
			instancia = instanciar(classe);
			instancias.put(classe, instancia);
		}
		return classe.cast(instancia);
	}

	/**
	 * Not synchronized and never stored in the map, so each call builds a separate instance.
	 */
	public <T> T create(Class<T> classe) {
		return classe.cast(instanciar(classe));
	}

	private static Object instanciar(Class<?> classe) {
		try {
			Constructor<?> construtor = classe.getDeclaredConstructor();
			// Lets private constructors be used. A class without a no-argument constructor fails
			// with IllegalStateException.
			construtor.setAccessible(true);
			return construtor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Nao foi possivel instanciar " + classe.getName(), e);
		}
	}
}
