/*
 * Sends one SEFAZ web-service request per call and returns the response XML as a string, or throws
 * when the call fails. Each public send variant picks a service and, unless given, the retry count
 * and timeout from the client configuration, then delegates to the five-argument send. That method
 * resolves the URL from the environment configuration and builds the Axis locator, stub and
 * message wrapper by reflection. It then invokes the service method until it gets a usable answer
 * or runs out of attempts.
 */
package br.com.zenmeren.nfe3_10.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe3_10.client.ambiente.NFE3_10AmbienteConfig;
import br.com.zenmeren.ws.nfe.client.NFEClientDefaultConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

/**
 * Cliente que faz a chamada para os Web Services da Sefaz.
 *
 */
public class NFE3_10Client {

	private static final Logger LOGGER = Logger.getLogger(NFE3_10Client.class);

	private static final String PACKAGE_WS_NFE3 = "br.inf.portalfiscal.www.nfe.wsdl.";

	/**
	 * Not null after the constructor or setClientConfig, both of which fall back to
	 * NFEClientDefaultConfig; the short send variants read retries and timeouts from it on every
	 * call.
	 */
	private IClientConfig clientConfig;

	/**
	 * Supplies the endpoint URL for each service in send.
	 */
	protected IAmbienteConfig ambienteConfig;

	protected NFE3_10Client(IAmbienteConfig ambienteConfig) {
		this(ambienteConfig, null);
	}

