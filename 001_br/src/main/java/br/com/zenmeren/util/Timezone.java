package br.com.zenmeren.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Fuso horario do sistema.
 */
public final class Timezone {

	private Timezone() {
	}

	/**
	 * @return o deslocamento atual do fuso do sistema, sempre em +hh:mm, ex.: "-03:00" ou "+00:00"
	 */
	public static String getTimezoneSistema() {
		// Pattern "xxx" always writes +hh:mm, so UTC gives "+00:00", never "Z".
		return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("xxx"));
	}
}
