/*
 * Empty subclass of FacadeConfigME, so every setting comes unchanged from the parent.
 */
package br.com.zenmeren.nfe3_10.negocio;

import oobj.nfe.util.FacadeConfigME;

public class NComunicacaoNFE3_10DefaultConfig extends FacadeConfigME {

}
