/*
 * Sends SOAP requests to the web service endpoints that the AmbienteConfig gives for each service,
 * using one pair of send methods per service kind. The two-argument form of each pair reads
 * retries and timeout from the IClientConfig and calls the four-argument form, which calls the
 * generic send. That send builds an Axis locator class by reflection, gets a Stub bound to the
 * URL, and calls the service's method with the header and data strings. Only RemoteException
 * failures are retried. Static helpers turn classpath-relative paths into File objects.
 */
package br.com.zenmeren.ws.nfe.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteConfig;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
@Deprecated
public class NFEClient {

	private final static Logger LOGGER = Logger.getLogger(NFEClient.class);
	
	/**
	 * Package prefix for the locator classes; send appends the service's package name and a dot to
	 * it.
	 */
	private static final String PACKAGE_WS_NFE = "br.inf.portalfiscal.www.nfe.wsdl.";

	static {
		// Runs once when the class loads and sets a JVM-wide system property, so it also affects
		// any other SOAP client in the same process.
		System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
	}

	/**
	 * Passes a null config, which the private constructor replaces with NFEClientDefaultConfig;
	 * subclasses such as NFEClientDF are built this way.
	 */
	protected NFEClient(AmbienteConfig ambiente) {
		this(ambiente, null);
	}

	public static NFEClient newInstance(AmbienteConfig ambiente){
		return new NFEClient(ambiente);
	}
	
	private NFEClient(AmbienteConfig ambiente, IClientConfig clientConfig){
		this.ambienteConfig = ambiente;
		// A null config is swapped for the defaults so conf is never null, which every
		// two-argument send method relies on.
		this.conf = (clientConfig == null) ? new NFEClientDefaultConfig() : clientConfig;
	}
	
	public static NFEClient newInstance(AmbienteConfig ambiente, IClientConfig clientConfig){
		return new NFEClient(ambiente, clientConfig);
	}
	
	public void setNFEClientConfig(IClientConfig conf){
		// Same null-to-defaults rule as the constructor, so later calls always find a config.
		this.conf = (conf == null) ? new NFEClientDefaultConfig() : conf;
	}
		
	/**
	 * Set by the constructor and read by send for every URL lookup.
	 */
	protected AmbienteConfig ambienteConfig;
	private IClientConfig conf;

