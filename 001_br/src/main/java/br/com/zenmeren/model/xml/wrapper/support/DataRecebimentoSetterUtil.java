package br.com.zenmeren.model.xml.wrapper.support;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;

/**
 * Preenche o dhRecbto de um XMLBean, que conforme a versão do leiaute é um dateTime (Calendar) ou
 * um texto com o deslocamento do fuso (TDateTimeUTC).
 */
public final class DataRecebimentoSetterUtil {

	private DataRecebimentoSetterUtil() {
	}

	/**
	 * Data no fuso do sistema.
	 */
	public static void setDhRecebimento(Object xbean, Class<?> classe, Date data) {
		setDhRecebimento(xbean, classe, data, Timezone.getTimezoneSistema());
	}

	/**
	 * @param timezone deslocamento ("-03:00") ou identificador do fuso, usado quando o dhRecbto é texto
	 */
	public static void setDhRecebimento(Object xbean, Class<?> classe, Date data, String timezone) {
		// getMethods returns public methods, inherited ones included, in no fixed order; the first
		// usable setDhRecbto wins.
		for (Method metodo : classe.getMethods()) {
			if (!"setDhRecbto".equals(metodo.getName()) || metodo.getParameterTypes().length != 1) {
				continue;
			}
			Class<?> tipo = metodo.getParameterTypes()[0];
			Object valor;
			if (tipo == String.class) {
				valor = Data.formatarDataComTimeZoneEspecifico(data, timezone);
			} else if (tipo == Calendar.class) {
				// The Calendar uses the JVM default time zone; the timezone argument applies only
				// to the text form.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(data);
				valor = calendar;
			} else {
				// Overloads taking other types are skipped.
				continue;
			}
			try {
				metodo.invoke(xbean, valor);
				// Stops at the first setter that worked, so the value is set only once.
				return;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Falha ao preencher o dhRecbto de " + classe.getName(), e);
			}
		}
		// Reached when no one-argument setDhRecbto takes a String or a Calendar.
		throw new IllegalArgumentException(classe.getName() + " não tem setDhRecbto");
	}
}
