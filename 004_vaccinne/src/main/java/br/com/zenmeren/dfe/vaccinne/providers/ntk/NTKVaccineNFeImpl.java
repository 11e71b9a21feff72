/*
 * Audits NF-e documents through NTK's vaccine service. The constructor loads NTK's configuration
 * and credentials. Each audit call builds the authentication XML with the given operation
 * indicator, posts the document through an HTTP helper created on first use, and wraps the raw
 * response in an XML adapter. Communication failures, whether permanent or temporary, are rethrown
 * as VaccineException.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.IVaccineNFe;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationUtil;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoTemporariaWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.ProviderNaoConfiguradoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_PROVIDERS;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * Implementação do serviço da NTK para Vaccine: NF-e e NFC-e
 */
public class NTKVaccineNFeImpl implements IVaccineNFe {

	private VaccineProviderConfigurationBean config; 
	private String user;
	private String senha;
	private NTKVaccineNFeHttp http;
	
	/**
	 * Looks the configuration up by NTK's code from VACCINE_PROVIDERS, so this entry matches the
	 * one the factory's default points to.
	 */
	public NTKVaccineNFeImpl() throws ProviderNaoConfiguradoException  {
		this.config = VaccineProviderConfigurationUtil.getInstance().getProviderConfiguration(VACCINE_PROVIDERS.NTK_VACCINE.getSigla());
		this.user = config.getUser();
		this.senha = config.getSenha();
	}
	
	@Override
	public NTKVaccineNFeReturn auditarNFe(String xml, int indicadorOperacao) throws VaccineException {
		// Creates the helper on the first audit and keeps it on this instance, so later calls
		// reuse the same endpoint data.
		initHttpsClient();
		String xmlAutenticacao = NTKVaccineAuthenticationUtil.montarXmlAutenticacao(user, senha, indicadorOperacao);
		try {
			String retornoNTK = http.postNFe(xmlAutenticacao, xml, NTK_VACCINE_SERVICES.NFE);
			// The adapter receives the raw text, which post returns as null when the response has
			// no body.
			return new NTKVaccineNFeReturnXMLAdapter(retornoNTK);
		} catch (FalhaComunicacaoWebserviceVaccineException e) {
			throw new VaccineException("Houve uma falha de comunicacao com o webservice de vaccine: ", e);
		} catch (FalhaComunicacaoTemporariaWebserviceVaccineException e) {
			throw new VaccineException("Houve uma falha de comunicacao temporaria com o webservice de vaccine: ", e);
		}
	}
	
	@Override
	public NTKVaccineNFeReturn auditarProcNFe(String procXml, int indicadorOperacao) throws VaccineException {
		initHttpsClient();
		String xmlAutenticacao = NTKVaccineAuthenticationUtil.montarXmlAutenticacao(user, senha, indicadorOperacao);
		try {
			String retornoNTK = http.postNFeProc(xmlAutenticacao, procXml, NTK_VACCINE_SERVICES.PROC_NFE);
			return new NTKVaccineNFeReturnXMLAdapter(retornoNTK);
		} catch (FalhaComunicacaoWebserviceVaccineException e) {
			throw new VaccineException("Houve uma falha de comunicacao com o webservice de vaccine: ", e);
		} catch (FalhaComunicacaoTemporariaWebserviceVaccineException e) {
			throw new VaccineException("Houve uma falha de comunicacao temporaria com o webservice de vaccine: ", e);
		}
	}
	
	/**
	 * Turns the helper's constructor exceptions into VaccineException, so the audit methods expose
	 * a single checked type.
	 */
	private void initHttpsClient() throws VaccineException {
		if(http == null) {
			try {
				this.http = new NTKVaccineNFeHttp(config);
			} catch (MalformedURLException | FileNotFoundException e) {
				throw new VaccineException("Falha ao carregar o certificado transmissor do Vaccine API: ", e);
			}
		}
	}
}
