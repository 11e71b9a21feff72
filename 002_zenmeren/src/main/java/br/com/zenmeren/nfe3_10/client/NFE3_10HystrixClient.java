/*
 * Subclass that can route each send through a Hystrix command so that calls get a circuit breaker,
 * a bounded thread pool and an execution timeout. When the static flag is off it behaves exactly
 * like its parent. When the flag is on, it groups calls by environment acronym into one thread
 * pool and names each command by environment and service, so each service gets its own circuit.
 */
package br.com.zenmeren.nfe3_10.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;

public class NFE3_10HystrixClient extends NFE3_10Client {

	/**
	 * Global mutable switch read on every send; changing it affects all instances from the next
	 * call onward.
	 */
	public static boolean UTILIZA_HYSTRIX = false;
	
	private static final String MODELO = "NFe - ";
	
	/**
	 * Circuit opens only after at least 6 requests within the 300000 ms (five-minute) window, then
	 * rejects calls for 15000 ms before trying again.
	 */
	private static final int QUANTIDADE_MINIMA_REQUESTS_CIRCUITO = 6;
	
	private static final int JANELA_DE_TEMPO_CALCULO_SAUDE = 300000;
	
	private static final int TEMPO_PARADO_APOS_ABRIR_CIRCUITO = 15000;

	/**
	 * Queue size and rejection threshold are both 999, so calls queue when all threads are busy
	 * rather than being rejected early.
	 */
	private static final int QUEUE_SIZE_GIGANTE = 999;
	
	private static final int TEMPO_REDUCAO_THREAD_POOL = 2;
	
	private static final int TAMANHO_MAXIMO_THREAD_POOL = 10;

	private static final int TAMANHO_MINIMO_THREAD_POOL = 5;
	
	public static NFE3_10Client newInstance(IAmbienteConfig ambienteConfig) {
		return new NFE3_10HystrixClient(ambienteConfig);
	}	

	public static NFE3_10Client newInstance(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		return new NFE3_10HystrixClient(ambienteConfig, clientConfig);
	}	

	private NFE3_10HystrixClient(IAmbienteConfig ambienteConfig) {
		super(ambienteConfig);
	}

	private NFE3_10HystrixClient(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		super(ambienteConfig, clientConfig);
	}
	
	/**
	 * Because the parent's convenience methods call send on this, every one of them passes through
	 * this override.
	 */
	@Override
	public String send(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement dados, final int retries, final int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		if (!UTILIZA_HYSTRIX) {
			return super.send(servico, cabecalho, dados, retries, timeout);
		}
		
		HystrixCommand.Setter parametrosCommand = construirParametrosCommand(servico, timeout);
		HystrixCommand<String> command = new HystrixCommand<String>(parametrosCommand) {
			@Override
			protected String run() throws Exception {
				// The qualified super call runs the parent's reflective send inside the Hystrix
				// worker thread, keeping the retry loop within a single command.
				return NFE3_10HystrixClient.super.send(servico, cabecalho, dados, retries, timeout);
			}
		};
		// Blocks until the command finishes; errors, timeouts and short-circuits come back as
		// Hystrix's runtime exception rather than the declared checked exceptions.
		return command.execute();
	}

	private HystrixCommand.Setter construirParametrosCommand(IServicoDFe servico, int timeout) {
		// The group key also names the thread pool, so all services of one environment share the
		// five-to-ten-thread pool.
		return HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(getPoolName(servico)))
				.andCommandKey(HystrixCommandKey.Factory.asKey(getCommandName(servico)))
				.andCommandPropertiesDefaults(getCommandProperties(timeout))
				.andThreadPoolPropertiesDefaults(getTheadPoolProperties());
	}
	
	private String getCommandName(IServicoDFe servico) {
		return MODELO + getAmbienteConfig().getSigla() + " - " + servico.getName();
	}
	
	private String getPoolName(IServicoDFe servico) {
		return MODELO + getAmbienteConfig().getSigla();
	}

	private HystrixCommandProperties.Setter getCommandProperties(int timeout) {
		HystrixCommandProperties.Setter setter = HystrixCommandProperties.Setter();
		// The command timeout equals the stub timeout, so Hystrix may cut off a call that is still
		// inside its retry attempts.
		setter.withExecutionTimeoutEnabled(true)
			.withCircuitBreakerEnabled(true)
			.withCircuitBreakerSleepWindowInMilliseconds(TEMPO_PARADO_APOS_ABRIR_CIRCUITO)
			.withMetricsRollingStatisticalWindowInMilliseconds(JANELA_DE_TEMPO_CALCULO_SAUDE)
			.withCircuitBreakerRequestVolumeThreshold(QUANTIDADE_MINIMA_REQUESTS_CIRCUITO)
			.withExecutionTimeoutInMilliseconds(timeout);
		return setter;
	}

	private HystrixThreadPoolProperties.Setter getTheadPoolProperties() {
		HystrixThreadPoolProperties.Setter setter = HystrixThreadPoolProperties.Setter();
		// Core size 5 may grow to 10 threads; idle threads above the core are released after 2
		// minutes.
		return setter.withCoreSize(TAMANHO_MINIMO_THREAD_POOL)
			.withMaximumSize(TAMANHO_MAXIMO_THREAD_POOL)
			.withAllowMaximumSizeToDivergeFromCoreSize(true)
			.withKeepAliveTimeMinutes(TEMPO_REDUCAO_THREAD_POOL)
			.withMaxQueueSize(QUEUE_SIZE_GIGANTE)
			.withQueueSizeRejectionThreshold(QUEUE_SIZE_GIGANTE);
	}	
}
