/*
 * Communication defaults for MDF-e 3.00, inheriting every setting from
 * NComunicacaoNFE1_10DefaultConfig.
 */
package br.com.zenmeren.mdfe3_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10DefaultConfig;

public class NComunicacaoMDFe3_00DefaultConfig extends NComunicacaoNFE1_10DefaultConfig {
    
}
