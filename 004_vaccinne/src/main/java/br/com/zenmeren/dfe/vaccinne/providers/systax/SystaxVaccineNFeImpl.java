/*
 * Implements the vaccine contract for Systax. Both audit entry points run the same path: it turns
 * the numeric indicator into a purpose string, posts the XML with it and wraps the raw answer in a
 * SystaxVaccineReturnAdapter. Credentials are loaded when the instance is built, so a missing
 * provider configuration fails construction rather than the first audit.
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.IVaccineNFe;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;

import org.apache.log4j.Logger;

public class SystaxVaccineNFeImpl implements IVaccineNFe {
	
	private static final Logger LOG = Logger.getLogger(SystaxVaccineNFeImpl.class);
	private SystaxVaccineNFeHttp http;
	
	public SystaxVaccineNFeImpl() throws ProviderNaoConfiguradoException {
		this.http = new SystaxVaccineNFeHttp();
	}

	@Override
	public IVaccineReturn auditarNFe(String xml, int indicadorOperacao) throws VaccineException {
		return aplicarVaccine(xml, indicadorOperacao);
	}

	@Override
	public IVaccineReturn auditarProcNFe(String procXml, int indicadorOperacao) throws VaccineException {
		return aplicarVaccine(procXml, indicadorOperacao);
	}

	
	private IVaccineReturn aplicarVaccine(String procXml, int indicadorOperacao) throws VaccineException {
		try {
			SystaxIndicadorOperacao operacao = SystaxIndicadorOperacao.getByCodIndOperacao(indicadorOperacao);
			String resultado = http.postNFe(procXml, operacao.getFinalidade());
			
			return new SystaxVaccineReturnAdapter(resultado);
		} catch (SystaxIndicadorOperacaoNaoReconhecidoException e) {
			LOG.error("Erro ao interpretar o indicador de operação: " + e.getMessage(), e);
			
			throw new VaccineException(e.getMessage(), e);
		}
	}

}
