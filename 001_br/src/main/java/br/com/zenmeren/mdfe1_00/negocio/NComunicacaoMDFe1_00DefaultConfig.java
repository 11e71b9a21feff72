package br.com.zenmeren.mdfe1_00.negocio;

import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10DefaultConfig;

/**
 * Implementacao default das configuracoes de comunicacao.
 * 
 */
public class NComunicacaoMDFe1_00DefaultConfig extends NComunicacaoNFE1_10DefaultConfig{
}
