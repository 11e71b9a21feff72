package br.com.zenmeren.dfe.vaccinne;

/**
 * Interface base para o Vaccine DFe. Todas as demais interfaces de Vaccine DFe
 * devem herdar desta.
 */
public interface IVaccineDFe {
	// por enquanto nao existe nenhum metodo comum aos DFes
}
