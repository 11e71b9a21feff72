/*
 * Inherits every default from the 3.10 communication config and adds no members.
 */
package br.com.zenmeren.nfe4_00.negocio;

import br.com.zenmeren.nfe3_10.negocio.NComunicacaoNFE3_10DefaultConfig;

public class NComunicacaoNFE4_00DefaultConfig extends NComunicacaoNFE3_10DefaultConfig {
}
