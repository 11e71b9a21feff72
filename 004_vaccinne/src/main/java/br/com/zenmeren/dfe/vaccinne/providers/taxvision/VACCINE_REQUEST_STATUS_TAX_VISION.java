/*
 * Maps Tax Vision numeric request codes to the generic VACCINE_REQUEST_STATUS. Codes 2, 3 and 4
 * all map to FALHA_ESTRUTURAL_XML, so the mapping cannot be reversed.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;

enum VACCINE_REQUEST_STATUS_TAX_VISION {

	PROCESSAMENTO_FINALIZADO_SUCESSO(1, "Documento Validado", VACCINE_REQUEST_STATUS.AUTENTICADO_COM_SUCESSO),
	ESTRUTURA_XML_COM_ERRO(2, "Documento Inválido e não processado", VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML),
	
	
	ESTRUTURA_INVALIDA_DOCUMENTO(3, "Estrutura Inválida do Documento", VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML),
	CAMPOS_OBRIGATORIOS_NAO_INFORMADOS(4, "Campos obrigatórios não foram preenchidos", VACCINE_REQUEST_STATUS.FALHA_ESTRUTURAL_XML),
	USUARIO_NAO_VINCULADOS_A_NENHUMA_EMPRESA(997, "Usuário não vinculado a nenhuma empresa", VACCINE_REQUEST_STATUS.CONTRATO_NAO_CADASTRADO),
	USUARIO_NAO_HABILITADO(998, "Usuário não habilitado", VACCINE_REQUEST_STATUS.CLIENTE_NAO_CADASTRADO),
	USUARIO_NAO_AUTORIZADO(999, "Usuário não autorizado", VACCINE_REQUEST_STATUS.USUARIO_NAO_CADASTRADO);
	
	private Integer codigo;
	private String descricao;
	/**
	 * The generic status reported to callers; descricao is kept alongside it but plays no part in
	 * the lookup.
	 */
	private VACCINE_REQUEST_STATUS vaccineRequestStatus;
	
	private VACCINE_REQUEST_STATUS_TAX_VISION(Integer codigo, String descricao, VACCINE_REQUEST_STATUS vaccineRequestStatus){
		this.codigo = codigo;
		this.descricao = descricao;
		this.vaccineRequestStatus = vaccineRequestStatus;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose code matches. For
	 * example, 998 gives CLIENTE_NAO_CADASTRADO, while 5 throws
	 * VaccineRequestStatusNaoReconhecidoException. The comparison unboxes codigo, so a null code
	 * throws NullPointerException instead.
	 */
	static VACCINE_REQUEST_STATUS getVaccineRequestStatusFromCodigo(Integer codigo) throws VaccineRequestStatusNaoReconhecidoException {
		for (VACCINE_REQUEST_STATUS_TAX_VISION requestTaxVision : VACCINE_REQUEST_STATUS_TAX_VISION.values()) {
			if(codigo == requestTaxVision.getCodigo().intValue())
				return requestTaxVision.getVaccineRequestStatus();
		}
		
		throw new VaccineRequestStatusNaoReconhecidoException("Status nao reconhecido pelo provider da TAX VISION: " + codigo);
	}
	
	Integer getCodigo() {
		return codigo;
	}
	
	VACCINE_REQUEST_STATUS getVaccineRequestStatus() {
		return vaccineRequestStatus;
	}
	
	String getDescricao() {
		return descricao;
	}
}
