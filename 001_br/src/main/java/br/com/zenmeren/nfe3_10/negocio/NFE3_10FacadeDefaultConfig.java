/*
 * Adds nothing to FacadeConfigME, so it behaves exactly like its parent class.
 */
package br.com.zenmeren.nfe3_10.negocio;

import oobj.nfe.util.FacadeConfigME;

public class NFE3_10FacadeDefaultConfig extends FacadeConfigME {

}
