/*
 * Audits NF-e through each provider against the local servers started by VaccineStandin. The same
 * two documents go to every provider: one built to raise occurrences and one built to raise none.
 * Each reply is checked for request status, overall status, counts and selected occurrences. The
 * provider configuration is destroyed before and after the class, so it is loaded fresh and not
 * left for other classes.
 */
package br.com.zenmeren.dfe.vaccinne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoTemporariaWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.factory.VaccineProviderFactory;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfe.vaccinne.providers.ntk.NTKVaccineOccurrence;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.vaccine.VaccineStandin;

/**
 * Auditoria de NF-e em cada provider, pelos stand-ins de standin.vaccine: uma NF-e com NCM invalido, CFOP interestadual
 * numa operacao interna e CST de emitente do Simples Nacional (duas criticas e uma sugestao), e uma sem ocorrencias.
 */
public class VaccineProvidersTest {

	/**
	 * This key goes into the NF-e Id and the protocol's chNFe, and every reply must give it back.
	 * VaccineStatusTest reuses it.
	 */
	static final String CHAVE = "35240112345678000195550010000001231000000010";

	private static VaccineStandin standin;

	@BeforeClass
	public static void iniciar() throws Exception {
		standin = VaccineStandin.start();
		// Clears any configuration cached by an earlier test class before the first provider
		// lookup here.
		VaccineProviderConfigurationUtil.destroy();
	}

	@AfterClass
	public static void parar() {
		standin.stop();
		VaccineProviderConfigurationUtil.destroy();
	}

	/**
	 * Builds a one-item NF-e 4.00 with number 123. Only NCM, CFOP and CRT vary between calls. The
	 * arguments ("7318", "6102", "1") give the document with occurrences, and ("73181500", "5102",
	 * "3") give the one without.
	 */
	static String nfe(String ncm, String cfop, String crt) {
		return "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + CHAVE + "\"><ide><nNF>123</nNF>"
				+ "<tpNF>1</tpNF><idDest>1</idDest></ide><emit><CRT>" + crt + "</CRT></emit><det nItem=\"1\"><prod><cProd>1001</cProd>"
				+ "<cEAN>7891234567895</cEAN><xProd>Parafuso</xProd><NCM>" + ncm + "</NCM><CFOP>" + cfop + "</CFOP></prod>"
				+ "<imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST></ICMS00></ICMS></imposto></det></infNFe></NFe>";
	}

	/**
	 * Wraps the NF-e with a protocol whose nProt comes back as getProtocolo in the ntk test.
	 */
	static String procNFe(String nfe) {
		return "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" + nfe + "<protNFe versao=\"4.00\"><infProt>"
				+ "<chNFe>" + CHAVE + "</chNFe><nProt>135240000000001</nProt></infProt></protNFe></nfeProc>";
	}

	/**
	 * Every successful audit must be authenticated, carry the expected status, give back CHAVE
	 * without mask and report the nNF 123.
	 */
	private static void assertNota(IVaccineReturn retorno, VACCINE_STATUS status) {
		assertEquals(VACCINE_REQUEST_STATUS.AUTENTICADO_COM_SUCESSO, retorno.getRequestStatus());
		assertEquals(status, retorno.getVaccineStatus());
		assertEquals(CHAVE, retorno.getChaveAcesso().getNoMask());
		assertEquals(Long.valueOf(123), retorno.getNumeroDFe());
	}