	protected NFE3_10Client(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		super();
		this.ambienteConfig = ambienteConfig;
		// A null configuration means default timeouts and retries, so later reads of clientConfig
		// need no null check.
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	/**
	 * Cria uma nova instancia do cliente, utilizando a configuracao de timeouts
	 * e retries default.
	 */
	public static NFE3_10Client newInstance(IAmbienteConfig ambienteConfig) {
		return new NFE3_10Client(ambienteConfig);
	}

	/**
	 * Cria uma nova instancia do cliente.
	 */
	public static NFE3_10Client newInstance(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		return new NFE3_10Client(ambienteConfig, clientConfig);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.AUTORIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		// Batch submission takes the reception retries and timeout, while most other short
		// variants use the synchronous-service settings.
		return this.sendLote(cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.RET_AUTORIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaLote(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * The caller chooses the service descriptor here instead of a fixed SERVICOS constant; retries
	 * and timeout come from the synchronous settings.
	 */
	public String sendConsultaStatServ(IServicoDFe servico, MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	@Deprecated
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.CONSULTA_NF, cabecalho, dados, retries, timeout);
	}

	@Deprecated
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaNota(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaDestinatario(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.CONSULTA_DEST, cabecalho, dados, retries, timeout);
	}

	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendDistribuicaoDFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.DIST_DFE_INT, cabecalho, dados, retries, timeout);
	}

	public String sendDownloadNF(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendDownloadNF(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendDownloadNF(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.DOWNLOAD_NF, cabecalho, dados, retries, timeout);
	}

	public String sendCancelamento(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendCancelamento(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.CANCELAMENTO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return this.sendConsultaCadastro(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return send(NFE3_10AmbienteConfig.SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
	}

	/**
	 * Same as the other inutilization variants, but the caller supplies the service descriptor.
	 */
	public String sendInutilizacao(IServicoDFe servico, MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendInutilizacao(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendEventoNFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE3_10AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}

	public String sendEventoNFe(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendEventoNFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Uses the reception settings, the same ones sendLote uses, for an arbitrary service.
	 */
	public String send(IServicoDFe servico, MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(servico, cabecalho, dados, clientConfig.getRetriesRecepcao(),
				clientConfig.getTimeoutRecepcaoMs());
	}

	/**
	 * Every other send variant in this class ends here through a call on this, so a subclass
	 * overriding this method intercepts all of them.
	 */
	@Metric
	public String send(IServicoDFe servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		String strReturn = null;
		// The environment configuration maps the service to its URL string; a malformed value is a
		// configuration problem, so it is not retried.
		String strurl = ambienteConfig.getURL(servico);
		URL url;
		try {
			url = new URL(strurl);
			LOGGER.debug("URL: " + url.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		try {
			// Locator, stub e mensagem sao obtidos por reflexao a partir do pacote do servico
			Service locator = (Service) Class.forName(
					PACKAGE_WS_NFE3 + servico.getPacote() + "." + servico.getLocator()).newInstance();
			// The locator method takes the endpoint URL and returns the port stub the service
			// method is later called on.
			Method metodoLocator = locator.getClass().getMethod(servico.getLocatorMethod(), URL.class);
			Stub service = (Stub) metodoLocator.invoke(locator, new Object[]{url});
			// Axis stub timeout in milliseconds, applied to every attempt made through this stub.
			service.setTimeout(timeout);
			// The request wrapper carries dados as its only any-element; it is built once and
			// reused unchanged on each attempt.
			Object nfeDadosMsg = Class.forName(PACKAGE_WS_NFE3 + servico.getPacote() + "." + "NfeDadosMsg").newInstance();
			((AnyContentType) nfeDadosMsg).set_any(new MessageElement[]{dados});
			// The service method is looked up with parameters (MessageElement, wrapper class),
			// matching the cabecalho and wrapper passed on invoke.
			Method metodoServico = service.getClass().getMethod(servico.getMetodo(), MessageElement.class,
					nfeDadosMsg.getClass());

			// With retries of zero or less the loop body never runs and the method returns null
			// without contacting the server.
			for (int tentativa = 0; tentativa < retries; ++tentativa) {
				try {
					LOGGER.debug("CABECALHO ENVIADO:\n" + (cabecalho != null ? cabecalho.toString() : "SEM CABE\u00c7ALHO"));
					LOGGER.debug("XML ENVIADO:\n" + dados.toString());
					// Reflection wraps any exception thrown by the stub in
					// InvocationTargetException, which the catch below unwraps.
					Object retorno = metodoServico.invoke(service, new Object[]{cabecalho, nfeDadosMsg});
					if (retorno != null) {
						if (((AnyContentType) retorno).get_any() != null
								&& ((AnyContentType) retorno).get_any().length != 0) {
							if (((AnyContentType) retorno).get_any()[0] != null) {
								// Only the first element of the response is read; on success the
								// loop stops and the string is returned.
								strReturn = ((AnyContentType) retorno).get_any()[0].getAsString();
								LOGGER.debug("XML RETORNADO:\n" + strReturn);
								break;
							}

							LOGGER.debug("get_any().length:" + ((AnyContentType) retorno).get_any().length);
							// ServiceExceptions thrown for invalid or empty replies are not caught
							// inside the loop, so they end the call on the first attempt without
							// retrying.
							throw new ServiceException("SEFAZ deu retorno invalido: " + ((AnyContentType) retorno).toString());
						}
						throw new ServiceException("SEFAZ deu retorno invalido (get_any veio null): " + ((AnyContentType) retorno).toString());
					}

					throw new ServiceException("SEFAZ deu retorno vazio");
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RemoteException) {
						// Only RemoteException causes are retried; with retries = 3, attempts 0
						// and 1 are logged as warnings and attempt 2 rethrows the cause.
						if (tentativa == retries-1) {
							throw (RemoteException) cause;
						} else {
							LOGGER.warn("Erro no envio na tentativa " + (tentativa+1) + " de " + retries + ": " + cause.getMessage(), cause);
						}
					} else {
						// Any other cause leaves as the InvocationTargetException itself, which
						// the generic catch below turns into a RuntimeException.
						throw e;
					}
				}
			}

			return strReturn;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (ServiceException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setClientConfig(IClientConfig clientConfig) {
		// Same null fallback as the constructor; only later calls that read the configuration see
		// the change.
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	public IAmbienteConfig getAmbienteConfig() {
		return ambienteConfig;
	}

	static {
		// Runs once when the class loads, setting the SOAP character encoding JVM-wide before any
		// request is built.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}
}
