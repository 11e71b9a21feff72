package br.com.zenmeren.dfe.vaccinne.model;

import java.util.List;

/**
 * Read-only view of one occurrence reported by a provider in an audit return.
 */
public interface IVaccineOccurrence {
	public Long getSequencialOcorrencia();

	/**
	 * Código que identifica a ocorrência, segundo critérios do provider
	 */
	public String getIdentificacaoOcorrencia();

	/**
	 * Nome da ocorrência segundo critérios próprios do provider
	 */
	public String getNomeOcorrencia();

	/**
	 * Descrição da ocorrência
	 */
	public String getDescricaoOcorrencia();

	/**
	 * Indica o tipo de tag XML iniciando a ocorrência
	 */
	public Short getNItemXml();

	/**
	 * Mensagem que identifica o item XML
	 */
	public String getInfoXml();

	/**
	 * Lista de sugestões
	 */
	public List<String> getSugestoes();

	/**
	 * XML - Todas as informações referentes ao item vinculado. É através desse XML
	 * que a integradora poderá localizar o trecho xml na nota fiscal.
	 */
	public String getXml();
}
