package br.com.zenmeren.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Formatacao e leitura de datas. Os fusos das UFs sao os oficiais, sem horario de verao (extinto
 * em 2019): Acre UTC-5; Amazonas, Rondonia, Roraima, Mato Grosso e Mato Grosso do Sul UTC-4; as
 * demais UTC-3.
 */
public final class Data {

	private static final String FORMATO_DATA_HORA = "yyyy-MM-dd'T'HH:mm:ss";
	/** Com o deslocamento sempre em +hh:mm, tambem em UTC ("+00:00"), como pedem os leiautes. */
	private static final String FORMATO_DATA_HORA_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssxxx";

	private Data() {
	}

	/**
	 * @return a data no padrao (DateTimeFormatter) no fuso do sistema, ou null para uma data nula
	 */
	public static String formatar(Date data, String padrao) {
		return formatar(data, padrao, ZoneId.systemDefault());
	}

	/**
	 * @return a data no fuso do sistema com o deslocamento, ex.: 2024-05-01T10:00:00-03:00
	 */
	public static String formatarDataWithTimezone(Date data) {
		return formatar(data, FORMATO_DATA_HORA_TIMEZONE);
	}

	/**
	 * @param timezone deslocamento ("-03:00") ou identificador ("America/Sao_Paulo")
	 * @return a data naquele fuso com o deslocamento, ou null se o fuso esta em branco
	 */
	public static String formatarDataComTimeZoneEspecifico(Date data, String timezone) {
		if (StringUtils.isBlank(timezone)) {
			return null;
		}
		// Trimmed first, so " -03:00" is accepted. An unknown identifier makes ZoneId.of throw.
		return formatar(data, FORMATO_DATA_HORA_TIMEZONE, ZoneId.of(timezone.trim()));
	}

	/**
	 * @return o mesmo instante no fuso do orgao, com o deslocamento
	 */
	public static String formatarTimezone(UF orgao, Date data) {
		// The instant is kept: 10:00-03:00 formatted for ACRE gives 08:00-05:00.
		return formatar(data, FORMATO_DATA_HORA_TIMEZONE, getZona(orgao));
	}

	/**
	 * Mantem o horario de relogio (do fuso do sistema) e so acrescenta o deslocamento da UF: 10:00
	 * de Sao Paulo para o Acre fica 10:00-05:00.
	 */
	public static String mudarTimezoneSemTrocarHorario(UF uf, Date data) {
		if (data == null) {
			return null;
		}
		// The represented instant shifts by the difference between offsets: two hours when going
		// from -03:00 to -05:00.
		return formatar(data, FORMATO_DATA_HORA) + formatar(data, "xxx", getZona(uf));
	}

	/**
	 * Le uma data e hora com deslocamento (TDateTimeUTC), ex.: 2024-05-01T10:00:00-03:00.
	 */
	public static Date parseDataWithTimezone(String data) {
		return data == null ? null : Date.from(OffsetDateTime.parse(data.trim()).toInstant());
	}

	public static Date asDate(Calendar calendar) {
		return calendar == null ? null : calendar.getTime();
	}

	public static Date getDataAtual() {
		return new Date();
	}

	/**
	 * @return a data, ou null se os campos nao formam uma data valida
	 */
	public static Date toDate(String dia, String mes, String ano) {
		// "d/M/yyyy" accepts both "5/3/2024" and "05/03/2024".
		return toDate(dia + "/" + mes + "/" + ano, "d/M/yyyy");
	}

	/**
	 * @return a data, ou null se o texto nao segue a mascara ou nao e uma data valida
	 */
	public static Date toDate(String data, String mascara) {
		if (StringUtils.isBlank(data)) {
			return null;
		}
		// A new formatter on every call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat formato = new SimpleDateFormat(mascara);
		// Non-lenient, so "31/02/2024" is rejected instead of rolling into March.
		formato.setLenient(false);
		ParsePosition posicao = new ParsePosition(0);
		Date resultado = formato.parse(data, posicao);
		// Trailing text leaves the index short, so "01/02/2024x" gives null. A failed parse leaves
		// the index at 0, which also gives null.
		return posicao.getIndex() == data.length() ? resultado : null;
	}

	private static String formatar(Date data, String padrao, ZoneId zona) {
		if (data == null) {
			return null;
		}
		// withZone is required: an Instant has no calendar fields, and formatting it without a
		// zone throws.
		return DateTimeFormatter.ofPattern(padrao).withZone(zona).format(data.toInstant());
	}

	private static ZoneId getZona(UF uf) {
		// A null uf throws here. AMBIENTE_NACIONAL_90 falls into the default and gets -03:00.
		switch (uf) {
		case ACRE:
			return ZoneOffset.ofHours(-5);
		case AMAZONAS:
		case RONDONIA:
		case RORAIMA:
		case MATO_GROSSO:
		case MATO_GROSSO_DO_SUL:
			return ZoneOffset.ofHours(-4);
		default:
			return ZoneOffset.ofHours(-3);
		}
	}
}
