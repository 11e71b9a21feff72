package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;

/**
 * Retorna do Vaccine específico da NTK. Aqui onde, em caso de necessidade
 * de especificar alguma nuance do Vaccine da NTK, pode ser implementado.
 */
public interface NTKVaccineNFeReturn extends IVaccineReturn {
}
