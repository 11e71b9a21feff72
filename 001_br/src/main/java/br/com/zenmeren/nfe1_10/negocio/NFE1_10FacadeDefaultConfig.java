/*
 * Adds the IMEFacadeConfig type to the inherited NF-e 1.10 timing defaults, declaring no members.
 */
package br.com.zenmeren.nfe1_10.negocio;

import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;

public class NFE1_10FacadeDefaultConfig extends NComunicacaoNFE1_10DefaultConfig implements IMEFacadeConfig {
}
