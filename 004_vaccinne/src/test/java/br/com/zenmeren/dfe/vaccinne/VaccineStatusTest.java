/*
 * Checks how the reply adapter of each provider maps the provider's own status codes to
 * VACCINE_REQUEST_STATUS and VACCINE_STATUS. It builds minimal replies by hand: XML for NTK and
 * Systax, JSON for TaxVision. It also checks how unknown codes behave, since each adapter handles
 * them differently: null, a wrapped exception or a fixed fallback.
 */
package br.com.zenmeren.dfe.vaccinne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfe.vaccinne.providers.ntk.NTKVaccineNFeReturnXMLAdapter;
import br.com.zenmeren.dfe.vaccinne.providers.systax.SystaxVaccineNFeImpl;
import br.com.zenmeren.dfe.vaccinne.providers.systax.SystaxVaccineReturnAdapter;
import br.com.zenmeren.dfe.vaccinne.providers.taxvision.TaxVisionVaccineReturnAdapter;

import org.junit.Test;

/**
 * Traducao dos codigos de status de cada provider para VACCINE_REQUEST_STATUS e VACCINE_STATUS.
 */
public class VaccineStatusTest {

	@Test
	public void ntk() throws Exception {
		// Code 8 is an expired contract. With no vaccineNFe element the document status is
		// DFE_SEM_VACCINE.
		NTKVaccineNFeReturnXMLAdapter retorno = new NTKVaccineNFeReturnXMLAdapter("<r><status>8</status></r>");
		assertEquals(VACCINE_REQUEST_STATUS.VIGENCIA_CONTRATO_EXPIROU, retorno.getRequestStatus());
		assertEquals(VACCINE_STATUS.DFE_SEM_VACCINE, retorno.getVaccineStatus());
		// Zero criticas with one suggestion gives DFE_COM_SUGESTOES.
		assertEquals(VACCINE_STATUS.DFE_COM_SUGESTOES, new NTKVaccineNFeReturnXMLAdapter("<r><status>0</status><vaccineNFe numNFe=\"1\">"
				+ "<qtdeCriticas>0</qtdeCriticas><qtdeSugestoes>1</qtdeSugestoes></vaccineNFe></r>").getVaccineStatus());
		// The NTK adapter gives null for code 6, while fromCodigo throws for the same code.
		assertNull(new NTKVaccineNFeReturnXMLAdapter("<r><status>6</status></r>").getRequestStatus());
		try {
			VACCINE_REQUEST_STATUS.fromCodigo(6);
			fail();
		} catch (VaccineRequestStatusNaoReconhecidoException e) {
			assertEquals("Status nao reconhecido: 6", e.getMessage());
		}
	}

	/**
	 * Builds a TaxVision reply with unquoted keys, single quotes and an empty item list. The key
	 * is prefixed with NFe, as in the document Id.
	 */
	private static TaxVisionVaccineReturnAdapter taxVision(int cStat, String statusDoc) {
		return new TaxVisionVaccineReturnAdapter("{retValidation:{cStat:" + cStat + ",docResult:{AuditXML:{IdentificacaoNota:"
				+ "{Status_Doc:'" + statusDoc + "',ChaveNFe:'NFe" + VaccineProvidersTest.CHAVE + "'},Itens:[]}}}}");
	}

	@Test
	public void taxVision() {
		assertEquals(VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML, taxVision(3, "").getRequestStatus());
		assertEquals(VACCINE_REQUEST_STATUS.CONTRATO_NAO_CADASTRADO, taxVision(997, "").getRequestStatus());
		assertEquals(VACCINE_REQUEST_STATUS.USUARIO_NAO_CADASTRADO, taxVision(999, "").getRequestStatus());
		// A Status_Doc of Pendente gives no document status.
		assertNull(taxVision(1, "Pendente").getVaccineStatus());
		try {
			// An unknown cStat fails while the adapter is being built, with the unknown-code
			// exception as the cause of a RuntimeException.
			taxVision(5, "");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof VaccineRequestStatusNaoReconhecidoException);
		}
	}

	@Test
	public void systax() throws Exception {
		assertEquals(VACCINE_REQUEST_STATUS.AUTENTICADO_COM_SUCESSO,
				new SystaxVaccineReturnAdapter("<r><status>4</status></r>").getRequestStatus());
		// For Systax, code 2 gives FALHA_ESTRUTURAL_XML and 99 gives ERRO_INTERNO_PROVIDER, while
		// 4 is the success code.
		assertEquals(VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML,
				new SystaxVaccineReturnAdapter("<r><status>2</status></r>").getRequestStatus());
		assertEquals(VACCINE_REQUEST_STATUS.ERRO_INTERNO_PROVIDER,
				new SystaxVaccineReturnAdapter("<r><status>99</status></r>").getRequestStatus());
		// A critica count of -1 gives DFE_SEM_VACCINE.
		assertEquals(VACCINE_STATUS.DFE_SEM_VACCINE, new SystaxVaccineReturnAdapter("<r><validNFe>"
				+ "<qtdeCriticas>-1</qtdeCriticas><qtdeSugestoes>0</qtdeSugestoes></validNFe></r>").getVaccineStatus());
		// Clearing the configuration first means the provider built below loads its own.
		VaccineProviderConfigurationUtil.destroy();
		try {
			// For Systax the second argument is an operation code, and 8 is rejected with the
			// message checked below.
			new SystaxVaccineNFeImpl().auditarNFe("<NFe/>", 8);
			fail();
		} catch (VaccineException e) {
			assertEquals("O código '8' não é reconhecido como um código de operação válido", e.getMessage());
		} finally {
			// Clears again, so the configuration loaded here does not leak into other tests.
			VaccineProviderConfigurationUtil.destroy();
		}
	}
}