	public String sendLote(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * Batch reception uses the reception settings, so with the default config it makes one attempt
	 * with a 600000 ms timeout.
	 */
	public String sendLote(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendLote(cabecalho, dados, conf.getRetriesRecepcao(), conf.getTimeoutRecepcaoMs());
	}
	
	public String sendConsultaLote(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaLote(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		// Every service other than batch reception uses the synchronous settings, 3 attempts by
		// default.
		return sendConsultaLote(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}
	
	public String sendConsultaStatServ(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaStatServ(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaStatServ(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}
	
	public String sendConsultaNota(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.CONSULTA_NF, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaNota(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendConsultaNota(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}
	
	public String sendCancelamento(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.CANCELAMENTO, cabecalho, dados, retries, timeout);
	}

	public String sendCancelamento(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendCancelamento(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}
	
	public String sendConsultaCadastro(String cabecalho, String dados) throws SocketTimeoutException, RemoteException, ServiceException{
		return sendConsultaCadastro(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaCadastro(String cabecalho, String dados, int retries, int timeout) throws SocketTimeoutException, RemoteException, ServiceException {
		return send(NFE1_10AmbienteConfig.SERVICOS.CONSULTA_CAD, cabecalho, dados, retries, timeout);
	}
	
	public String sendInutilizacao(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(NFE1_10AmbienteConfig.SERVICOS.INUTILIZACAO, cabecalho, dados, retries, timeout);
	}

	public String sendInutilizacao(String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return sendInutilizacao(cabecalho, dados, conf.getRetriesServicosSincronos(), conf.getTimeoutServicosSincronosMs());
	}
	
	/**
	 * Takes the reception retries and timeout, not the synchronous ones, whatever service is
	 * passed.
	 */
	public String send(IServicoDFe servico, String cabecalho, String dados) throws ServiceException, RemoteException, SocketTimeoutException {
		return send(servico, cabecalho, dados, conf.getRetriesRecepcao(), conf.getTimeoutRecepcaoMs());
	}
	

	public String send(IServicoDFe servico, String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String strReturn = null;

		// The endpoint is looked up on every call, so changes in the environment config apply to
		// the next request.
		String strurl = ambienteConfig.getURL(servico);

		URL url;
		try {
			url = new URL(strurl);
			LOGGER.debug("URL: " + url.toString());
		} catch (MalformedURLException e) {
			// A bad URL from the config becomes an unchecked exception, since no retry could
			// succeed.
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		try {
			// For a service whose getPacote() returns "X", the package is the prefix plus "X." and
			// the port getter called on the locator is "getX(URL)".
			String pacote = PACKAGE_WS_NFE+servico.getPacote()+".";
	        	
	        // The locator needs a public no-argument constructor. A missing class or method lands
	        // in the final catch and is wrapped in RuntimeException.
	        Service locator = (Service) Class.forName(pacote+servico.getLocator()).newInstance();
	        Method m = locator.getClass().getMethod("get"+servico.getPacote(),new Class[]{URL.class});
			Stub service = (Stub) m.invoke(locator, new Object[]{url});
			// One timeout, in milliseconds, is set on the stub and applies to every attempt.
			service.setTimeout(timeout);
			
			// retries is the total number of attempts, not the number after the first. If it is
			// zero or negative no request is made and null is returned.
			for(int i = 0; i < retries; i++) {
				try {
	 	               LOGGER.debug("XML ENVIADO:\n"+dados.toString());
	   				// The service method must take exactly two String parameters, the header and
	   				// the data, in that order.
	   				m = service.getClass().getMethod(servico.getMetodo(), new Class[]{String.class, String.class});
	 				strReturn = (String) m.invoke(service, new Object[]{cabecalho, dados});
	
	 				LOGGER.debug("XML RETORNADO:\n"+strReturn);
	
				       // The first successful reply ends the loop.
				       break;        
				}catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					// Only a RemoteException thrown by the service method is retried. With retries
					// = 3, failures at i = 0 and 1 are logged as warnings, and a failure at i = 2
					// is rethrown unwrapped.
					if(cause instanceof RemoteException) {
						RemoteException re = (RemoteException) cause;
						if(i == retries-1) {
							throw re;
						}
						LOGGER.warn("Erro no envio na tentativa "+(i+1)+" de "+retries+": "+cause.getMessage(), cause);
					}else {
						// Any other cause rethrows the reflection wrapper, which the outer catch
						// turns into RuntimeException.
						throw e;
					}
				}
			}
        }catch(RuntimeException e) {
        	// Unchecked and remote exceptions pass through unchanged so they are not wrapped
        	// twice.
        	throw e;
        }catch (RemoteException e) {
        	throw e;
        }catch(Exception e) {
        	// Every other checked exception, including reflection failures, reaches the caller as
        	// RuntimeException.
        	throw new RuntimeException(e);
   	}
		
		return strReturn;
	}
	
	public static String garantirBarraInicio(String arquivo) {
		// Uses a backslash as the separator only when one appears after index 0. So "conf\a.jks"
		// becomes "\conf\a.jks", "conf/a.jks" becomes "/conf/a.jks", and "C:/x" is left unchanged
		// because its colon sits past index 0.
		String barra = arquivo.indexOf('\\')>0 ? "\\" : "/";
		if(!arquivo.startsWith("/") && !arquivo.startsWith("\\") && arquivo.indexOf(':')<=0) {
			arquivo = barra + arquivo;
		}
		return arquivo;
	}
	
	public static File getArquivoRelativoClasspath(String caminhoRelativo) throws FileNotFoundException {
		// The leading separator makes getResource resolve from the classpath root rather than from
		// the package of Arquivo.
		URL url = Arquivo.class.getResource(garantirBarraInicio(caminhoRelativo));
		if(url==null) {
			throw new FileNotFoundException("O caminho especificado nao aponta para um arquivo ou diretorio existente relativo \u00e0 raiz do classpath.");
		}
		try {
			// toURI decodes escapes such as %20. File(URI) accepts only hierarchical "file" URIs,
			// so other resources fall back to the raw URL path.
			return new File(url.toURI());
		} catch (Exception e) {
			return new File(url.getPath());
		}
	}

	@SuppressWarnings("deprecation")
	public IAmbienteConfig getAmbienteConfig() {
		// Returns the same object passed in at construction; NFEClientDF uses it to look up its
		// URLs.
		return ambienteConfig;
	}

}
