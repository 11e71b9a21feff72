/*
 * Sends NF-e web service requests through Apache Axis SOAP 1.2 stubs that are found by reflection
 * from a SERVICOS value. Each public sendX pair works the same way: the short form takes retries
 * and timeout from the client config, and the long form calls send with its fixed SERVICOS
 * constant. send reads the endpoint from the ambiente config, builds the locator and stub, and
 * retries the call on remote errors. It returns the first element of the response as XML text. The
 * two config fields are the only state, and setClientConfig can replace the client config between
 * calls.
 */
package br.com.zenmeren.nfe2.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig.SERVICOS;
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

public class NFE2Client {
	private static final Logger LOGGER = Logger.getLogger(NFE2Client.class);
	private static final String PACKAGE_WS_NFE2 = "br.inf.portalfiscal.www.nfe.wsdl.";

    static {
        // Set in a static initializer, so it runs once when the class is loaded, before any
        // instance can send. It is a JVM-wide system property, so it also affects other SOAP code
        // in the same process.
        System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
    }
    private NFE2Client(IAmbienteConfig ambienteConfig){
        this(ambienteConfig, null);
    }
	/**
	 * Both constructors are private, so callers must use newInstance. A null clientConfig falls
	 * back to NFEClientDefaultConfig, so the later clientConfig getter calls never dereference
	 * null.
	 */
	private NFE2Client(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		this.ambienteConfig = ambienteConfig;
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}
	public static NFE2Client newInstance(IAmbienteConfig ambienteConfig){
		return new NFE2Client(ambienteConfig);
	}
    public static NFE2Client newInstance(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
        return new NFE2Client(ambienteConfig, clientConfig);
    }
	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		// Only sendLote and the three-argument send use the recepção retries and timeout. Every
		// other short form uses the synchronous-service settings.
		return sendLote(cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
        RemoteException, SocketTimeoutException {
        return send(SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
    }

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados) throws ServiceException,
			RemoteException, SocketTimeoutException {
		return sendConsultaLote(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
			RemoteException, SocketTimeoutException {
		return send(SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

    public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
        return sendConsultaStatServ(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
                clientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException,
            SocketTimeoutException {
        return send(SERVICOS.CONSULTA_NF, cabecalho, dados, retries, timeout);
    }

	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados) throws ServiceException,
			RemoteException, SocketTimeoutException {
		return sendConsultaNota(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

    public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados) throws ServiceException,
            RemoteException, SocketTimeoutException {
        return sendConsultaDestinatario(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
    }

	public String sendConsultaDestinatario(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
    		RemoteException, SocketTimeoutException {
    	return send(SERVICOS.CONSULTA_DEST, cabecalho, dados, retries, timeout);
    }

    public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados) throws ServiceException,
			RemoteException, SocketTimeoutException {
		return sendDistribuicaoDFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

    public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
			RemoteException, SocketTimeoutException {
    	return send(SERVICOS.DIST_DFE_INT, cabecalho, dados, retries, timeout);
    }

    public String sendDownloadNF(MessageElement cabecalho, MessageElement dados) throws ServiceException,
			RemoteException, SocketTimeoutException {
		return sendDownloadNF(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
	}

    public String sendDownloadNF(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
			RemoteException, SocketTimeoutException {
    	return send(SERVICOS.DOWNLOAD_NF, cabecalho, dados, retries, timeout);
    }

    public String sendCancelamento(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException,
            SocketTimeoutException {
        return sendCancelamento(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
    }
    
    public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException,
    SocketTimeoutException {
    	return send(SERVICOS.CANCELAMENTO, cabecalho, dados, retries, timeout);
    }

    public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados) throws SocketTimeoutException, RemoteException,
            ServiceException {
        return sendConsultaCadastro(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws SocketTimeoutException,
            RemoteException, ServiceException {
        return send(SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
    }
    public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
            RemoteException, SocketTimeoutException {
        return send(SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
    }
    
    public String sendInutilizacao(MessageElement cabecalho, MessageElement dados) throws ServiceException,
    	RemoteException, SocketTimeoutException {
    	return sendInutilizacao(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendEventoNFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException,
            RemoteException, SocketTimeoutException {
        return send(SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
    }
    
    public String sendEventoNFe(MessageElement cabecalho, MessageElement dados) throws ServiceException,
    	RemoteException, SocketTimeoutException {
    	return sendEventoNFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(), clientConfig.getTimeoutServicosSincronosMs());
    }

    public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException,
			SocketTimeoutException {
		// Uses the recepção settings whatever servico is passed, even for services whose dedicated
		// short form would use the synchronous settings.
		return send(servico, cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	@Metric
	public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		// Constroi o objeto URL com a URL do ambiente
		URL url = null;
		String strReturn = null;
		// A malformed URL string is turned into an unchecked RuntimeException, so a bad
		// environment configuration surfaces outside the declared checked exceptions.
		String strurl = ambienteConfig.getURL(servico);
		try {
			url = new URL(strurl);
			LOGGER.debug("URL: " + url.toString());
		} catch (MalformedURLException e) {
			// Em caso ocorra algum erro na formacao da URL gera excessao em tempo de execucao
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// Instancia o objeto SERVICO que depende do WEBSERVICO solicitado
		try {
			// The class name is the package prefix, the service's pacote, a dot, then its locator
			// name. The factory method is "get" + pacote + "Soap12"; for example, pacote "Abc"
			// gives getAbcSoap12(URL). A missing class or method ends in the final catch as a
			// RuntimeException.
			Service locator = (Service) Class.forName(PACKAGE_WS_NFE2 + servico.getPacote() + "." + servico.getLocator()).newInstance();
			Method metodoLocator = locator.getClass().getMethod("get" + servico.getPacote() + "Soap12", new Class[]{URL.class});
			Stub service = (Stub) metodoLocator.invoke(locator, new Object[]{url});
			/* session timeout */
			service.setTimeout(timeout);
			// Tenta enviar tantas vezes quando configurado no parametro retries
			Object retorno = null;
            // With retries = 3, attempts 0, 1 and 2 run. If retries is zero or negative, the loop
            // never runs and send returns null without contacting the service.
            for (int tentativa = 0; tentativa < retries; tentativa++) {
				try {
					// Seta o objeto XML Document a ser enviado na mensagem
					AnyContentType nfeDadosMsg = (AnyContentType) Class.forName(PACKAGE_WS_NFE2 + servico.getPacote() + "." + "NfeDadosMsg")
							.newInstance();
					nfeDadosMsg.set_any(new MessageElement[]{dados});
					// Exibe no LOG o XML que sera enviado no Webservice
					LOGGER.debug("CABEÇALHO ENVIADO:\n" + cabecalho.toString());
					LOGGER.debug("XML ENVIADO:\n" + dados.toString());
					// Chama o Metodo Solicitado do WEBSERVICE
					Method metodoServico = service.getClass().getMethod(servico.getMetodo(),
							new Class[]{MessageElement.class, nfeDadosMsg.getClass()});
					retorno = metodoServico.invoke(service, new Object[]{cabecalho, nfeDadosMsg});

					// Verifica se SEFAZ devolveu retorno vazio.
					if (retorno == null) {
						// A ServiceException raised here is not caught by the
						// InvocationTargetException handler. An empty or invalid response
						// therefore ends send at once instead of being retried.
						throw new ServiceException("SEFAZ deu retorno vazio");
					}

					// Verifica se SEFAZ devolveu retorno nulo ou sem elementos
					if ((((AnyContentType) retorno).get_any() == null) || (((AnyContentType) retorno).get_any().length == 0)) {
						throw new ServiceException(
								"SEFAZ deu retorno invalido (get_any veio null): " + ((AnyContentType) retorno).toString());
					}

					// Verifica se SEFAZ devolveu retorno nulo
					if (((AnyContentType) retorno).get_any()[0] == null) {
						LOGGER.debug("get_any().length:" + ((AnyContentType) retorno).get_any().length);
						throw new ServiceException(
                            "SEFAZ deu retorno invalido: " + ((AnyContentType) retorno).toString());
                    }

					// Only the first element of the response is read, and any further elements are
					// ignored. The break leaves the retry loop after the first attempt that gets
					// this far.
					strReturn = ((AnyContentType) retorno).get_any()[0].getAsString();
					LOGGER.debug("XML RETORNADO:\n" + strReturn);
					// Envio foi OK, ou seja, retornou sem erro
					break;

				} catch (InvocationTargetException e) {
					// Method.invoke wraps whatever the stub threw. Only a RemoteException cause,
					// such as an AxisFault, is retried.
					Throwable cause = e.getCause();
					if (cause instanceof RemoteException) { // Socket, Fault, XML ou Remote...
						// Em caso ultima tentativa, repassa o erro
						if (tentativa == (retries - 1)) {
							throw (RemoteException) cause;
						}
						LOGGER.warn("Erro no envio na tentativa " + (tentativa + 1) + " de " + retries + ": " + cause.getMessage(), cause);
					} else { // Erro nao esperado
						// Any other cause rethrows the InvocationTargetException itself, which the
						// final catch-all wraps in a RuntimeException, still with the original
						// cause inside.
						throw e;
					}
				}
			}

			// Holds the text from the successful attempt, or null when no attempt ran.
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
        // Like the constructor, a null argument restores the default config rather than leaving
        // the field null.
        this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	public IAmbienteConfig getAmbienteConfig() {
		return ambienteConfig;
	}

	/**
	 * Read on every short-form call, so a config replaced through setClientConfig affects later
	 * sends.
	 */
	private IClientConfig clientConfig;
    /**
     * Set only in the constructor in this class. send reads it on each call to resolve the
     * endpoint URL for the chosen service.
     */
    protected IAmbienteConfig ambienteConfig;
}
