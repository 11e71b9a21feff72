package br.com.zenmeren.dfe.vaccinne.providers.systax;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;

/**
 * Interface que herda de {@link IVaccineReturn}, para os retornos 
 * da Systax 
 */
public interface SystaxVaccineReturn extends IVaccineReturn { }
