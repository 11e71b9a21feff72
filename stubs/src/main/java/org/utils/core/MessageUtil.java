/*
 * Stand-in for org.utils.core.MessageUtil (outside utility library): the text of a key in a resource bundle of the
 * classpath, with the arguments put in by MessageFormat when there are any.
 */
package org.utils.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class MessageUtil {

	private MessageUtil() {
	}

	public static String getMessage(String key, Object[] args, String bundle) {
		String texto = ResourceBundle.getBundle(bundle).getString(key);
		return args == null ? texto : MessageFormat.format(texto, args);
	}
}
