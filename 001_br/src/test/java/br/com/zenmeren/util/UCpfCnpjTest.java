/*
 * Checks UCpfCnpj on three fronts: check-digit validation of CPF and CNPJ strings, restoring the
 * leading zeros a number loses when it passes through a long, and the masked, unmasked and base
 * forms built by the constructor.
 */
package br.com.zenmeren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UCpfCnpjTest {

	@Test
	public void validaDigitosVerificadores() {
		assertTrue(UCpfCnpj.isValidCpf("52998224725"));
		// The masked form passes as well, so the dots and dash do not count against the eleven
		// digits.
		assertTrue(UCpfCnpj.isValidCpf("529.982.247-25"));
		assertFalse(UCpfCnpj.isValidCpf("52998224724"));
		assertFalse(UCpfCnpj.isValidCpf("11111111111"));
		// Ten digits are rejected here rather than padded; only the instances built from a long
		// restore the lost zero.
		assertFalse(UCpfCnpj.isValidCpf("2998224725"));
		assertTrue(UCpfCnpj.isValidCNPJ("11222333000181"));
		assertFalse(UCpfCnpj.isValidCNPJ("11222333000182"));
		assertFalse(UCpfCnpj.isValidCNPJ("1222333000181"));
	}

	@Test
	public void refazZerosAEsquerdaPerdidos() {
		// Long.parseLong drops the leading zero of 01234567890; getCpfInstance pads back to eleven
		// digits and getCnpjString to fourteen.
		assertEquals("01234567890", UCpfCnpj.getCpfInstance(Long.parseLong("1234567890")).getNoMask());
		assertEquals("01222333000181", UCpfCnpj.getCnpjString(Long.parseLong("1222333000181")));
	}

	@Test
	public void tiposBaseEMascaras() {
		UCpfCnpj cnpj = new UCpfCnpj("11.222.333/0001-81");
		assertTrue(cnpj.isCnpjCompleto());
		assertEquals("11222333000181", cnpj.getNoMask());
		assertEquals("11.222.333/0001-81", cnpj.toString());
		// The CNPJ base is its first eight digits, 11222333, and it masks as 11.222.333.
		assertEquals(new UCpfCnpj("11222333"), cnpj.getCnpjBase());
		assertEquals("11.222.333", cnpj.getCnpjBase().toString());
		UCpfCnpj cpf = new UCpfCnpj("52998224725");
		assertTrue(cpf.isCpf());
		assertFalse(cpf.isCnpjCompleto());
		assertEquals("529.982.247-25", cpf.toString());
	}
}
