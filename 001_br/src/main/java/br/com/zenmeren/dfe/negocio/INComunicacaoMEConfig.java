/*
 * Extends the client configuration with two integer getters that every implementation must supply.
 */
package br.com.zenmeren.dfe.negocio;

import br.com.zenmeren.dfe.client.IClientConfig;

public interface INComunicacaoMEConfig extends IClientConfig {

    int getTempoMaximoProcessamentoSeg();

    int getIntervaloConsultasSeg();
}
