/*
 * Sends CT-e SOAP requests through Apache Axis to a URL that the environment config picks for each
 * service, and returns the first XML element of the reply as a string. Each public sendXxx pair
 * maps to one SERVICOS constant. Its short form takes retries and timeout from the client config,
 * and every path ends in the five-argument send. That method finds the generated locator, stub and
 * message classes by name, calls the service method by reflection and retries only remote
 * failures. The client config is replaced by NFEClientDefaultConfig when null, both in the
 * constructor and in setCTEClientConfig.
 */
package br.com.zenmeren.cte.client;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig.SERVICOS;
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
import org.apache.log4j.Logger;

public class CTEClient {

    private static final Logger LOGGER = Logger.getLogger(CTEClient.class);

    /**
     * Prefix for the generated WSDL classes: send appends servico.getPacote() and a class name,
     * giving names such as PACKAGE_WS_CTE + pacote + ".CteDadosMsg".
     */
    private static final String PACKAGE_WS_CTE = "br.inf.portalfiscal.www.cte.wsdl.";

    /**
     * Never null once construction finishes, because both the constructor and the setter replace
     * null with the default config; the short send overloads read their retries and timeouts from
     * it.
     */
    private IClientConfig nfeClientConfig;

    protected IAmbienteConfig cteAmbienteConfig;

    static {
        // Runs once when the class loads and sets a JVM-wide system property, so it affects every
        // SOAP message in the process, not only this client's.
        System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
    }

    /**
     * Constructors are private, so instances come only from newInstance; this one leaves the
     * client config to the default.
     */
    private CTEClient(IAmbienteConfig ambiente) {
        this(ambiente, null);
    }

    private CTEClient(IAmbienteConfig cteAmbienteConfig, IClientConfig clientConfig) {
        this.cteAmbienteConfig = cteAmbienteConfig;
        this.nfeClientConfig = (clientConfig == null ? new NFEClientDefaultConfig() : clientConfig);
    }

    public static CTEClient newInstance(IAmbienteConfig ambiente) {
        return new CTEClient(ambiente);
    }

    public static CTEClient newInstance(IAmbienteConfig cteAmbienteConfig, IClientConfig clientConfig) {
        return new CTEClient(cteAmbienteConfig, clientConfig);
    }

    public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.send(SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
    }

