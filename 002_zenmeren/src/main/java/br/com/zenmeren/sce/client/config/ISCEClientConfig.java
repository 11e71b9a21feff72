/*
 * Supplies millisecond timeouts and retry counts for sending and querying.
 */
package br.com.zenmeren.sce.client.config;

public interface ISCEClientConfig {

	public Integer getTimeoutEnvioMs();

	public Integer getTimeoutConsultaMs();

	public Integer getRetriesEnvio();

	public Integer getRetriesConsulta();
}
