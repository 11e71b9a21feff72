package br.com.zenmeren.dfe.vaccinne.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean com a configuracao de um provider: sigla, credenciais e servicos
 */
public class VaccineProviderConfigurationBean {
	private String sigla;

	private String user;

	private String senha;

	/**
	 * Starts empty, so getServico returns null before setServicos is called.
	 */
	private List<VaccineProviderService> servicos = new ArrayList<VaccineProviderService>();

	/**
	 * @return o servico com o nome informado, ou null se ele nao estiver configurado
	 */
	public VaccineProviderService getServico(String nome) {
		// Linear search; the first service whose name is equal wins.
		for (VaccineProviderService servico : servicos) {
			if (servico.getNome().equals(nome)) {
				return servico;
			}
		}
		return null;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setServicos(List<VaccineProviderService> servicos) {
		this.servicos = servicos;
	}
}
