package br.com.zenmeren.sce.client.config;

/**
 * Implementacao-padrao para as configuracoes do cliente SCE - timeout de 10min
 * para os dois servicos e sem redundancia de envio/consulta
 */
public class SCEClientDefaultConfig implements ISCEClientConfig {

	/**
	 * 10 * 60 * 1000 = 600000 ms, that is 10 minutes.
	 */
	private static final int TIMEOUT_DEFAULT_ENVIO_MS = 10 * 60 * 1000;
	private static final int TIMEOUT_DEFAULT_CONSULTA_MS = 10 * 60 * 1000;
	/**
	 * A value of 1 means a single attempt, no redundancy.
	 */
	private static final int RETRIES_DEFAULT_ENVIO = 1;
	private static final int RETRIES_DEFAULT_CONSULTA = 1;

	private Integer timeoutEnvioMs;
	private Integer timeoutConsultaMs;
	private Integer retriesEnvio;
	private Integer retriesConsulta;

	@Override
	/**
	 * Se nao foi setado, retorna 10min (isto e, <code>600000</code> ms)
	 */
	public Integer getTimeoutEnvioMs() {
		// A null field falls back to the default, so this getter never returns null.
		return (this.timeoutEnvioMs != null) ? this.timeoutEnvioMs.intValue() : TIMEOUT_DEFAULT_ENVIO_MS;
	}
	public void setTimeoutEnvioMs(Integer timeoutEnvioMs) {
		this.timeoutEnvioMs = timeoutEnvioMs;
	}

	@Override
	/**
	 * Se nao foi setado, retorna 10min (isto e, <code>600000</code> ms)
	 */
	public Integer getTimeoutConsultaMs() {
		return (this.timeoutConsultaMs != null) ? this.timeoutConsultaMs.intValue() : TIMEOUT_DEFAULT_CONSULTA_MS;
	}
	public void setTimeoutConsultaMs(Integer timeoutConsultaMs) {
		this.timeoutConsultaMs = timeoutConsultaMs;
	}

	@Override
	/**
	 * Se nao foi setado, retorna <code>1</code> (que significa sem redundancia)
	 */
	public Integer getRetriesEnvio() {
		return (this.retriesEnvio != null) ? this.retriesEnvio.intValue() : RETRIES_DEFAULT_ENVIO;
	}
	public void setRetriesEnvio(Integer retriesEnvio) {
		this.retriesEnvio = retriesEnvio;
	}

	@Override
	/**
	 * Se nao foi setado, retorna <code>1</code> (que significa sem redundancia)
	 */
	public Integer getRetriesConsulta() {
		return (this.retriesConsulta != null) ? this.retriesConsulta.intValue() : RETRIES_DEFAULT_CONSULTA;
	}
	public void setRetriesConsulta(Integer retriesConsulta) {
		this.retriesConsulta = retriesConsulta;
	}
}
