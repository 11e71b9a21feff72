/*
 * Sends NFe 4.00 SOAP requests through Apache Axis stubs that are located by reflection from a
 * service descriptor. Each public sendX overload fixes the service and, when no retries or timeout
 * are given, takes them from the client configuration, then ends in the five-argument send. That
 * method resolves the endpoint URL from the environment configuration, creates the locator and
 * stub, wraps the payload in the package's NfeDadosMsg, and retries only remote failures. The
 * result is the first element of the response body as XML text.
 */
package br.com.zenmeren.nfe4_00.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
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
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class NFE4_00Client {
	private static final Logger LOGGER = Logger.getLogger(NFE4_00Client.class);

	/**
	 * Base package of the generated WSDL classes; the service's package and class names are
	 * appended to it, so those classes must be on the classpath.
	 */
	private static final String PACKAGE_WS_NFE4 = "br.inf.portalfiscal.www.nfe.wsdl.";

	/**
	 * Never null after construction or setClientConfig, since both put NFEClientDefaultConfig in
	 * place of null.
	 */
	private IClientConfig clientConfig;
	protected IAmbienteConfig ambienteConfig;
	static {
		// This is a JVM-wide system property set when the class loads, so any other code in the
		// process that reads it sees it too.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}

	protected NFE4_00Client(IAmbienteConfig ambienteConfig) {
		this(ambienteConfig, null);
	}

	protected NFE4_00Client(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		this.ambienteConfig = ambienteConfig;
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	public static NFE4_00Client newInstance(IAmbienteConfig ambienteConfig) {
		return new NFE4_00Client(ambienteConfig);
	}

	public static NFE4_00Client newInstance(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		return new NFE4_00Client(ambienteConfig, clientConfig);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.AUTORIZACAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * Batch submission uses the reception retries and timeout, while most other default overloads
	 * use the synchronous-service settings.
	 */
	public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendLote(cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.RET_AUTORIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaLote(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * The caller supplies the service descriptor; only the retry and timeout defaults are fixed
	 * here.
	 */
	public String sendConsultaStatServ(IServicoDFe servico, MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	@Deprecated
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.CONSULTA_NF, cabecalho, dados, retries, timeout);
	}

	@Deprecated
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaNota(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaDestinatario(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.CONSULTA_DEST, cabecalho, dados, retries, timeout);
	}

	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendDistribuicaoDFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.DIST_DFE_INT, cabecalho, dados, retries, timeout);
	}

	public String sendDownloadNF(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendDownloadNF(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendDownloadNF(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.DOWNLOAD_NF, cabecalho, dados, retries, timeout);
	}

	public String sendCancelamento(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendCancelamento(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.CANCELAMENTO, cabecalho, dados, retries, timeout);
	}

	/**
	 * send can switch to the 2.00 stub only when servico is the NFe 4.00 CONSULTA_CAD constant;
	 * any other descriptor passed here is sent as given.
	 */
	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, NFE4_00AmbienteConfig.Servicos servico)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return sendConsultaCadastro(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs(), servico);
	}

	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout, NFE4_00AmbienteConfig.Servicos servico)
			throws SocketTimeoutException, RemoteException, ServiceException {
		return send(servico, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(IServicoDFe servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.INUTILIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendInutilizacao(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendEventoNFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE4_00AmbienteConfig.Servicos.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}

	public String sendEventoNFe(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendEventoNFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Like sendLote, and unlike the other named wrappers, this default overload uses the reception
	 * retries and timeout.
	 */
	public String send(IServicoDFe servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	@Metric
	public String send(IServicoDFe servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException, SocketTimeoutException {
		URL url;
		try {
			// A malformed URL from the environment configuration escapes as an unchecked
			// RuntimeException, not as a ServiceException.
			url = new URL(ambienteConfig.getURL(servico));
			LOGGER.debug("URL: " + url.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		try {
			// BEGIN - gambiarra
			boolean conscadDeveUsarGambiarraDoV2 = false;
			// This is a reference comparison on the constant. When the environment reports stub
			// version 2 or 2.00, the descriptor is swapped for the NFe 2 one, and the request is
			// later sent with the header as a separate argument.
			if (servico == NFE4_00AmbienteConfig.Servicos.CONSULTA_CAD) {
				String versaoStub = ambienteConfig.getVersaoStubConsCad(servico);
				conscadDeveUsarGambiarraDoV2 = "2".equals(versaoStub) || "2.00".equals(versaoStub);
			}

			if (conscadDeveUsarGambiarraDoV2) {
				servico = NFE2AmbienteConfig.SERVICOS.CONSULTA_CAD;
			}
			// END - forçando o uso do consCad 2.00

			Service locator = (Service) Class.forName(PACKAGE_WS_NFE4 + servico.getPacote() + "." + servico.getLocator()).newInstance();
			Method metodoLocator = locator.getClass().getMethod(servico.getLocatorMethod(), URL.class);
			Stub service = (Stub) metodoLocator.invoke(locator, url);

			// Configura os timeouts
			service.setTimeout(timeout);

			// Stays null when retries is zero or negative, because the loop never runs and the
			// method returns it.
			String strReturn = null;
			// Attempts run from 0 to retries-1. With retries 3, remote failures on attempts 0 and
			// 1 are logged as 1 de 3 and 2 de 3, and a third one is rethrown.
			for (int tentativa = 0; tentativa < retries; tentativa++) {
				try {
					// Monta a mensagem de dados
					AnyContentType nfeDadosMsg = (AnyContentType) Class.forName(PACKAGE_WS_NFE4 + servico.getPacote() + "." + "NfeDadosMsg").newInstance();
					nfeDadosMsg.set_any(new MessageElement[] { dados });
					// Envia a solicitação
					LOGGER.debug("CABECALHO ENVIADO:\n" + cabecalho);
					LOGGER.debug("XML ENVIADO:\n" + dados);

					AnyContentType retorno = null;
					if (conscadDeveUsarGambiarraDoV2) {
						// getMethod matches parameter types exactly, so the runtime classes of the
						// header and message must equal the stub's declared types, or
						// NoSuchMethodException ends up wrapped in RuntimeException.
						Method metodoServico = service.getClass().getMethod(servico.getMetodo(), cabecalho.getClass(), nfeDadosMsg.getClass());
						retorno = (AnyContentType) metodoServico.invoke(service, cabecalho, nfeDadosMsg);
					} else {
						// On this path the header is only logged, never sent.
						Method metodoServico = service.getClass().getMethod(servico.getMetodo(), nfeDadosMsg.getClass());
						retorno = (AnyContentType) metodoServico.invoke(service, nfeDadosMsg);
					}
					if (retorno != null) {
						// An empty body or a null first element is handled like a null response,
						// with a ServiceException that is not retried, because only
						// InvocationTargetException is caught inside the loop.
						if (ArrayUtils.isEmpty(retorno.get_any()) || retorno.get_any()[0] == null) {
							throw new ServiceException("SEFAZ deu retorno invalido [get_any() veio null ou vazio]: " + retorno);
						} else {
							strReturn = retorno.get_any()[0].getAsString();
						}
					} else {
						throw new ServiceException("SEFAZ deu retorno vazio");
					}
					LOGGER.debug("XML RETORNADO:\n" + strReturn);
					return strReturn;
				} catch (InvocationTargetException e) {
					// Apenas falhas remotas são tentadas novamente
					Throwable th = e.getCause();
					// Reflection wraps whatever the stub threw. Only a RemoteException cause is
					// retried, and on the last attempt it is rethrown unwrapped.
					if (th instanceof RemoteException) {
						if (tentativa == retries - 1) {
							throw (RemoteException) th;
						}
						LOGGER.warn("Erro no envio na tentativa " + (tentativa + 1) + " de " + retries + ": " + th.getMessage(), th);
					} else {
						// Any other cause leaves as the InvocationTargetException itself, which
						// the outer handler wraps in RuntimeException.
						throw e;
					}
				}
			}
			return strReturn;
		} catch (RuntimeException | RemoteException | ServiceException | SocketTimeoutException e) {
			// Declared and unchecked exceptions pass through unchanged, while reflective failures
			// such as a missing class or method are wrapped by the next handler.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null restores the default configuration, the same as in the constructor.
	 */
	public void setClientConfig(IClientConfig clientConfig) {
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	public IAmbienteConfig getAmbienteConfig() {
		return ambienteConfig;
	}
}
