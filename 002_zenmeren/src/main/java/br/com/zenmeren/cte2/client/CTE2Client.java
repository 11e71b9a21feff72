package br.com.zenmeren.cte2.client;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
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
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Client que executa benchmark da chamada nos métodos enviar, pois
 * estes métodos enviam XML para SEFAZ para determinados serviços
 */
public class CTE2Client {

	private static final Logger LOGGER = Logger.getLogger(CTE2Client.class);

	private static final String PACKAGE_WS_CTE_2_00 = "br.inf.portalfiscal.www.cte.wsdl.";

	static {
		// This is set once, when the class loads, and it is a JVM-wide system property. Every SOAP
		// client in the same process will then build its messages in UTF-8.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}

	private IClientConfig nfeClientConfig;

	protected IAmbienteConfig cteAmbienteConfig;

	public CTE2Client(IAmbienteConfig ambiente) {
		this(ambiente, null);
	}

	public CTE2Client(IAmbienteConfig cteAmbienteConfig, IClientConfig clientConfig) {
		this.cteAmbienteConfig = cteAmbienteConfig;
		// A null client config falls back to NFEClientDefaultConfig, so nfeClientConfig is never
		// null. The overloads without retries and timeout rely on this.
		this.nfeClientConfig = clientConfig == null? new NFEClientDefaultConfig() : clientConfig ;
	}

	/**
	 * Executa CteRecepcao enviando lote de documentos
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definido em  {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		// The lote upload uses the recepcao retries and timeout. The other services below use the
		// sincronos values instead.
		return this.sendLote(cabecalho, dados, this.nfeClientConfig.getRetriesRecepcao(), this.nfeClientConfig.getTimeoutRecepcaoMs());
	}

	/**
	 * Executa CteRetRecepcao para comunicacao canal sincrono, consulta retorno de processamento de lote CT
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definidos em {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaLote(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Executa CteStatusServicoConsulta para consulta status do servico
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definidos em {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaStatServ(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Executa CteConsulta para consulta situação (status atual) do CT
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.CONSULTA_CT, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definidos em {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendConsultaNota(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Executa CteEvento para envio de evento
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendEvento(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendEvento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definidos em {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendEvento(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendEvento(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Envio de cancelamento (ainda nao implementado)
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendCancelamento(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendCancelamento(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Envio de cancelamento (ainda nao implementado)
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendCancelamento(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		// The overload without retries and timeout delegates here, so both overloads always throw
		// NotImplementedException.
		throw new NotImplementedException("Implentar para evento de cancelamento");
	}

	/**
	 * Envia consulta de cadastro de Contribuinte
	 * 
	 * @param cabecalho o cabecalho da consulta
	 * @param dados o dados da consulta, no caso o xml de consulta
	 * @return o retorno da consulta
	 * @throws SocketTimeoutException timeout por conexão excedida
	 * @throws RemoteException Problema de comunicação com a receita
	 * @throws ServiceException
	 */
	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados) throws SocketTimeoutException, RemoteException, ServiceException {
		return this.sendConsultaCadastro(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Envia consulta de cadastro de Contribuinte
	 * 
	 * @param cabecalho o cabecalho da consulta
	 * @param dados o dados da consulta, no caso o xml de consulta
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException 
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * 
	 * @return o retorno da consulta
	 * @throws SocketTimeoutException timeout por conexão excedida
	 * @throws RemoteException Problema de comunicação com a receita
	 * @throws ServiceException
	 */
	public String sendConsultaCadastro(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws SocketTimeoutException, RemoteException, ServiceException {
		return this.send(SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
	}

	/**
	 * Executa servico de inutilizacao de numeracao de documentos
	 * 
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException
	 * @param timeout : tempo maximo de espera de conexao TCP
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * @see sendInutilizacao(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
	 * O metodo utilizara os valores setados para o client CTE2Client por CTE2Client#setCTE2ClientConfig
	 * para definir retries e timeouts de envio. Se nao setados, utilizara o valor default definido em {@link NFEClientDefaultConfig}
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public String sendInutilizacao(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendInutilizacao(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	public String send(SERVICOS servico, MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		// The generic overload uses the recepcao limits for every service, including the
		// synchronous ones. To use the sincronos limits, call the specific sendX method instead.
		return this.send(servico, cabecalho, dados, this.nfeClientConfig.getRetriesRecepcao(), this.nfeClientConfig.getTimeoutRecepcaoMs());
	}

	/**
	 * Envia consulta de distribuicao sincrona de DFe
	 * 
	 * @param cabecalho
	 * @param dados
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.sendDistribuicaoDFe(cabecalho, dados, this.nfeClientConfig.getRetriesServicosSincronos(), this.nfeClientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Envia consulta de distribuicao sincrona de DFe
	 * 
	 * @param cabecalho
	 * @param dados
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException
	 * @param timeout : tempo maximo de espera
	 * @return
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return this.send(SERVICOS.DIST_DFE_INT, cabecalho, dados, retries, timeout);
	}

	/**
	 * Envia o XML para o servico WebService indicado, via reflection sobre as classes geradas do WSDL
	 * 
	 * @param servico : identifica o tipo de servico WebService (enumerado)
	 * @param cabecalho : o cabecalho (XML MessageElement)
	 * @param dados : os dados (XML MessageElement)
	 * @param retries : quantidade de tentativas de envio em caso de exception RemoteException
	 * @param timeout : tempo maximo de espera
	 * @return String, o XML de resposta retornado da SEFAZ
	 * @throws ServiceException em caso de retorno invalido ou nulo do SEFAZ
	 * @throws RemoteException em caso de falha de comunicacao com SEFAZ
	 * @throws SocketTimeoutException em caso de tempo excedido
	 */
	@Metric
	public String send(CTeAmbienteConfig.SERVICOS servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String strReturn = null;
		// The URL comes from the ambiente config for each call, so a new ambiente takes effect on
		// the next send without any cached endpoint.
		String strurl = cteAmbienteConfig.getURL(servico);

		URL url;
		try {
			url = new java.net.URL(strurl);
			LOGGER.debug("URL: "+ url.toString());
		} catch (MalformedURLException e) {
			// NUNCA DeVERIA OCORRER
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {

			// The generated WSDL class is found by name: package prefix plus servico.getPacote()
			// plus servico.getLocator(). If the enum values and the generated package names drift
			// apart, this fails with ClassNotFoundException, which the final catch wraps in a
			// RuntimeException.
			Service locator = (Service) Class.forName(PACKAGE_WS_CTE_2_00 + servico.getPacote()+ "."+ servico.getLocator()).newInstance();
			// The port getter is always the SOAP 1.2 one, named "get" + pacote + "Soap12" and
			// taking the URL. A generated locator without that exact method fails here with
			// NoSuchMethodException.
			Method metodoLocator = locator.getClass().getMethod("get"+ servico.getPacote()+ "Soap12", new Class[] { URL.class });
			Stub service = (Stub)metodoLocator.invoke(locator, new Object[] { url });
			// The timeout, in milliseconds, is set once on the stub. It then applies to every
			// attempt in the loop below, not to the call as a whole.
			service.setTimeout(timeout);

			// retries counts total attempts, not extra ones. With retries = 3 the call is made at
			// most three times. With retries = 0 or less the loop never runs and the method
			// returns null without contacting the server.
			for (int tentativa = 0; tentativa < retries; tentativa++) {
				// executa mais de uma vez somente se tiver um retries > 1
				try {
					// A new CteDadosMsg is built on each attempt, so every try sends a fresh
					// wrapper holding the same dados element.
					AnyContentType cteDadosMsg = (AnyContentType) Class
						.forName(PACKAGE_WS_CTE_2_00 + servico.getPacote() + "." 
                            + "CteDadosMsg")
                            .newInstance();
					cteDadosMsg.set_any(new MessageElement[] { dados });

					// cabecalho may be null. It is only logged as such here and passed on to the
					// stub as is. dados, on the other hand, must not be null, because toString is
					// called on it.
					LOGGER.debug("CABEÇALHO ENVIADO:\n" + (cabecalho != null ? cabecalho.toString() : "SEM CABEÇALHO"));
					LOGGER.debug("XML ENVIADO:\n"+ dados.toString());
					Method metodoServico = service.getClass().getMethod(
							servico.getMetodo(),
							new Class[] { MessageElement.class, cteDadosMsg.getClass() });

					
					Object retorno = null;
					// Reflection wraps anything the stub throws in InvocationTargetException. The
					// catch below unwraps it, so only RemoteException causes a retry.
					retorno = metodoServico.invoke(service, new Object[] { cabecalho, cteDadosMsg });

					// A null result is never retried. ServiceException is thrown outside the
					// InvocationTargetException catch, so it leaves the loop at once.
					if(retorno == null)
						throw new ServiceException("SEFAZ deu retorno vazio");

					// An empty get_any array is treated like a null one, so the [0] access below
					// can never go out of bounds.
					if(((AnyContentType) retorno).get_any() == null || ((AnyContentType) retorno).get_any().length == 0)
						throw new ServiceException("SEFAZ deu retorno invalido (get_any veio null): " + ((AnyContentType) retorno).toString());

					if(((AnyContentType) retorno).get_any()[0] == null) {
						LOGGER.debug("get_any().length:" + ((AnyContentType) retorno).get_any().length);
						throw new ServiceException("SEFAZ deu retorno invalido: " + ((AnyContentType) retorno).toString());
					}

					// Only the first element of get_any is returned. Any further elements in the
					// reply are ignored.
					strReturn = ((AnyContentType) retorno).get_any()[0].getAsString();
					LOGGER.debug("XML RETORNADO:\n" + strReturn);
					return strReturn;

				} catch (InvocationTargetException e) {
					// Only a RemoteException cause is retried. Any other cause rethrows the
					// InvocationTargetException itself, and the final catch wraps that in a
					// RuntimeException.
					Throwable targetException = e.getCause();
					if (targetException instanceof java.rmi.RemoteException) {
						// On the last attempt the original RemoteException is rethrown instead of
						// logged, so the caller sees the real failure cause. Earlier attempts only
						// log a warning and try again.
						if (tentativa == retries - 1)
							throw (RemoteException) targetException;
						LOGGER.warn("Erro no envio na tentativa " + (tentativa + 1) + " de " + retries + ": " + targetException.getMessage(), targetException);
					} else
						throw e;
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (javax.xml.rpc.ServiceException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// so chega aqui quando nenhuma tentativa foi executada (retries <= 0)
		return strReturn;
	}

	/**
	 * Atualiza configuracao do cliente, controlando parametros de execucao como numero de tentativas e timeouts
	 * 
	 * @param nfeClientConfig: configuracao do cliente
	 */
	public void setCTE2ClientConfig(IClientConfig nfeClientConfig) {
		// Passing null resets the client to the default config instead of storing null.
		this.nfeClientConfig = nfeClientConfig == null ? new NFEClientDefaultConfig() : nfeClientConfig;
	}

	/**
	 * Retorna ambienteConfig utilizado no CTE2Client
	 * @return
	 */
	public IAmbienteConfig getAmbienteConfig() {
		return cteAmbienteConfig;
	}
}