    /**
     * Uses the reception retries and timeout, while the other short overloads use the
     * synchronous-service values.
     */
    public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.sendLote(cabecalho, dados, nfeClientConfig.getRetriesRecepcao(), nfeClientConfig.getTimeoutRecepcaoMs());
    }

    public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.send(SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
    }

    public String sendConsultaLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.sendConsultaLote(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.send(SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
    }

    public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.sendConsultaStatServ(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException,
            SocketTimeoutException {
        return this.send(SERVICOS.CONSULTA_CT, cabecalho, dados, retries, timeout);
    }

    public String sendConsultaNota(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.sendConsultaNota(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendCancelamento(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return sendCancelamento(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException,
            SocketTimeoutException {
        return this.send(SERVICOS.CANCELAMENTO, cabecalho, dados, retries, timeout);
    }

    public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados) throws SocketTimeoutException, RemoteException, ServiceException {
        return this.sendConsultaCadastro(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws SocketTimeoutException, RemoteException,
            ServiceException {
        return this.send(SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
    }

    public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException,
            SocketTimeoutException {
        return this.send(SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
    }

    public String sendInutilizacao(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.sendInutilizacao(cabecalho, dados, nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
    }

    /**
     * Always uses the reception retries and timeout, whatever servico is passed, unlike the
     * service-specific short overloads.
     */
    public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return this.send(servico, cabecalho, dados, nfeClientConfig.getRetriesRecepcao(), nfeClientConfig.getTimeoutRecepcaoMs());
    }

    @Metric
    public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout)
            throws ServiceException, RemoteException, SocketTimeoutException {
        String strReturn = null;
        // The URL string comes from the environment config for this service. A malformed one is
        // turned into an unchecked RuntimeException instead of one of the declared exceptions.
        String urlString = cteAmbienteConfig.getURL(servico);
        URL url;
        try {
            url = new URL(urlString);
            LOGGER.debug("URL: " + url.toString());
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        try {
            // Locator and stub classes are generated per service and resolved by name
            Service locator = (Service) Class.forName(PACKAGE_WS_CTE + servico.getPacote() + "." + servico.getLocator()).newInstance();
            // The locator getter name is built from the package, e.g. pacote "X" gives
            // getXSoap12(URL), which returns the stub bound to that endpoint.
            Method metodoLocator = locator.getClass().getMethod("get" + servico.getPacote() + "Soap12", URL.class);
            Stub service = (Stub) metodoLocator.invoke(locator, url);
            // One stub and one timeout value serve every attempt in the loop below.
            service.setTimeout(timeout);
            // With retries of zero or less the loop body never runs, no request is sent, and send
            // returns null.
            for (int tentativa = 0; tentativa < retries; tentativa++) {
                try {
                    LOGGER.debug("XML ENVIADO:\n" + dados.toString());
                    // A new message wrapper is created on each attempt, holding dados as its only
                    // element.
                    AnyContentType cteDadosMsg = (AnyContentType) Class.forName(PACKAGE_WS_CTE + servico.getPacote() + "." + "CteDadosMsg").newInstance();
                    cteDadosMsg.set_any(new MessageElement[] { dados });
                    // The operation is looked up by servico.getMetodo() with parameter types
                    // (MessageElement, wrapper class), so the generated stub must declare exactly
                    // that signature.
                    Method metodoServico = service.getClass().getMethod(servico.getMetodo(), MessageElement.class, cteDadosMsg.getClass());
                    Object retorno = null;
                    retorno = metodoServico.invoke(service, cabecalho, cteDadosMsg);
                    // These checks throw ServiceException directly, not inside an
                    // InvocationTargetException, so a null or empty reply is not retried and goes
                    // straight to the caller.
                    if (retorno == null) {
                        throw new ServiceException("SEFAZ deu retorno vazio");
                    }
                    if (((AnyContentType) retorno).get_any() == null || ((AnyContentType) retorno).get_any().length == 0) {
                        throw new ServiceException("SEFAZ deu retorno invalido (get_any veio null): " + ((AnyContentType) retorno).toString());
                    }
                    if (((AnyContentType) retorno).get_any()[0] == null) {
                        LOGGER.debug("get_any().length:" + ((AnyContentType) retorno).get_any().length);
                        throw new ServiceException("SEFAZ deu retorno invalido: " + ((AnyContentType) retorno).toString());
                    }
                    // Only the first element of the reply is returned; any further elements are
                    // ignored.
                    strReturn = ((AnyContentType) retorno).get_any()[0].getAsString();
                    LOGGER.debug("XML RETORNADO:\n" + strReturn);
                    // A successful reply ends the loop, so strReturn holds the first valid
                    // response.
                    break;
                }
                catch (InvocationTargetException e) {
                    // Only remote failures are retried; the last attempt propagates the error
                    Throwable cause = e.getCause();
                    // Only a RemoteException cause is retried. With retries = 3, failures on
                    // attempts 0 and 1 are logged as warnings, and a failure on attempt 2 throws
                    // that RemoteException.
                    if (cause instanceof RemoteException) {
                        if (tentativa == retries - 1) {
                            throw (RemoteException) cause;
                        }
                        LOGGER.warn(
                                "Erro no envio na tentativa " + (tentativa + 1) + " de " + (retries) + ": " + cause.getMessage(),
                                cause);
                    }
                    else {
                        // Any other cause is rethrown still wrapped, so the outer catch for
                        // Exception turns it into a RuntimeException.
                        throw e;
                    }
                }
            }
        }
        catch (RuntimeException e) {
            // RuntimeException is caught first so it passes through unchanged instead of being
            // wrapped again by the final catch.
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (SocketTimeoutException e) {
            throw e;
        }
        catch (Exception e1) {
            // Reflection failures (class not found, instantiation, missing method, access) and
            // non-remote invocation errors all arrive here and become RuntimeException.
            throw new RuntimeException(e1);
        }
        // Null only when no attempt ran; otherwise the loop either stored a reply or threw.
        return strReturn;
    }

    /**
     * Replaces the retry and timeout source for later short-form calls, falling back to the
     * default config when given null.
     */
    public void setCTEClientConfig(IClientConfig nfeClientConfig) {
        this.nfeClientConfig = (nfeClientConfig == null ? new NFEClientDefaultConfig() : nfeClientConfig);
    }

    public IAmbienteConfig getAmbienteConfig() {
        return cteAmbienteConfig;
    }

}
