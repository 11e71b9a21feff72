/*
 * Sends NF-e web service requests to the SEFAZ endpoint for each SERVICOS entry and returns the
 * first XML element of the reply as a string. Callers get an instance from newInstance and use the
 * pair of methods for a service. The two-argument form takes its retry count and timeout from the
 * IClientConfig, and the four-argument form passes them to send. send gets the endpoint URL from
 * NFE3AmbienteConfig, loads the generated Axis locator and stub by reflection from names built out
 * of the SERVICOS values, and retries only on RemoteException. clientConfig is never null after
 * construction or setClientConfig, so the overloads can read it without checks.
 */
package br.com.zenmeren.nfe3.client;

import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig.SERVICOS;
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

public class NFE3Client
{
	private static final Logger LOGGER = Logger.getLogger( NFE3Client.class );
	/**
	 * Common package prefix for all reflectively loaded classes: the service locator and the
	 * NfeDadosMsg body type are both resolved beneath it plus servico.getPacote().
	 */
	private static final String PACKAGE_WS_NFE3 = "br.inf.portalfiscal.www.nfe.wsdl.";
	/**
	 * Supplies the default retry counts and timeouts for the two-argument overloads; the
	 * constructor and setter replace null with NFEClientDefaultConfig.
	 */
	private IClientConfig clientConfig;
	
	/**
	 * Resolves each SERVICOS value to its endpoint URL string in send.
	 */
	protected NFE3AmbienteConfig ambienteConfig;
	
	/**
	 * Runs once when the class loads, so the SOAP character-set property is already UTF-8 before
	 * any stub is built or any message is serialized.
	 */
	static
	{
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}

	/**
	 * Constructors are private; instances come only from newInstance, and passing no config means
	 * the default config is used.
	 */
	private NFE3Client( NFE3AmbienteConfig ambienteConfig )
	{
		this( ambienteConfig , null );
	}
	
	private NFE3Client( NFE3AmbienteConfig ambienteConfig ,IClientConfig clientConfig )
	{
		this.ambienteConfig = ambienteConfig;
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}
	
	public static NFE3Client newInstance( NFE3AmbienteConfig ambienteConfig )
	{
		return new NFE3Client( ambienteConfig );
	}
	
	public static NFE3Client newInstance( NFE3AmbienteConfig ambienteConfig , IClientConfig clientConfig )
	{
		return new NFE3Client( ambienteConfig , clientConfig );
	}
	
	/**
	 * Envia o lote para autorizar a nota na receita
	 * 
	 * @param cabecalho - cabeçalho da mensagem
	 * @param dados - lote a ser autorizado
	 * @param retries
	 * @param timeout
	 * @return retorno do webservice
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendLote( MessageElement cabecalho ,MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.AUTORIZACAO , cabecalho , dados , retries , timeout );
	}

	/**
	 * @see NFE3Client#sendLote(MessageElement, MessageElement, int, int)
	 */
	public String sendLote( MessageElement cabecalho ,MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		// Batch submission takes the "Recepcao" retry and timeout settings, while the other
		// two-argument overloads take the "ServicosSincronos" settings.
		return sendLote( cabecalho , dados , clientConfig.getRetriesRecepcao() , clientConfig.getTimeoutRecepcaoMs() );
	}
	
