/*
 * Checks that Data formats one fixed instant in the offset of a UF or of a named zone, and parses
 * offset-bearing text and masked dates back. Each expected value comes from the same instant, so a
 * change in one zone rule breaks only its own line.
 */
package br.com.zenmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DataTest {

	/** 2024-05-01T13:00:00Z */
	private static final Date INSTANTE = new Date(1714568400000L);

	@Test
	public void formataNoFusoDaUfOuNoFusoInformado() {
		// At 13:00Z, the ACRE offset of -05:00 gives 13 - 5 = 08:00. AMAZONAS at -04:00 gives
		// 09:00, and GOIAS at -03:00 gives 10:00.
		assertEquals("2024-05-01T08:00:00-05:00", Data.formatarTimezone(UF.ACRE, INSTANTE));
		assertEquals("2024-05-01T09:00:00-04:00", Data.formatarTimezone(UF.AMAZONAS, INSTANTE));
		assertEquals("2024-05-01T10:00:00-03:00", Data.formatarTimezone(UF.GOIAS, INSTANTE));
		// The zone can be a region ID or a bare offset. Both forms give the same text as the UF
		// variant for that offset.
		assertEquals("2024-05-01T10:00:00-03:00", Data.formatarDataComTimeZoneEspecifico(INSTANTE, "America/Sao_Paulo"));
		assertEquals("2024-05-01T09:00:00-04:00", Data.formatarDataComTimeZoneEspecifico(INSTANTE, "-04:00"));
		// fuso em branco: o NF-e 4.00 passa entao para mudarTimezoneSemTrocarHorario
		assertNull(Data.formatarDataComTimeZoneEspecifico(INSTANTE, " "));
		// The expected value is the local wall-clock text with the ACRE offset added to it, so the
		// test passes whatever the JVM default zone is.
		assertEquals(Data.formatar(INSTANTE, "yyyy-MM-dd'T'HH:mm:ss") + "-05:00",
				Data.mudarTimezoneSemTrocarHorario(UF.ACRE, INSTANTE));
	}

	@Test
	public void leDatasComDeslocamentoEMascara() {
		// 10:00 at -03:00 is 13:00Z, which is exactly INSTANTE.
		assertEquals(INSTANTE, Data.parseDataWithTimezone("2024-05-01T10:00:00-03:00"));
		// Formatting and then parsing must give back the same instant.
		assertEquals(INSTANTE, Data.parseDataWithTimezone(Data.formatarDataWithTimezone(INSTANTE)));
		// The day, month and year are separate strings, and the month has no leading zero. 2024 is
		// a leap year, so 29 February must be accepted.
		assertEquals("29/02/2024", Data.formatar(Data.toDate("29", "2", "2024"), "dd/MM/yyyy"));
		// An impossible day gives null rather than rolling over into March.
		assertNull(Data.toDate("31/02/2024", "dd/MM/yyyy"));
		// Trailing characters after a valid date also give null, so the whole input has to match
		// the mask.
		assertNull(Data.toDate("01/02/2024x", "dd/MM/yyyy"));
	}
}
