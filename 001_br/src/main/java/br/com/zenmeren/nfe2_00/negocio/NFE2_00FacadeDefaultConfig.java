/*
 * Reuses the 1.10 facade default configuration unchanged and adds nothing of its own.
 */
package br.com.zenmeren.nfe2_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NFE1_10FacadeDefaultConfig;

public class NFE2_00FacadeDefaultConfig extends NFE1_10FacadeDefaultConfig {

}
