/*
 * Deprecated NFe 3.00 communication config that inherits NComunicacaoNFE1_10DefaultConfig
 * unchanged.
 */
package br.com.zenmeren.nfe3_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10DefaultConfig;

@Deprecated
public class NComunicacaoNFE3_00DefaultConfig
	extends NComunicacaoNFE1_10DefaultConfig
{

}
