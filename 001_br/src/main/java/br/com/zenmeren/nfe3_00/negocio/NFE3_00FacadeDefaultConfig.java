/*
 * Deprecated 3.00 facade config that adds nothing to NFE1_10FacadeDefaultConfig and inherits it
 * unchanged.
 */
package br.com.zenmeren.nfe3_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NFE1_10FacadeDefaultConfig;

@Deprecated
public class NFE3_00FacadeDefaultConfig
	extends NFE1_10FacadeDefaultConfig
{

}
