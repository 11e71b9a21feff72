package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;

/**
 * Interface que herda de {@link IVaccineOccurrence}, implementada pelas 
 * ocorrências de retorno da Systax 
 */
public interface SystaxVaccineOccurrence extends IVaccineOccurrence { }
