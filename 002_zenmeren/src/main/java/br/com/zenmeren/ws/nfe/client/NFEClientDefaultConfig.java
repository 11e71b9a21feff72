/*
 * Supplies retry counts and timeouts to NFEClient. Each getter returns the value set through its
 * setter, or a constant when none was set or null was set. Both timeouts default to 600000 ms;
 * synchronous services default to 3 attempts and batch reception to 1.
 */
package br.com.zenmeren.ws.nfe.client;

import br.com.zenmeren.dfe.client.IClientConfig;

public class NFEClientDefaultConfig implements IClientConfig {
	
	private static final int TIMEOUT_DEFAULT_SERVICOS_SINCRONOS = 600000;
	private static final int TIMEOUT_DEFAULT_ENVIO_LOTE = 600000;
	
	private static final int DEFAULT_RETRIES_SINCRONOS = 3;
	private static final int DEFAULT_RETRIES_RECEPCAO = 1;
	
	/**
	 * Boxed so that null can mean "use the default".
	 */
	private Integer retriesServicosSincronos, retriesRecepcao, timeoutRecepcaoMs, timeoutServicosSincronosMs;
	
	public NFEClientDefaultConfig(){
	}

	@Override
	public int getRetriesServicosSincronos() {
		// After setRetriesServicosSincronos(5) this returns 5; after
		// setRetriesServicosSincronos(null) it returns 3 again.
		return (retriesServicosSincronos != null) ? retriesServicosSincronos : DEFAULT_RETRIES_SINCRONOS;
	}

	@Override
	public int getTimeoutRecepcaoMs() {
		return (timeoutRecepcaoMs != null) ? timeoutRecepcaoMs : TIMEOUT_DEFAULT_ENVIO_LOTE;
	}

	@Override
	public int getTimeoutServicosSincronosMs() {
		return (timeoutServicosSincronosMs != null) ? timeoutServicosSincronosMs : TIMEOUT_DEFAULT_SERVICOS_SINCRONOS;
	}

	@Override
	public int getRetriesRecepcao() {
		// Used as the total attempt count in NFEClient.send, so the default 1 sends the batch once
		// with no retry.
		return (retriesRecepcao != null) ? retriesRecepcao : DEFAULT_RETRIES_RECEPCAO;
	}

	public void setRetriesServicosSincronos(Integer retriesServicosSincronos) {
		this.retriesServicosSincronos = retriesServicosSincronos;
	}

	public void setRetriesRecepcao(Integer retriesRecepcao) {
		this.retriesRecepcao = retriesRecepcao;
	}

	public void setTimeoutRecepcaoMs(Integer timeoutRecepcaoMs) {
		this.timeoutRecepcaoMs = timeoutRecepcaoMs;
	}

	public void setTimeoutServicosSincronosMs(Integer timeoutServicosSincronosMs) {
		this.timeoutServicosSincronosMs = timeoutServicosSincronosMs;
	}

}
