package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import java.util.List;

/**
 * Interface que modela a classe de domínio de retorno do Vaccine
 */
public interface IVaccineReturn {
	/**
	 * {@link VACCINE_REQUEST_STATUS}
	 */
	public VACCINE_REQUEST_STATUS getRequestStatus();
	
	/**
	 * {@link VACCINE_STATUS}
	 */
	public VACCINE_STATUS getVaccineStatus();
	
	/**
	 * Numero da Nota Fiscal ou NFC-e
	 */
	public Long getNumeroDFe();
	
	/**
	 * {@link ChaveAcesso}
	 */
	public ChaveAcesso getChaveAcesso();
	
	/**
	 * Caso exista erros, será retornado a mensagem que descreve o problema
	 */
	public String getMensagem();
	
	/**
	 * Número de protocolo retornado pela SEFAZ (< vProtNFe><infProt><nProt>)
	 */
	public Long getProtocolo();
	
	/**
	 * Quantidade de ocorrências criticas
	 */
	public Integer getQuantidadeCriticas();
	
	/**
	 * Quantidade de ocorrências sugestivas
	 */
	public Integer getQuantidadeSugestoes();
	
	/**
	 * Lista de ocorrências
	 */
	public List<? extends IVaccineOccurrence> getOcorrencias();
	
	/**
	 * XML de retorno
	 */
	public String getXmlRetorno();
}
