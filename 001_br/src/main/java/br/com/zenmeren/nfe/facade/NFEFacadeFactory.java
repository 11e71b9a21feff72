/*
 * Picks an NFEFacade for a layout version by wrapping a version-specific facade in its adapter.
 * getFacade targets the authority named by a UF and an environment. getFacadeAmbienteNacional
 * targets the national environment, so it takes no UF. Any version not listed in a switch raises
 * NotImplementedException, and a null version fails in the switch itself.
 */
package br.com.zenmeren.nfe.facade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10Facade;
import br.com.zenmeren.nfe3_10.facade.NFCE3_10FacadeAdapter;
import br.com.zenmeren.nfe4_00.facade.NFCE4_00Facade;
import br.com.zenmeren.nfe4_00.facade.NFCE4_00FacadeAdapter;
import br.com.zenmeren.nfe4_00.facade.NFE4_00Facade;
import br.com.zenmeren.nfe4_00.facade.NFE4_00FacadeAdapter;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.NotImplementedException;

public class NFEFacadeFactory {

	private NFEFacadeFactory() {
	}

	/**
	 * Every NF-e layout from 1.07 through 4.00, plus events and download, maps to the 4.00 NF-e
	 * facade. Every NFC-e layout maps to the 4.00 NFC-e facade. The DIST_NFE versions fall to the
	 * default case here.
	 */
	public static NFEFacade getFacade(VERSAO_ME versao, UF orgao, TIPO_AMBIENTE tipoAmbiente) {
		switch (versao) {
			case NFE_1_07:
			case NFE_1_10:
			case NFE_2_00:
			case NFE_3_00:
			case NFE_3_10:
			case NFE_4_00:
			case NFE_EVENTO_1_00:
			case DOWNLOAD_NF_1_00:
				return new NFE4_00FacadeAdapter(NFE4_00Facade.getFacade(orgao, tipoAmbiente));
			case NFCE_3_00:
			case NFCE_3_10:
			case NFCE_4_00:
			case NFCE_EVENTO_1_00:
				return new NFCE4_00FacadeAdapter(NFCE4_00Facade.getFacade(orgao, tipoAmbiente));
			default:
				throw new NotImplementedException("Versao nao suportada: " + versao);
		}
	}

	public static NFEFacade getFacadeAmbienteNacional(VERSAO_ME versao, TIPO_AMBIENTE tipoAmbiente) {
		switch (versao) {
			case NFE_1_07:
			case NFE_1_10:
				// Unlike getFacade, this method rejects the two oldest NF-e layouts and accepts
				// the DIST_NFE versions.
				throw new NotImplementedException("Versao nao suportada: " + versao);
			case NFE_2_00:
			case NFE_3_00:
			case NFE_3_10:
			case NFE_4_00:
			case NFE_EVENTO_1_00:
			case DIST_NFE_1_00:
			case DIST_NFE_1_01:
				return new NFE4_00FacadeAdapter(NFE4_00Facade.getFacadeAmbienteNacional(tipoAmbiente));
			case NFCE_3_00:
			case NFCE_3_10:
			case NFCE_EVENTO_1_00:
				// Older NFC-e layouts and NFC-e events use the 3.10 facade here, and only
				// NFCE_4_00 uses 4.00.
				return new NFCE3_10FacadeAdapter(NFCE3_10Facade.getFacadeAmbienteNacional(tipoAmbiente));
			case NFCE_4_00:
				return new NFCE4_00FacadeAdapter(NFCE4_00Facade.getFacadeAmbienteNacional(tipoAmbiente));
			default:
				throw new NotImplementedException("Versao nao suportada: " + versao);
		}
	}
}
