/*
 * Reuses the 1.10 NComunicacao default configuration unchanged and adds nothing of its own.
 */
package br.com.zenmeren.nfe2_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10DefaultConfig;

public class NComunicacaoNFE2_00DefaultConfig extends NComunicacaoNFE1_10DefaultConfig {

}
