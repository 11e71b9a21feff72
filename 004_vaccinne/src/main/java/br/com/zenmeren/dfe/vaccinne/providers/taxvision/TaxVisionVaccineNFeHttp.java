/*
 * Sends an NF-e or processed NF-e XML document by HTTP POST to one of two endpoints taken from the
 * provider configuration, and returns the response body as text. The constructor looks up both
 * service entries once, and postNFe and postNFeProc only choose which entry post uses. Each post
 * builds a new client through AnonymousHttpsClientProvider, a new request from the service's URL
 * and content type, and a new context. It then closes the response and the client before
 * returning. I/O failures are logged and rethrown as FalhaComunicacaoWebserviceVaccineException.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderService;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoTemporariaWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.providers.ntk.NTK_VACCINE_SERVICES;
import br.com.zenmeren.util.Args;
import br.com.zenmeren.util.https.AnonymousHttpsClientProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxVisionVaccineNFeHttp {

	private static final Logger LOG = LoggerFactory.getLogger(TaxVisionVaccineNFeHttp.class);
	
	private VaccineProviderService nfeService;
	private VaccineProviderService nfeProcService;
	
	/**
	 * Looks up the two service entries by the NTK_VACCINE_SERVICES names; a null config fails in
	 * Args.notNull before any lookup.
	 */
	public TaxVisionVaccineNFeHttp(VaccineProviderConfigurationBean config) throws MalformedURLException, FileNotFoundException {

		Args.notNull(config, "Configuracoes do provider");
		
		nfeService = config.getServico(NTK_VACCINE_SERVICES.NFE.getNome());
		nfeProcService = config.getServico(NTK_VACCINE_SERVICES.PROC_NFE.getNome());
	}
	
	public String postNFe(String xml) throws FalhaComunicacaoWebserviceVaccineException, FalhaComunicacaoTemporariaWebserviceVaccineException {
		return post(xml, this.nfeService);
	}
	
	/**
	 * The body is read in full inside the try, before the finally block closes the response. The
	 * HTTP status code is not checked, so an error response body is returned like any other.
	 */
	private String post(String xmlNFe, VaccineProviderService vaccineProviderService) throws FalhaComunicacaoWebserviceVaccineException {
		
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse response = null;
		String responseEntityString = null;
		
		try {
			httpClient = AnonymousHttpsClientProvider.getCloseableHttpClientWithoutAuthentication();
			HttpPost postMethod = getPostMethod(xmlNFe, vaccineProviderService);
			
			response = httpClient.execute(postMethod, createContext());
			HttpEntity responseEntity = response.getEntity();
			responseEntityString = EntityUtils.toString(responseEntity);
			
		} catch (UnsupportedEncodingException | ClientProtocolException e) {
			String errorMessage = "Problema na execucao do metodo HTTP (POST): " + e.getMessage();
			LOG.error(errorMessage, e);
			throw new FalhaComunicacaoWebserviceVaccineException(errorMessage, e);
		} catch (IOException e) {
			String errorMessage = "Problema generico: " + e.getMessage();
			LOG.error(errorMessage, e);
			throw new FalhaComunicacaoWebserviceVaccineException(errorMessage, e);
		} finally {
			// closeQuietly ignores null, so this also works when execute failed and response was
			// never set.
			IOUtils.closeQuietly(response);
			IOUtils.closeQuietly(httpClient);
		}
		
		return responseEntityString;
	}

	private HttpPost getPostMethod(String xmlNFe, VaccineProviderService vaccineProviderService) {
		HttpPost postMethod = new HttpPost();
		postMethod.addHeader("Content-type", vaccineProviderService.getContentType());
		// URI.create throws the unchecked IllegalArgumentException for a malformed URL, and the
		// catch blocks in post do not intercept it.
		postMethod.setURI(URI.create(vaccineProviderService.getUrl()));
		
		// The XML is always encoded as UTF-8, so non-ASCII characters do not depend on the JVM
		// settings.
		HttpEntity entity = new ByteArrayEntity(xmlNFe.getBytes(StandardCharsets.UTF_8));
		postMethod.setEntity(entity);
		return postMethod;
	}

	/**
	 * A new empty context per request means no cookies or authentication state carry over between
	 * posts.
	 */
	private HttpClientContext createContext() {
		return HttpClientContext.create();
	}

	public String postNFeProc(String procXml) throws FalhaComunicacaoWebserviceVaccineException, FalhaComunicacaoTemporariaWebserviceVaccineException {
		return post(procXml, this.nfeProcService);
	}
}