	@Test
	public void ntk() throws Exception {
		// Called without a name, the factory returns the NTK provider. The occurrences are cast to
		// NTKVaccineOccurrence below, which shows this.
		IVaccineNFe ntk = VaccineProviderFactory.getProvider(MODELO_ME.NFE);
		IVaccineReturn retorno = ntk.auditarNFe(nfe("7318", "6102", "1"), 2);
		assertNota(retorno, VACCINE_STATUS.DFE_COM_CRITICAS);
		assertEquals(Integer.valueOf(2), retorno.getQuantidadeCriticas());
		assertEquals(Integer.valueOf(1), retorno.getQuantidadeSugestoes());
		assertEquals(3, retorno.getOcorrencias().size());
		// The second occurrence, index 1, is the CFOP one: it points at item 1 and suggests CFOP
		// 5102.
		NTKVaccineOccurrence cfop = (NTKVaccineOccurrence) retorno.getOcorrencias().get(1);
		assertEquals("CFOP", cfop.getIdentificacaoOcorrencia());
		assertEquals(Short.valueOf((short) 1), cfop.getNItemXml());
		assertEquals("Informe CFOP 5102", cfop.getSugestaoComercializacao());

		// The clean document in a nfeProc gives no occurrences, and the protocol number is read
		// from protNFe.
		retorno = ntk.auditarProcNFe(procNFe(nfe("73181500", "5102", "3")), 0);
		assertNota(retorno, VACCINE_STATUS.DFE_OK);
		assertEquals(Long.valueOf(135240000000001L), retorno.getProtocolo());
		assertTrue(retorno.getOcorrencias().isEmpty());
	}

	@Test
	public void ntkFalhaTemporaria() throws Exception {
		standin.falharNtk(1);
		try {
			// The explicit type argument is needed because the result is used directly, with no
			// assignment to infer the type from.
			VaccineProviderFactory.<IVaccineNFe>getProvider(MODELO_ME.NFE).auditarNFe(nfe("73181500", "5102", "3"), 0);
			fail();
		} catch (VaccineException e) {
			// The temporary communication failure is not thrown directly; it arrives as the cause
			// of a VaccineException.
			assertTrue(e.getCause() instanceof FalhaComunicacaoTemporariaWebserviceVaccineException);
		}
	}

	@Test
	public void taxVision() throws Exception {
		// Here the provider is chosen by its name as a string.
		IVaccineNFe taxVision = VaccineProviderFactory.getProvider(MODELO_ME.NFE, "TAX_VISION");
		IVaccineReturn retorno = taxVision.auditarNFe(nfe("7318", "6102", "1"), 0);
		// For the same document TaxVision reports only suggestions, so the status is
		// DFE_COM_SUGESTOES, not DFE_COM_CRITICAS.
		assertNota(retorno, VACCINE_STATUS.DFE_COM_SUGESTOES);
		assertEquals(Integer.valueOf(1), retorno.getQuantidadeSugestoes());
		// The order and exact text matter, including the trailing space on the last two messages.
		assertEquals(Arrays.asList("CFOP informado pelo cliente: 6102",
				"Identificado que CST ICMS está Inconsistente. Foi informado o valor '00' e a TaxVision sugere que o valor deva ser 'null'. ",
				"Identificado que NCM está Inconsistente. Foi informado o valor '7318' e a TaxVision sugere que o valor deva ser 'null'. "),
				retorno.getOcorrencias().get(0).getSugestoes());

		retorno = taxVision.auditarProcNFe(procNFe(nfe("73181500", "5102", "3")), 0);
		assertNota(retorno, VACCINE_STATUS.DFE_OK);
	}

	@Test
	public void systax() throws Exception {
		// Here the provider is chosen by the enum constant.
		IVaccineNFe systax = VaccineProviderFactory.getProvider(MODELO_ME.NFE, VACCINE_PROVIDERS.SYSTAX);
		IVaccineReturn retorno = systax.auditarNFe(nfe("7318", "6102", "1"), 4);
		assertNota(retorno, VACCINE_STATUS.DFE_COM_CRITICAS);
		assertEquals(Integer.valueOf(2), retorno.getQuantidadeCriticas());
		assertEquals(Integer.valueOf(1), retorno.getQuantidadeSugestoes());
		// The third occurrence, index 2, is the CST one.
		assertEquals("CST", retorno.getOcorrencias().get(2).getIdentificacaoOcorrencia());

		retorno = systax.auditarProcNFe(procNFe(nfe("73181500", "5102", "3")), 7);
		assertNota(retorno, VACCINE_STATUS.DFE_OK);
		assertTrue(retorno.getOcorrencias().isEmpty());
	}
}
