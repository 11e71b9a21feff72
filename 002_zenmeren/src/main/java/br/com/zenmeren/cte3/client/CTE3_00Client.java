/*
 * Sends CT-e SOAP requests through Axis stubs that are found entirely by reflection. Each public
 * send method picks a SERVICOS entry and either takes explicit retries and a timeout or reads them
 * from the client config. The core send resolves the endpoint URL from the environment config and
 * builds the locator and stub once. It then builds the payload wrapper and invokes the service
 * method on each attempt, retrying only on remote failures. The reply is checked for a non-null
 * first element and returned as that element's XML string.
 */
package br.com.zenmeren.cte3.client;

import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteConfig.SERVICOS;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.metric.Metric;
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
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class CTE3_00Client {
	private static final Logger LOGGER;

	/**
	 * Root package of the generated WSDL classes; each service's package, locator and payload
	 * class names are appended to it.
	 */
	private static final String PACKAGE_WS_CTE_3_00 = "br.inf.portalfiscal.www.cte.wsdl.";

	/**
	 * Supplies retries and timeouts to the overloads that lack them; it is never null, since the
	 * constructor and the setter both substitute NFEClientDefaultConfig.
	 */
	private IClientConfig cteClientConfig;
	
	/**
	 * Maps each SERVICOS entry to its endpoint URL string, read in createUrl on every send.
	 */
	protected IAmbienteConfig cteAmbienteConfig;

	public CTE3_00Client(IAmbienteConfig ambiente) {
		this(ambiente, null);
	}

	public CTE3_00Client(IAmbienteConfig cteAmbienteConfig, IClientConfig clientConfig) {
		this.cteAmbienteConfig = cteAmbienteConfig;

		this.cteClientConfig = (clientConfig == null ? new NFEClientDefaultConfig(): clientConfig);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		// Lot submission is the only named operation that uses the reception retries and timeout;
		// the other named overloads use the synchronous-service values.
		return sendLote(cabecalho, dados, cteClientConfig.getRetriesRecepcao(), cteClientConfig.getTimeoutRecepcaoMs());
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaLote(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaStatServ(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.CONSULTA_CT, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaNota(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendEvento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}
	
	public String sendEvento(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return sendEvento(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}
	
	public String sendCancelamento(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return sendCancelamento(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}
	
	public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		throw new NotImplementedException("Implentar para evento de cancelamento");
	}
	
	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return sendConsultaCadastro(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}
	
	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return send(SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return sendInutilizacao(cabecalho, dados, cteClientConfig.getRetriesServicosSincronos(), cteClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Like sendLote, this uses the reception retries and timeout whatever service is passed.
	 */
	public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, cteClientConfig.getRetriesRecepcao(), cteClientConfig.getTimeoutRecepcaoMs());
	}
	
	@Metric
	public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {

		// The URL is resolved outside the try, so a malformed URL reaches the caller as
		// createUrl's RuntimeException and is not wrapped again.
		URL url = createUrl(servico);

		String retornoXml = null;

		try {
			// The stub and its timeout are created once and reused by every attempt; only the
			// payload wrapper is rebuilt per attempt.
			Stub stub = getService(servico, timeout, url);

			// If retries is zero or less, the loop never runs and null is returned.
			for (int i = 0; i < retries; i++) {
				try {
					Object respostaSefaz = send(servico, cabecalho, dados, stub);
					// validarRetornoSefaz has already confirmed that get_any() has a non-null
					// first element; only that first element's XML is returned.
					retornoXml = ((AnyContentType) respostaSefaz).get_any()[0].getAsString();

					LOGGER.debug("XML RETORNADO:\n" + retornoXml);
					return retornoXml;
				} catch (InvocationTargetException e) {
					// Somente falhas remotas geram nova tentativa
					Throwable cause = e.getCause();
					if (cause instanceof RemoteException) {
						// Example: with retries set to 3, remote failures on attempts 1 and 2 are
						// logged as warnings, and a failure on the third attempt rethrows the
						// unwrapped RemoteException.
						if (i == retries - 1)
							throw (RemoteException) cause;

						LOGGER.warn("Erro no envio na tentativa " + (i + 1) + " de " + retries + ": " + cause.getMessage(), cause);
					} else {
						// Any other cause is rethrown as the InvocationTargetException, which the
						// outer catch wraps in a RuntimeException.
						throw e;
					}

				}
			}

		} catch (RuntimeException | SocketTimeoutException |  ServiceException | RemoteException e) {
			// Declared and unchecked exceptions pass through unchanged, while reflective failures
			// such as ClassNotFoundException or NoSuchMethodException are wrapped below.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return retornoXml;
	}

	private Stub getService(SERVICOS servico, int timeout, URL url)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// The locator class name is built from the service's package and locator name, and the
		// port getter is get plus the package plus Soap12; for package P that is getPSoap12(URL).
		Class<?> locatorClass = Class.forName(PACKAGE_WS_CTE_3_00 + servico.getPacote() + "." + servico.getLocator());
		Service locator = (Service) locatorClass.newInstance();
		Method metodoLocator = locator.getClass().getMethod("get" + servico.getPacote() + "Soap12", URL.class);
		Stub stub = (Stub) metodoLocator.invoke(locator, url);
		// Axis applies this timeout, in milliseconds, to each call made through the stub.
		stub.setTimeout(timeout);
		return stub;
	}

	private Object send(SERVICOS servico, MessageElement cabecalho, MessageElement dados, Stub stub) throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, NoSuchMethodException, InvocationTargetException, ServiceException {
		// Each service's payload class is named CteDadosMsg inside that service's package, and it
		// must extend AnyContentType so the XML can be set as its any content.
		Class<?> dadosClass = Class.forName(PACKAGE_WS_CTE_3_00 + servico.getPacote() + "." + "CteDadosMsg");
		AnyContentType cteDadosMsg = (AnyContentType) dadosClass.newInstance();
		cteDadosMsg.set_any(new MessageElement[] { dados });
		LOGGER.debug("CABEÇALHO ENVIADO:\n" + cabecalho.toString());
		LOGGER.debug("XML ENVIADO:\n" + dados.toString());
		// The method name comes from SERVICOS and the parameters are the header element and the
		// payload class; any exception the method throws arrives wrapped in
		// InvocationTargetException from invoke.
		Method metodoServico = stub.getClass().getMethod(servico.getMetodo(), MessageElement.class, cteDadosMsg.getClass());
		Object retorno = metodoServico.invoke(stub, cabecalho, cteDadosMsg);

		validarRetornoSefaz(retorno);

		return retorno;
	}

	/**
	 * Turns a null response, a null or empty any array, or a null first element into a
	 * ServiceException, and send does not retry that exception.
	 */
	private void validarRetornoSefaz(Object retorno) throws ServiceException {
		if (retorno == null) {
			throw new ServiceException("SEFAZ deu retorno vazio");
		}
		if (((AnyContentType) retorno).get_any() == null || ((AnyContentType) retorno).get_any().length == 0) {
			throw new ServiceException("SEFAZ deu retorno invalido (get_any veio null): " + retorno.toString());
		}
		if (((AnyContentType) retorno).get_any()[0] == null) {
			LOGGER.debug("get_any().length:" + ((AnyContentType) retorno).get_any().length);
			throw new ServiceException("SEFAZ deu retorno invalido: " + retorno.toString());
		}
	}

	private URL createUrl(SERVICOS servico) {
		// A malformed string becomes an unchecked RuntimeException, so callers never see
		// MalformedURLException.
		String strurl = this.cteAmbienteConfig.getURL(servico);
		try {
			URL url = new URL(strurl);
			LOGGER.debug("URL: " + url.toString());
			return url;
		} catch (MalformedURLException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	public void setCTE3ClientConfig(IClientConfig nfeClientConfig) {
		// Passing null restores the default config rather than leaving the field null.
		this.cteClientConfig =nfeClientConfig == null ? new NFEClientDefaultConfig(): nfeClientConfig;
	}
	
	public IAmbienteConfig getAmbienteConfig() {
		return this.cteAmbienteConfig;
	}

	static {
		LOGGER = Logger.getLogger(CTE3_00Client.class);
		// Set once at class load, before any request is built, so SOAP messages use UTF-8 across
		// the whole JVM and not only in this client.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}

}
