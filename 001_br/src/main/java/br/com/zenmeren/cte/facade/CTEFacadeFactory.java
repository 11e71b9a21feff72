package br.com.zenmeren.cte.facade;

import br.com.zenmeren.cte4_00.facade.Cte4_00Facade;
import br.com.zenmeren.cte4_00.facade.Cte4_00FacadeAdapter;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Facade para manipulação de Documento de Transporte Eletrônico
 *
 */
public class CTEFacadeFactory {
	/**
	 * Construtor não público para evitar inicialização direta
	 */
	private CTEFacadeFactory() {

	}

	/**
	 * Obtem uma {@link CTEFacade} de acordo com a versão do layout desejado e
	 * UF emissora e ambiente de emissão
	 *
	 * @param versao
	 *            Versão do layout desejado
	 * @param uf
	 *            UF emissora utilizada
	 * @param ambiente
	 *            Ambiente de emissão utilizado
	 * @return CTEFacade para ser utilizada
	 */
	public static CTEFacade getFacade(VERSAO_ME versao, UF uf,
	                                  TIPO_AMBIENTE ambiente) {
		// Every listed version, from 1.02 up to 3.00 and OS 3.00, gets the same 4.00 facade in an
		// adapter. Only versions not listed reach the exception. A null versao throws
		// NullPointerException from the switch.
		switch (versao) {
		case CTE_3_00:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		case CTE_4_00:
		case CTE_OS_3_00:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		case CTE_1_04:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		case CTE_1_03:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		case CTE_1_02:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		case CTE_2_00:
			return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacade(uf, ambiente));
		default:
			throw new NotImplementedException("CTEFacade não disponível para esta versão: " + versao.getVersao());
		}
	}

	/**
	 * The version is never used to choose. Any non-null value, even one getFacade rejects, gets
	 * the national-environment 4.00 facade. A null value still throws NullPointerException.
	 */
	public static CTEFacade getFacadeAmbienteNacional(VERSAO_ME versao, TIPO_AMBIENTE ambiente) {
		switch (versao) {
			default:
				return new Cte4_00FacadeAdapter(Cte4_00Facade.getFacadeAmbienteNacional(ambiente));
		}
	}
}
