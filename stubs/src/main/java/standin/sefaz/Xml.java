/*
 * Part of the SEFAZ stand-in: writes the answers' XML text, element by element in the order of the public layouts.
 */
package standin.sefaz;

import java.util.ArrayDeque;
import java.util.Deque;

final class Xml {

	private final StringBuilder sb = new StringBuilder();
	private final Deque<String> abertos = new ArrayDeque<>();

	/** Opens an element; the attributes come in name/value pairs, and a null or empty value is left out. */
	Xml abre(String nome, String... atributos) {
		sb.append('<').append(nome);
		for (int i = 0; i + 1 < atributos.length; i += 2) {
			if (atributos[i + 1] != null && !atributos[i + 1].isEmpty()) {
				sb.append(' ').append(atributos[i]).append("=\"").append(esc(atributos[i + 1])).append('"');
			}
		}
		sb.append('>');
		abertos.push(nome);
		return this;
	}

	/** A text element; a null value writes nothing. */
	Xml c(String nome, String valor) {
		if (valor != null) {
			sb.append('<').append(nome).append('>').append(esc(valor)).append("</").append(nome).append('>');
		}
		return this;
	}

	Xml xml(String xml) {
		if (xml != null) {
			sb.append(xml);
		}
		return this;
	}

	Xml fecha() {
		sb.append("</").append(abertos.pop()).append('>');
		return this;
	}

	boolean vazio() {
		return sb.length() == 0;
	}

	/** The text, with every element still open closed. */
	@Override
	public String toString() {
		while (!abertos.isEmpty()) {
			fecha();
		}
		return sb.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
