package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;

/**
 * Representa o retorno completo da operacao de auditoria do Tax Vision Vaccine API
 *
 */
public interface TaxVisionVaccineReturn extends IVaccineReturn {

}
