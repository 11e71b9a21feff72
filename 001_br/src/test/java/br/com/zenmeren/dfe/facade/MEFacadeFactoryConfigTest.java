/*
 * Checks that a FacadeConfigME installed through MEFacadeFactory.setDefaultFacadeConfig reaches a
 * facade the factory hands out. An MDF-e 1.00 lote is sent to SefazStandin, the server is then
 * told to hold lotes in processing, and buscarRespostaLote must throw
 * TimeoutProcessamentoLoteException within ten seconds. The config is static shared state, so the
 * finally block puts each facade's own default back for the other tests.
 */
package br.com.zenmeren.dfe.facade;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.cte1_02.negocio.CTEFacadeDefaultConfig;
import br.com.zenmeren.cte2_00.facade.CTE2_00Facade;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe1_00.facade.MDFE1_00Facade;
import br.com.zenmeren.mdfe1_00.facade.MDFE1_00FacadeDefaultConfig;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFE3_10Facade;
import br.com.zenmeren.nfe3_10.negocio.NFE3_10FacadeDefaultConfig;
import br.com.zenmeren.util.UF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;
import oobj.nfe.util.FacadeConfigME;

import org.junit.Test;

import standin.sefaz.SefazStandin;

/**
 * O config padrao das fachadas (MEFacadeFactory.setDefaultFacadeConfig) vale para as fachadas ja montadas.
 */
public class MEFacadeFactoryConfigTest {

	/**
	 * Com tempo maximo de 1 s e o stand-in mantendo o lote em processamento, a busca do resultado desiste logo,
	 * em vez de esperar os minutos do padrao.
	 */
	@Test
	public void tempoMaximoDoConfigEsgotadoComLoteEmProcessamento() throws Exception {
		SefazStandin sefaz = SefazStandin.start();
		// Both overrides return 1, so the result lookup polls once a second and stops after one
		// second. Every other config method keeps the FacadeConfigME behaviour, since this is an
		// anonymous subclass.
		MEFacadeFactory.setDefaultFacadeConfig(new FacadeConfigME() {

			@Override
			public int getTempoMaximoProcessamentoSeg() {
				return 1;
			}

			@Override
			public int getIntervaloConsultasSeg() {
				return 1;
			}
		});
		try {
			MEFacade<?> facade = MEFacadeFactory.getFacade(VERSAO_ME.MDFE_1_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
			String chave = "35231199888777000166580010000000011876543210";
			String envio = facade.enviarLote("<enviMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"1.00\"><idLote>1</idLote>"
					+ "<MDFe><infMDFe Id=\"MDFe" + chave + "\" versao=\"1.00\"><ide><cUF>35</cUF><tpAmb>2</tpAmb><mod>58</mod><serie>1</serie></ide>"
					+ "<emit><CNPJ>99888777000166</CNPJ></emit></infMDFe></MDFe></enviMDFe>").getXml();
			// The receipt number is read from the raw reply XML, and the assertion message carries
			// the whole XML when no nRec is found.
			Matcher nRec = Pattern.compile("nRec>(\\d+)<").matcher(envio);
			assertTrue(envio, nRec.find());
			// This is turned on only after the receipt is obtained, so only the lookup below runs
			// against a lote held in processing.
			sefaz.setLoteEmProcessamento(true);
			long inicio = System.currentTimeMillis();
			try {
				facade.buscarRespostaLote(Long.parseLong(nRec.group(1)));
				fail("lote ainda em processamento");
			} catch (TimeoutProcessamentoLoteException e) {
				// Ten seconds leaves room above the one-second limit but still fails if the facade
				// waited on the longer default.
				assertTrue(System.currentTimeMillis() - inicio < 10000);
			}
		} finally {
			// This is reset first, so a failing assertion cannot leave the shared server holding
			// lotes for later tests.
			sefaz.setLoteEmProcessamento(false);
			// o config padrao de cada fachada, como o bloco estatico dela o monta
			MDFE1_00Facade.setDefaultConfig(new MDFE1_00FacadeDefaultConfig());
			NFE3_10Facade.setDefaultConfig(new NFE3_10FacadeDefaultConfig());
			NFCE3_10Facade.setDefaultConfig(new NFE3_10FacadeDefaultConfig());
			CTE2_00Facade.setDefaultConfig(new CTEFacadeDefaultConfig());
		}
	}
}
