/*
 * Default configuration for the MDF-e 3.00 facade, inheriting every setting from the 1.00
 * configuration.
 */
package br.com.zenmeren.mdfe3_00.facade;

import br.com.zenmeren.mdfe1_00.facade.MDFE1_00FacadeDefaultConfig;

public class MDFE3_00FacadeDefaultConfig extends MDFE1_00FacadeDefaultConfig {
    
}
