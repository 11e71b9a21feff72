/*
 * Sends an XML document to the NTK vaccine service as a URL-encoded form POST and returns the
 * response body as text. The constructor reads two service entries from the provider
 * configuration: one for the plain NF-e and one for the processed NF-e. postNFe and postNFeProc
 * each pick their entry and hand off to the shared post method. That method builds the form, sends
 * it with a new client and turns failures into the module's communication exceptions.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderConfigurationBean;
import br.com.zenmeren.dfe.vaccinne.config.VaccineProviderService;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoTemporariaWebserviceVaccineException;
import br.com.zenmeren.dfe.vaccinne.exception.FalhaComunicacaoWebserviceVaccineException;
import br.com.zenmeren.util.Args;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Helper que prove uma abstração do acesso HTTP ao serviço de Vaccine da NTK.
 * O certificado SSL do provider e validado pelo truststore padrao da plataforma
 * no acesso via HTTPS
 */
public class NTKVaccineNFeHttp {
	private static final Logger LOG = Logger.getLogger(NTKVaccineNFeHttp.class);
	
	private static final String CHARSET = "UTF-8";
	
	/**
	 * Holds the URL and content type for each service. Both are resolved once in the constructor
	 * and reused on every post.
	 */
	private VaccineProviderService nfeService;
	private VaccineProviderService nfeProcService;
	
	public NTKVaccineNFeHttp(VaccineProviderConfigurationBean config) throws MalformedURLException, FileNotFoundException {
		Args.notNull(config, "Configuracoes do provider");
		this.nfeService = config.getServico(NTK_VACCINE_SERVICES.NFE.getNome());
		this.nfeProcService = config.getServico(NTK_VACCINE_SERVICES.PROC_NFE.getNome());
	}
	
	public String postNFe(String xmlAutenticacao, String xml, NTK_VACCINE_SERVICES servico) throws FalhaComunicacaoWebserviceVaccineException, FalhaComunicacaoTemporariaWebserviceVaccineException {
		return post(xmlAutenticacao, xml, servico, nfeService);
	}
	
	public String postNFeProc(String xmlAutenticacao, String procXml, NTK_VACCINE_SERVICES servico) throws FalhaComunicacaoWebserviceVaccineException, FalhaComunicacaoTemporariaWebserviceVaccineException {
		return post(xmlAutenticacao, procXml, servico, nfeProcService);
	}

	/**
	 * Opens a new client for each call and closes both the response and the client in finally, so
	 * no connection outlives the call. I/O problems become
	 * FalhaComunicacaoWebserviceVaccineException. An HTTP 500 reaches the caller as the
	 * temporary-failure exception thrown by tratarStatusCode. Any other non-200 code does not stop
	 * the flow, so its body is still read and returned.
	 */
	private String post(String xmlAutenticacao, String xmlNFe, NTK_VACCINE_SERVICES servico, VaccineProviderService vaccineProviderService) throws FalhaComunicacaoWebserviceVaccineException, FalhaComunicacaoTemporariaWebserviceVaccineException {
		CloseableHttpClient https = null;
		CloseableHttpResponse httpResponse = null;
		String response = null;
		try {
			// createSystem takes proxy, SSL and other client settings from the JVM system
			// properties.
			https = HttpClients.createSystem();
			HttpPost httpPost = getHttpPost(xmlAutenticacao, xmlNFe, vaccineProviderService.getContentType(), servico);
			// The URI is set here because getHttpPost builds the request without one.
			httpPost.setURI(URI.create(vaccineProviderService.getUrl()));
			httpResponse = https.execute(httpPost, createContext());
			tratarStatusCode(httpResponse);
			HttpEntity entity = httpResponse.getEntity();
			// A response with no entity leaves response null, and that null is what the method
			// returns.
			if (entity != null) {
				response = IOUtils.toString(entity.getContent(), CHARSET);
			}
			LOG.debug("Retorno dado pelo Webservice: \n" + response);
			// Consuming the entity releases its stream before the response and the client are
			// closed in finally.
			EntityUtils.consume(entity);
		} catch (UnsupportedEncodingException | ClientProtocolException e) {
			String errorMessage = "Problema na execucao do metodo HTTP (POST): " + e.getMessage();
			LOG.error(errorMessage, e);
			throw new FalhaComunicacaoWebserviceVaccineException(errorMessage, e);
		} catch (IOException e) {
			String errorMessage = "Problema generico: " + e.getMessage();
			LOG.error(errorMessage, e);
			throw new FalhaComunicacaoWebserviceVaccineException(errorMessage, e);
		} finally {
			IOUtils.closeQuietly(httpResponse);
			IOUtils.closeQuietly(https);
		}
		return response;
	}

	/**
	 * The authentication XML always goes in the usr field. The document goes in proc or nfe,
	 * depending on servico, and a service that matches neither sends only usr.
	 */
	private HttpPost getHttpPost(String xmlAutenticacao, String xmlNFe, String contentType, NTK_VACCINE_SERVICES servico) throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost();
		// The Content-Type value comes from the service configuration, not from the form entity.
		httpPost.addHeader("Content-Type", contentType);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("usr", xmlAutenticacao));
		if(servico.equals(NTK_VACCINE_SERVICES.PROC_NFE)) {
			parameters.add(new BasicNameValuePair("proc", xmlNFe));
		} else if (servico.equals(NTK_VACCINE_SERVICES.NFE)) {
			parameters.add(new BasicNameValuePair("nfe", xmlNFe));
		}
		// The form entity is encoded with the same CHARSET used to read the response.
		httpPost.setEntity(new UrlEncodedFormEntity(parameters, CHARSET));
		return httpPost;
	}
	
	/**
	 * Gives each request a new context, so no state such as cookies carries from one call to the
	 * next.
	 */
	private HttpClientContext createContext()  {
		return HttpClientContext.create();
	}
	
	/**
	 * Trata o response code do WS e se necessario joga uma exception:
	 * - 500: responder com a exceção FalhaComunicacaoTemporariaWebserviceVaccineException
	 * - Qualquer outra coisa: não respondo com nenhuma exception, apenas logo o erro
	 * como error level
	 */
	private void tratarStatusCode(CloseableHttpResponse httpResponse) throws FalhaComunicacaoTemporariaWebserviceVaccineException {
		// A 404, for example, is only logged, and post goes on to read the body. A 500 throws the
		// temporary-failure exception, which post passes to its caller without wrapping.
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if(statusCode != HttpStatus.SC_OK) {
			LOG.error("Webservice retornou um HTTP response code diferente de 200: " + statusCode);
			if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				throw new FalhaComunicacaoTemporariaWebserviceVaccineException("Erro interno no servidor da NTK.");
			}
		}
	}		
}
