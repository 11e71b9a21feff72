package br.com.zenmeren.util.https;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Fornece clientes HTTP(S) anonimos: sem certificado do cliente e sem credenciais. O certificado
 * do servidor e validado pelo truststore padrao da plataforma.
 */
public final class AnonymousHttpsClientProvider {

	private AnonymousHttpsClientProvider() {
	}

	public static CloseableHttpClient getCloseableHttpClientWithoutAuthentication() {
		// Each call builds a new client, which the caller must close.
		return HttpClients.createDefault();
	}
}
