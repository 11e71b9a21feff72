/*
 * Inherits every default from the 3.10 facade config and adds no members.
 */
package br.com.zenmeren.nfe4_00.negocio;

import br.com.zenmeren.nfe3_10.negocio.NFE3_10FacadeDefaultConfig;

public class NFE4_00FacadeDefaultConfig extends NFE3_10FacadeDefaultConfig {
}
