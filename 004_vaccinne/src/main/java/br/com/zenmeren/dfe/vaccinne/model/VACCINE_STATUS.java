package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoDeterminadoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;

/**
 * Possíveis códigos de retorno do serviço de Vaccine do WS.
 */
public enum VACCINE_STATUS {
	DFE_OK(0, "Sem Ocorrências", "DF-e sem nenhuma sugestão ou crítica fiscal"),
	DFE_COM_SUGESTOES(1, "Com Sugestões", "DF-e com ao menos uma sugestão de escrituração fiscal"),
	DFE_COM_CRITICAS(2, "Com Críticas", "DF-e com ao menos uma crítica de escrituração fiscal"),
	/**
	 * Code 3 is unused, so fromCodigo(3) throws.
	 */
	DFE_SEM_VACCINE(4, "Sem Diagnóstico", "DF-e sem vaccine aplicado");
	
	private int codigoVaccineStatus;
	private String resumoVaccineStatus;
	private String descricaoVaccineStatus;
	
	VACCINE_STATUS(int codigoVaccineStatus, String resumoVaccineStatus, String descricaoVaccineStatus) {
		this.codigoVaccineStatus = codigoVaccineStatus;
		this.resumoVaccineStatus = resumoVaccineStatus;
		this.descricaoVaccineStatus = descricaoVaccineStatus;
	}
	
	/**
	 * Retorna o vaccineStatus a partir da quantidade de sugestoes e criticas recebidas do WS
	 */
	public static VACCINE_STATUS fromQuantidadeSugestoesECriticas(Integer quantidadeSugestoes, Integer quantidadeCriticas) throws VaccineStatusNaoDeterminadoException {
		// Both counts null means no diagnosis was produced; only one null is inconsistent and
		// throws.
		if(quantidadeSugestoes == null && quantidadeCriticas == null) {
			return DFE_SEM_VACCINE;
		}
		else if(quantidadeSugestoes != null && quantidadeCriticas != null) {
			return fromQuantidadeSugestoesECriticasNaoNulos(quantidadeSugestoes, quantidadeCriticas);
		} else {
			throw new VaccineStatusNaoDeterminadoException();
		}
	}
	
	private static VACCINE_STATUS fromQuantidadeSugestoesECriticasNaoNulos(Integer quantidadeSugestoes, Integer quantidadeCriticas) throws VaccineStatusNaoDeterminadoException {
		// Criticas take precedence: 2 sugestoes and 1 critica give DFE_COM_CRITICAS.
		if(quantidadeSugestoes == 0 && quantidadeCriticas == 0) {
			return DFE_OK;
		} else if (quantidadeCriticas > 0) {
			return DFE_COM_CRITICAS;
		} else if (quantidadeSugestoes > 0) {
			return DFE_COM_SUGESTOES;
		} else {
			// Reached only with a negative count and the other not positive, for example -1 and 0.
			throw new VaccineStatusNaoDeterminadoException();
		}
	}
	
	/**
	 * Retorna o codigoVaccineStatus a partir do codigoStatus recebido do WS
	 */
	public static VACCINE_STATUS fromCodigo(int codigoStatus) throws VaccineStatusNaoReconhecidoException {
		for(VACCINE_STATUS status : values()) {
			if(status.getCodigoStatus() == codigoStatus) {
				return status;
			}
		}
		throw new VaccineStatusNaoReconhecidoException("Vaccine status nao reconhecido: " + codigoStatus);
	}
	
	public int getCodigoStatus() {
		return this.codigoVaccineStatus;
	}
	
	public String getResumo() {
		return this.resumoVaccineStatus;
	}
	
	public boolean isOk() {
		return this == DFE_OK;
	}
	
	/**
	 * Indica se o DFe pode ser reenviado para vaccine.
	 * @return boolean
	 */
	public boolean isPermiteReenvio() {
		// Only an undiagnosed DF-e may be resent; any status with a result does not allow it.
		return this == DFE_SEM_VACCINE;
	}
	
	/**
	 * Indica se o DFe possui ao menos uma ocorrência, seja de crítica ou sugestão
	 * @return boolean
	 */
	public boolean hasOcorrencia() {
		// DFE_OK and DFE_SEM_VACCINE both report no occurrence.
		return hasCritica() || hasSugestao();
	}
	
	/**
	 * Indica se o DFe possui ao menos uma crítica
	 * @return boolean
	 */
	public boolean hasCritica() {
		return this == DFE_COM_CRITICAS;
	}
	
	/**
	 * Indica se o DFe possui ao menos uma sugestão
	 * @return boolean
	 */
	public boolean hasSugestao() {
		return this == DFE_COM_SUGESTOES;
	}
	
	@Override
	public String toString() {
		return "Codigo: " + getCodigoStatus() + " | Descricao: " + getDescricao();
	}

	public String getDescricao() {
		return descricaoVaccineStatus;
	}
}
