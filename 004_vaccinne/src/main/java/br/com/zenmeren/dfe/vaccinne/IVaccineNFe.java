package br.com.zenmeren.dfe.vaccinne;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;

/**
 * Interface base para o Vaccine NFe.
 */
public interface IVaccineNFe extends IVaccineDFe {

	/**
	 * Audita uma NFe, consultando a situacao da mesma na SEFAZ.
	 * 
	 * @param accessKey
	 *            A chave de acesso da NFe
	 * @param statusTryCount
	 *            A quantidade de tentativas de consulta para uma situacao de
	 *            nota ainda nao determinada
	 * @return O retorno da auditoria da NFe
	 * @throws VaccineException
	 *             Caso ocorra algum erro
	 */
	IVaccineReturn auditarNFe(String accessKey, int statusTryCount) throws VaccineException;

	/**
	 * Audita uma NFe processada, consultando a situacao da mesma na SEFAZ.
	 * 
	 * @param accessKey
	 *            A chave de acesso da NFe
	 * @param statusTryCount
	 *            A quantidade de tentativas de consulta para uma situacao de
	 *            nota ainda nao determinada
	 * @return O retorno da auditoria da NFe
	 * @throws VaccineException
	 *             Caso ocorra algum erro
	 */
	IVaccineReturn auditarProcNFe(String accessKey, int statusTryCount) throws VaccineException;
}
