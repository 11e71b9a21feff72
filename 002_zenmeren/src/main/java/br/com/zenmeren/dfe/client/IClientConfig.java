package br.com.zenmeren.dfe.client;

/**
 * Contém os parâmetros de configuração <code>default</code> de timeout, retries
 * e número de retentativas dos clientes.
 *
 */
public interface IClientConfig {

	/**
	 * Retorna o timeout em milissegundo para os serviços síncronos (menores
	 * comunicações).
	 * <p>
	 * E.g.: consulta de operacionalidade, consulta XML de DF-E exemplo,
	 * consulta recibo, cancelamento DFE, etc.
	 */
	public int getTimeoutServicosSincronosMs();

	/** Retorna o timeout em milissegundo para o serviço de recepção de DFE. */
	public int getTimeoutRecepcaoMs();

	/**
	 * Número de tentativas para tentar enviar o documento fiscal para os
	 * serviços síncronos (menores comunicações).
	 * <p>
	 * E.g.: consulta de operacionalidade, consulta XML de DFe exemplo,
	 * cancelamento DFE, etc.
	 * <p>
	 * Podem ser zero (0).
	 */
	public int getRetriesServicosSincronos();

	/**
	 * Número de tentativas para tentar enviar o documento fiscal para o serviço
	 * de recepção de DFE.
	 * <p>
	 * Pode ser zero (0).
	 */
	public int getRetriesRecepcao();
}
