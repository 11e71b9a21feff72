/*
 * Reuses NFE1_10FacadeDefaultConfig unchanged as the MDF-e default configuration.
 */
package br.com.zenmeren.mdfe1_00.facade;

import br.com.zenmeren.nfe1_10.negocio.NFE1_10FacadeDefaultConfig;

public class MDFE1_00FacadeDefaultConfig extends NFE1_10FacadeDefaultConfig {
	// empty implementation
}
