/*
 * Adds no members to IVaccineOccurrence; it only types occurrences that come from Tax Vision.
 */
package br.com.zenmeren.dfe.vaccinne.providers.taxvision;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;

public interface TaxVisionVaccineOccurrence extends IVaccineOccurrence {
	
}
