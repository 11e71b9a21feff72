/*
 * Marker interface that adds nothing beyond the communication configuration it inherits.
 */
package br.com.zenmeren.dfe.negocio;

public interface IMEFacadeConfig extends INComunicacaoMEConfig {
}
