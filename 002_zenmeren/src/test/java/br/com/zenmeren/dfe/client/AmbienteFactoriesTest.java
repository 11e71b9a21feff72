/*
 * Checks the environment configuration factory of each document model and version against the test
 * uf-ws files. For every factory and every TIPO_AMBIENTE value, São Paulo must come back as its
 * own authorizer with a status URL under /SP/, and Goiás as a virtual SEFAZ named SVRS with a
 * status URL under /SVRS/. A second test loads the NFC-e 4.00 homologation configuration for Rio
 * de Janeiro. It expects a mix: RJ's own QR-code URL, the SVRS status URL and event header version
 * 1.00. The private status helper finds the service tagged StatusServico and resolves its URL
 * through the config.
 */
package br.com.zenmeren.dfe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteFactory;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteFactory;
import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mdfe.client.ambiente.MDFeAmbienteFactory;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteFactory;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteFactory;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteFactory;
import br.com.zenmeren.nfe3.client.ambiente.NFCE3AmbienteFactory;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteFactory;
import br.com.zenmeren.nfe3_10.client.ambiente.NFCE3_10AmbienteFactory;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteFactory;
import br.com.zenmeren.nfe4_00.client.ambiente.NFCE4_00AmbienteFactory;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteFactory;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.Test;

/**
 * Each factory reads its uf-ws file (the test copy: SP with its own endpoints, the other UFs served by the SVRS); a UF
 * with its own elements and a Sefaz Virtual keeps its URLs and takes the blank ones from the virtual one (NFC-e RJ).
 */
public class AmbienteFactoriesTest {

	/**
	 * Each key labels the assertion messages, and LinkedHashMap iterates in insertion order, so
	 * the cases run and fail in a fixed order. Every entry adapts a static getAmbiente(UF,
	 * TIPO_AMBIENTE) to the one BiFunction shape.
	 */
	private static final Map<String, BiFunction<UF, TIPO_AMBIENTE, IAmbienteConfig>> FABRICAS = new LinkedHashMap<>();

	static {
		FABRICAS.put("NFE1_10", NFE1_10AmbienteFactory::getAmbiente);
		FABRICAS.put("NFE2", NFE2AmbienteFactory::getAmbiente);
		FABRICAS.put("NFE3", NFE3AmbienteFactory::getAmbiente);
		FABRICAS.put("NFCE3", NFCE3AmbienteFactory::getAmbiente);
		FABRICAS.put("NFE3_10", NFE3_10AmbienteFactory::getAmbiente);
		FABRICAS.put("NFCE3_10", NFCE3_10AmbienteFactory::getAmbiente);
		FABRICAS.put("NFE4_00", NFE4_00AmbienteFactory::getAmbiente);
		FABRICAS.put("NFCE4_00", NFCE4_00AmbienteFactory::getAmbiente);
		FABRICAS.put("CTe", CTeAmbienteFactory::getAmbiente);
		FABRICAS.put("CTE3_00", CTE3_00AmbienteFactory::getAmbiente);
		FABRICAS.put("Cte4_00", Cte4_00AmbienteFactory::getAmbiente);
		FABRICAS.put("MDFe", MDFeAmbienteFactory::getAmbiente);
		FABRICAS.put("MDFE1_00", MDFE1_00AmbienteFactory::getAmbiente);
		FABRICAS.put("MDFE3_00", MDFE3_00AmbienteFactory::getAmbiente);
	}

	@Test
	public void ufPropriaEUfDaSefazVirtual() {
		for (Map.Entry<String, BiFunction<UF, TIPO_AMBIENTE, IAmbienteConfig>> fabrica : FABRICAS.entrySet()) {
			for (TIPO_AMBIENTE ambiente : TIPO_AMBIENTE.values()) {
				// Factory label plus the environment's string form; it names the failing
				// combination in every assertion.
				String caso = fabrica.getKey() + " " + ambiente;
				IAmbienteConfig sp = fabrica.getValue().apply(UF.SAO_PAULO, ambiente);
				IAmbienteConfig go = fabrica.getValue().apply(UF.GOIAS, ambiente);
				assertFalse(caso, sp.isSefazVirtual());
				// If no service has the StatusServico tag, status returns null and contains throws
				// NullPointerException, which also fails the case.
				assertTrue(caso, status(sp).contains("/SP/"));
				assertTrue(caso, go.isSefazVirtual());
				assertEquals(caso, "SVRS", go.getSigla());
				assertTrue(caso, status(go).contains("/SVRS/"));
			}
		}
	}

	@Test
	public void ufPropriaCompletadaPelaSefazVirtual() {
		NFE4_00AmbienteConfig rj = NFCE4_00AmbienteFactory.getAmbiente(UF.RIO_DE_JANEIRO, TIPO_AMBIENTE.HOMOLOGACAO);
		assertFalse(rj.isSefazVirtual());
		assertTrue(rj.getURL(NFE4_00AmbienteConfig.Servicos.CONSULTA_QRCODE).endsWith("/RJ/ConsultaQRCode"));
		// RJ reports isSefazVirtual false, yet its status URL must come from SVRS, since its own
		// elements leave that one blank.
		assertTrue(rj.getURL(NFE4_00AmbienteConfig.Servicos.STATUS_SERVICO).endsWith("/SVRS/NfeStatusServico4"));
		assertEquals("1.00", rj.getVersaoCabecalho(NFE4_00AmbienteConfig.Servicos.RECEPCAO_EVENTO));
	}

	private static String status(IAmbienteConfig config) {
		// The cast to AbstractAmbienteConfig is needed to reach getServicos; a factory returning
		// another IAmbienteConfig implementation fails here with ClassCastException.
		for (IServicoDFe servico : ((AbstractAmbienteConfig) config).getServicos()) {
			if ("StatusServico".equals(servico.getTagName())) {
				return config.getURL(servico);
			}
		}
		// Null when no service carries the StatusServico tag.
		return null;
	}
}