	/**
	 * @return retorno do webservice
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendConsultaLote( MessageElement cabecalho ,MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.RET_AUTORIZACAO , cabecalho , dados , retries , timeout );
	}
	
	public String sendConsultaLote( MessageElement cabecalho ,MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendConsultaLote( cabecalho , dados , clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	public String sendConsultaStatServ( MessageElement cabecalho , MessageElement dados ,int retries , int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{ 
		return send( SERVICOS.STATUS_SERVICO , cabecalho , dados , retries , timeout);
	}
	
	public String sendConsultaStatServ( MessageElement cabecalho, MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{ 
		return sendConsultaStatServ( cabecalho , dados , clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	public String sendConsultaNota( MessageElement cabecalho , MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.CONSULTA_NF , cabecalho , dados , retries, timeout);
	}
	
	public String sendConsultaNota( MessageElement cabecalho , MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendConsultaNota( cabecalho,  dados, clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}

	/**
	 * Método para a consulta de destinatário 
	 */
	public String sendConsultaDestinatario ( MessageElement cabecalho , MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendConsultaDestinatario( cabecalho,  dados, clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	/**
	 * @see NFE3Client#sendConsultaDestinatario( MessageElement, MessageElement )
	 */
	public String sendConsultaDestinatario ( MessageElement cabecalho , MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.CONSULTA_DEST , cabecalho , dados , retries, timeout);
	}
	
	/**
	 * Método para a consulta de Download de Notas Fiscais Eletrônicas 
	 */
	public String sendDownloadNF( MessageElement cabecalho , MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendDownloadNF( cabecalho,  dados, clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}

	/**
	 * @see NFE3Client#sendDownloadNF( MessageElement, MessageElement )
	 */
	public String sendDownloadNF ( MessageElement cabecalho , MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.DOWNLOAD_NF , cabecalho , dados , retries, timeout);
	}
	
	/**
	 * @see NFE3Client#sendCancelamento( MessageElement ,MessageElement ,int ,int )
	 */
	public String sendCancelamento( MessageElement cabecalho , MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendCancelamento(cabecalho,  dados, clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	public String sendCancelamento( MessageElement cabecalho , MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.CANCELAMENTO , cabecalho , dados , retries, timeout);
	}

	/**
	 * @see NFE3Client#sendConsultaCadastro( MessageElement, MessageElement, int, int)
	 */
	public String sendConsultaCadastro( MessageElement cabecalho , MessageElement dados ) throws SocketTimeoutException, RemoteException, ServiceException
	{	
		return sendConsultaCadastro( cabecalho  , dados , clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	public String sendConsultaCadastro( MessageElement cabecalho , MessageElement dados , int retries , int timeout ) throws SocketTimeoutException, RemoteException, ServiceException
	{	
		return send( SERVICOS.CONSULTA_CAD , cabecalho  , dados , retries , timeout );
	}
	
	/**
	 * Envia o lote para autorizar a inutilização da nota
	 * 
	 * @param cabecalho - cabeçalho da mensagem
	 * @param dados - pedido de inutilização
	 * @param retries
	 * @param timeout
	 * @return retorno do webservice
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendInutilizacao( MessageElement cabecalho ,MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.INUTILIZACAO , cabecalho , dados , retries , timeout );
	}
	
	/**
	 * @see NFE3Client#sendInutilizacao(MessageElement, MessageElement, int, int)
	 */
	public String sendInutilizacao( MessageElement cabecalho ,MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendInutilizacao(cabecalho,dados, clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	
	/**
	 * Envia um evento da NF-e
	 * 
	 * @param cabecalho - cabeçalho da mensagem
	 * @param dados - evento a ser enviado
	 * @param retries
	 * @param timeout
	 * @return retorno do webservice
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String sendEventoNFe( MessageElement cabecalho ,MessageElement dados ,int retries ,int timeout ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return send( SERVICOS.RECEPCAO_EVENTO , cabecalho , dados , retries , timeout );
	}

	/**
	 * @see NFE3Client#sendEventoNFe(MessageElement, MessageElement, int, int )
	 */
	public String sendEventoNFe( MessageElement cabecalho ,MessageElement dados ) throws ServiceException, RemoteException, SocketTimeoutException
	{
		return sendEventoNFe( cabecalho , dados , clientConfig.getRetriesServicosSincronos() , clientConfig.getTimeoutServicosSincronosMs() );
	}
	 
	/**
	 * Envia mensagem para o SEFAZ consumindo WebService
	 * 
	 * @param servico
	 * @param cabecalho
	 * @param dados
	 * @return retorno do web service em formato de String
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws SocketTimeoutException
	 */
	public String send( SERVICOS servico , MessageElement cabecalho , MessageElement dados ) throws ServiceException , RemoteException , SocketTimeoutException
	{
		// Like sendLote, this generic overload uses the "Recepcao" retry and timeout settings, not
		// the synchronous-service ones.
		return send( servico, cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs() );
	}
	
	/**
	 * @see NFE3Client#send(SERVICOS, MessageElement ,MessageElement)
	 */
	@Metric
	public String send( SERVICOS servico , MessageElement cabecalho , MessageElement dados ,int retries ,int timeout ) throws ServiceException , RemoteException , SocketTimeoutException
	{
		// Stays null when retries is zero or negative, because the loop never runs and the method
		// returns without contacting the service.
		String strReturn = null;
		// Obtém a URL do WebService de acordo com o ambiente 
		URL url;
		String strurl = this.ambienteConfig.getURL(servico);

		try
		{
			// The configured string must be a valid URL; a MalformedURLException is rethrown as an
			// unchecked RuntimeException, not as one of the declared checked exceptions.
			url = new URL(strurl);
			LOGGER.debug( "URL: " + url.toString() );
		} 
		catch (MalformedURLException e)
		{
			throw new RuntimeException( "Erro inesperado: " + e.getMessage() , e );
		}

		try 
		{
			// Obtém o locator do serviço específico
			StringBuilder strService = new StringBuilder();
			strService.append( PACKAGE_WS_NFE3 );
			strService.append( servico.getPacote() );
			strService.append( "." );
			strService.append( servico.getLocator() );
			
			Class<?> cls = Class.forName( strService.toString() );
			// Class.newInstance needs an accessible no-arg constructor; any failure here reaches
			// the final catch and is wrapped in a RuntimeException.
			Service locator = (Service)cls.newInstance();

			// Obtém a classe do objeto
			Class<? extends Object> type = locator.getClass();
			
			// Define o tipo de acordo com o web service
			StringBuilder strMetodo = new StringBuilder();
			strMetodo.append("get");
			strMetodo.append(servico.getPacote());
			strMetodo.append("Soap12");
			// The stub factory is named "get" + pacote + "Soap12" and takes a URL, so pacote P
			// calls getPSoap12(url) on the locator, selecting the SOAP 1.2 port.
			Method m = type.getMethod( strMetodo.toString(), java.net.URL.class);
			
			Stub service = (Stub)m.invoke(locator, new Object[] {url});
			// The timeout is set once on the stub, and the same stub is reused for every retry
			// attempt.
			service.setTimeout(timeout);
			
			// Holds the most recent RemoteException only so it can be logged; it is not rethrown
			// after the loop.
			RemoteException exCheck = null;
			
			// Each pass builds the body, calls the service, and either breaks on a valid reply or,
			// for a RemoteException, moves to the next attempt.
			for(int i = 0; i < retries; i++)
			{
			    try
			    {
					// ANY - Monta a mensagem de dados do serviço
					StringBuilder strAnyType = new StringBuilder();
					strAnyType.append(PACKAGE_WS_NFE3);
					strAnyType.append(servico.getPacote());
					strAnyType.append(".");
					strAnyType.append("NfeDadosMsg");
					// The body type is resolved in the same package as the locator, as prefix +
					// pacote + ".NfeDadosMsg", and a new instance wrapping dados is built on every
					// attempt.
					cls = Class.forName( strAnyType.toString() );
					AnyContentType any = (AnyContentType)cls.newInstance();
					any.set_any( new MessageElement[] { dados } ); 
		
					LOGGER.debug( "CABEÇALHO ENVIADO:\n"+cabecalho.toString() );
					LOGGER.debug( "XML ENVIADO:\n"+dados.toString() );
					 
					Object retorno = null;
					// The operation is found by servico.getMetodo() with parameters
					// (MessageElement, runtime class of the body), so the stub must declare
					// exactly that signature.
					m = service.getClass().getMethod( servico.getMetodo() , org.apache.axis.message.MessageElement.class , any.getClass() );
					retorno = m.invoke(service,new Object[]{ cabecalho, any } );	
					// These ServiceExceptions are thrown directly, not through reflection, so the
					// InvocationTargetException handler does not catch them. An empty or invalid
					// reply therefore ends the call at once without a retry.
					if( retorno == null ) throw new ServiceException( "SEFAZ deu retorno vazio" );
					if( ((AnyContentType)retorno).get_any() == null || ((AnyContentType)retorno).get_any().length == 0 ) 
						throw new ServiceException( "SEFAZ deu retorno invalido (get_any veio null): " + ((AnyContentType)retorno).toString() );
					if( ((AnyContentType)retorno).get_any()[0] == null ) 
					{
						LOGGER.debug( "get_any().length:" + ((AnyContentType)retorno).get_any().length );
						throw new ServiceException( "SEFAZ deu retorno invalido: " + ((AnyContentType)retorno).toString() );
					}
					
					// Only the first element of the reply's any array is returned; any further
					// elements are ignored.
					strReturn = ((AnyContentType)retorno).get_any()[0].getAsString();
					LOGGER.debug( "XML RETORNADO:\n"+strReturn );
					break;
			    }
			    catch( InvocationTargetException ex )
			    {
			    	// Reflection wraps anything the stub method throws, so the real failure is its
			    	// cause.
			    	Throwable targetException = ex.getCause();
			    	
			    	if( targetException instanceof RemoteException )
			    	{
						// On the final attempt the RemoteException is thrown unwrapped. With
						// retries = 3, attempts i=0 and i=1 log a warning and try again, and i=2
						// throws.
						if( i == retries - 1 )
							throw (RemoteException)targetException;
					
						exCheck = (RemoteException)targetException;
					
						LOGGER.warn("Erro no envio na tentativa " + (i+1) + " de " + retries + ": " + exCheck.getMessage(), exCheck);
			    	}
					else
					{
						// A cause that is not a RemoteException stops the retries. The
						// InvocationTargetException itself is rethrown, reaches the final catch,
						// and is wrapped in a RuntimeException.
						throw ex;
					}
			    }
			}	
			return strReturn;
		} 
		catch( RuntimeException ex )
		{
			// RuntimeException and the declared checked exceptions are rethrown unchanged, so only
			// the remaining reflective failures are wrapped by the last handler.
			throw ex;
		}
		catch( RemoteException ex )
		{
			throw ex;
		}
		catch( ServiceException ex )
		{
			throw ex;
		}
		catch( SocketTimeoutException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			// Reached for reflective failures such as a missing class or method, a failed
			// instantiation, or a non-remote InvocationTargetException, which all surface as an
			// unchecked RuntimeException.
			throw new RuntimeException( ex );
		}
	}
	
	public void setClientConfig(IClientConfig clientConfig)
	{
		// Same null rule as the constructor, so later calls that use the default retries and
		// timeouts never find clientConfig null.
		this.clientConfig = clientConfig == null ? new NFEClientDefaultConfig() : clientConfig;
	}

	public NFE3AmbienteConfig getAmbienteConfig()
	{
		return ambienteConfig;
	}
}
