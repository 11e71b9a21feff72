/*
 * Sends one SOAP message to a configured service and returns the reply as a string. Each attempt
 * resolves the URL from `ambienteConfig` and loads or reuses the Axis locator by reflection. It
 * then gets a stub through a getter named from the service package, the version prefix and
 * `Soap12`, sets its timeout, and hands stub, header and data to one of two preparers. Retries
 * happen only when the failure's cause is a `RemoteException`. The reply's first any element is
 * converted to text.
 */
package br.com.zenmeren.dfe.client;

import br.com.zenmeren.dfe.client.enumerators.PackageWsDfe;
import br.com.zenmeren.dfe.client.exception.EnvioDfeClientException;
import br.com.zenmeren.dfe.client.impl.CommonClientPreparer;
import br.com.zenmeren.dfe.client.impl.RecepcaoSincClientPreparer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDfeClient implements IClient {

    protected final IClientConfig clientConfig;
    private static final String SUFIXO_NOME_CLASSE_STUB = "Soap12";
    private static final String PREFIXO_GET = "get";
    
    private final IClientPreparerSend recepcaoincClientPreparer;
    private final IClientPreparerSend commonClientPreparer;

    private final PackageWsDfe packageWsDFe;
    private final IAmbienteConfig ambienteConfig;
    /**
     * Locator instances cached by fully qualified class name and reused by every later call on
     * this client.
     */
    private final Map<String, Service> classNameServicesMap = new LinkedHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    static {
        // Runs once when the class loads and sets a JVM-wide system property, not one scoped to
        // this client.
        System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
    }

    public AbstractDfeClient(final PackageWsDfe packageWsDFe, final IAmbienteConfig ambienteConfig,
                             final IClientConfig clientConfig) {
        this.packageWsDFe = packageWsDFe;
        this.ambienteConfig = ambienteConfig;
        this.clientConfig = clientConfig;
        this.recepcaoincClientPreparer = new RecepcaoSincClientPreparer();
        this.commonClientPreparer = new CommonClientPreparer(packageWsDFe);
        
    }

    public IAmbienteConfig getAmbienteConfig() {
        return ambienteConfig;
    }

    protected String send(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement dados,
                          final int retries, final int timeout) throws ServiceException, RemoteException {
    	return this.sendDfe(servico, cabecalho, dados, retries, timeout, this.commonClientPreparer);
    }
    
    protected String sendRecepcaoSinc(final IServicoDFe servico, final MessageElement dados,
            final int retries, final int timeout) throws ServiceException, RemoteException {

    	return this.sendDfe(servico, null, dados, retries, timeout, this.recepcaoincClientPreparer);
    }

    private String sendDfe(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement dados,
            final int retries, final int timeout, final IClientPreparerSend clientSender) throws ServiceException, RemoteException {
		// `RemoteException` and `ServiceException` reach the caller unchanged. Any other
		// exception, including an `EnvioDfeClientException` from URL building, is wrapped in a new
		// `EnvioDfeClientException`.
		try {
			return sendWithRetries(servico, cabecalho, dados, retries, timeout, clientSender);
			
    	} catch (RemoteException | ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new EnvioDfeClientException(e);
		}
    }

	private String sendWithRetries(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement dados,
			final int retries, final int timeout, final IClientPreparerSend clientSender)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException,
			ServiceException, RemoteException, InvocationTargetException {
		
		// With retries zero or negative, the loop never runs and null is returned without sending
		// anything. Otherwise the handler throws on the last failed attempt, so null is reached
		// only in that case.
		for (int i=0; i<retries; i++) {
			try {
				// A new stub is built on every attempt; only the locator is cached.
				final Stub serviceStub = getServiceStub(servico, timeout);
				
				String cabecalhoStr = "SEM CABEÇALHO";
				if (cabecalho != null) {
					cabecalhoStr = cabecalho.toString();
				}
				logger.debug("CABEÇALHO ENVIADO:\n{}", cabecalhoStr);
				logger.debug("XML ENVIADO:\n{}", dados);
				
				// An `InvocationTargetException` from stub lookup or the preparer is handled by
				// the catch below; any other exception ends the loop at once.
				final Object retorno = clientSender.prepareAndSend(servico, serviceStub, cabecalho, dados);
				final String strReturn = getRetorno(retorno);
				logger.debug("XML RETORNADO:\n{}", strReturn);
				return strReturn;
				
			} catch (final InvocationTargetException e) {
				// Example with retries 3: remote failures on attempts 1 and 2 are logged as
				// warnings and retried, and a third one is rethrown as the `RemoteException`
				// itself.
				invocationTargetExceptionHandler(retries, i, e);
			}
		}
		return null;
	}

	private void invocationTargetExceptionHandler(final int retries, final int i, final InvocationTargetException e)
			throws RemoteException, InvocationTargetException {
		
		final Throwable cause = e.getCause();
		if(cause instanceof RemoteException) {
			if(i == retries-1) {
				throw (RemoteException) cause;
			} else {
				final String errorMessage = MessageFormat.format("Erro no envio na tentativa {0} de {1}: {2}", i+1, retries, cause.getMessage());
				logger.warn(errorMessage, cause);
			}
		} else {
			// A non-remote cause rethrows the wrapper unchanged, and `sendDfe` then wraps it in
			// `EnvioDfeClientException`.
			throw e;
		}
	}

	private String getRetorno(final Object retorno) throws ServiceException {
		logger.debug("Objeto retornado: {}", retorno);
    	// A null reply becomes a `ServiceException`. A reply that is not an `AnyContentType` fails
    	// the cast, and `sendDfe` wraps that failure.
    	final AnyContentType retornoWs = (AnyContentType) Optional.ofNullable(retorno).orElseThrow(
    			() -> new ServiceException("Retorno da SEFAZ está vazio."));

    	final MessageElement[] any = retornoWs.get_any();
    	if(any == null || any.length == 0) {
    		throw new ServiceException("Retorno da SEFAZ é invalido (get_any veio null ou vazio)");
    	}

    	// Only the first element is read; any further elements are ignored.
    	final MessageElement message = Optional.ofNullable(any[0]).orElseThrow(
    			()-> {
    				logger.debug("get_any().length: {}", any.length);
    				return new ServiceException("Retorno da SEFAZ é invalido (any[0] veio null)");
    			});
		
    	try {
			return message.getAsString();
		} catch (final Exception e) {
			throw new ServiceException("Não foi possível recuperar o retorno em string.", e);
		}
	}

    private Stub getServiceStub(final IServicoDFe servico, final int timeout) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException {
        // Criacao do stub SOAP12 para o servico
        final URL urlServico = getUrlServico(servico);
        final Service locator = getLocator(servico);
        final Class<?> classeServico = locator.getClass();

        // For `CONSULTA_CT`, the getter name is "get" + "CteConsulta" + the package's version
        // prefix + "Soap12", and it takes a URL argument.
        final Method methodLocator = classeServico.getMethod(PREFIXO_GET + servico.getPacote() + packageWsDFe.getPrefixoVersao()
                + SUFIXO_NOME_CLASSE_STUB, URL.class);
        final Stub service = (Stub) methodLocator.invoke(locator, urlServico);
        service.setTimeout(timeout);
        return service;
    }

    private URL getUrlServico(final IServicoDFe servico) {
        try {
            final URL url = new URL(ambienteConfig.getURL(servico));
            logger.debug("URL: {}", url);
            return url;
        } catch (final MalformedURLException e) {
            throw new EnvioDfeClientException("Erro inesperado ao montar a URL do serviço do ambiente: " + e.getMessage(), e);
        }
    }

    private Service getLocator(final IServicoDFe servico) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // For `CONSULTA_CT`, this is `getPackageWS()` followed by
        // "CteConsulta.CteConsultaV4Locator".
        final String className = packageWsDFe.getPackageWS() + servico.getPacote() + "." + servico.getLocator();
        Service service = classNameServicesMap.get(className);
        if (service == null) {
            // Requires an accessible no-argument constructor; reflection failures propagate as
            // checked exceptions and `sendDfe` wraps them.
            service = (Service) Class.forName(className).newInstance();
            classNameServicesMap.put(className, service);
        }
        return service;
    }
}
