/*
 * Holds one configured service of a provider: its name, URL, HTTP method and content type, as read
 * from the configuration XML. The constructor sets all four values, and setters allow changing
 * them later.
 */
package br.com.zenmeren.dfe.vaccinne.config;

/**
 * Bean com a configuracao de um servico
 * 
 */
public class VaccineProviderService {
	private String nome;

	private String url;

	private String metodoHttp;

	private String contentType;

	public VaccineProviderService(String nome, String url, String metodoHttp, String contentType) {
		this.nome = nome;
		this.url = url;
		this.metodoHttp = metodoHttp;
		this.contentType = contentType;
	}

	@Override
	public String toString() {
		// Joins the four values in a fixed order with " | " between them, giving one line such as
		// "Nome do servico: x | URL: y | Metodo HTTP: z | Content Type: w".
		StringBuilder sb = new StringBuilder();
		sb.append("Nome do servico: ").append(getNome()).append(" | ").append("URL: ").append(getUrl()).append(" | ")
				.append("Metodo HTTP: ").append(getMetodoHttp()).append(" | ").append("Content Type: ")
				.append(getContentType());
		return sb.toString();
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMetodoHttp() {
		return metodoHttp;
	}

	public void setMetodoHttp(String metodoHttp) {
		this.metodoHttp = metodoHttp;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
