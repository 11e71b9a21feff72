package br.com.zenmeren.sce.client;

import br.com.zenmeren.sce.client.ambiente.AmbienteConfig;
import br.com.zenmeren.sce.client.config.ISCEClientConfig;
import br.com.zenmeren.sce.client.config.SCEClientDefaultConfig;
import br.inf.portalfiscal.www.nfe.wsdl.SCEConsultaRFB.SceConsultaDPECResult;
import br.inf.portalfiscal.www.nfe.wsdl.SCEConsultaRFB.SceDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.SCERecepcaoRFB.SceRecepcaoDPECResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.log4j.Logger;

/**
 * Cliente de WebService do SCE (Sistema de Conting&ecirc;ncia Eletr&ocirc;nica).
 *
 */
public class SCEClient {

    /**
     * Resource do log4j para ser usado nesta classe
     */
    private static final Logger LOGGER = Logger.getLogger(SCEClient.class);
    /**
     * Prefix for the reflective class lookup in send; combined with the service's package and
     * locator names, it must match the generated stub classes.
     */
    private static final String SCE_WS_PACKAGE     = "br.inf.portalfiscal.www.nfe.wsdl.";

    static {
        // for&ccedil;a UTF-8 como charset das mensagens SOAP
        System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");
    }
    
    protected AmbienteConfig ambienteConfig;
    private ISCEClientConfig clientConfig;
    
    protected SCEClient(AmbienteConfig ambienteConfig) {
        this(ambienteConfig, null);
    }

    private SCEClient(AmbienteConfig ambienteConfig, ISCEClientConfig clientConfig) {
        this.ambienteConfig = ambienteConfig;
        // A null config falls back to the defaults, so clientConfig is never null after
        // construction.
        this.clientConfig = clientConfig == null ? new SCEClientDefaultConfig() : clientConfig;
    }
    
    /**
     * Cria uma nova inst&acirc;ncia desta classe contendo as configura&ccedil;&otilde;es do 
     * ambiente e configura&ccedil;&atilde;o padr&atilde;o do cliente.
     * @param ambienteConfig ambiente
     * @return novo cliente
     */
    public static SCEClient newInstance(AmbienteConfig ambienteConfig) {
        return new SCEClient(ambienteConfig);
    }
    
    /**
     * Cria uma nova inst&acirc;ncia desta classe contendo as configura&ccedil;&otilde;es do 
     * ambiente e configura&ccedil;&atilde;o do cliente informadas.
     * @param ambienteConfig ambiente
     * @param clientConfig Configura&ccedil;&otilde;es do cliente.
     * @return novo cliente
     */
    public static SCEClient newInstance(AmbienteConfig ambienteConfig, ISCEClientConfig clientConfig) {
        return new SCEClient(ambienteConfig, clientConfig);
    }
    
    /**
     * Envia o XML contendo um lote de notas fiscais para ser autorizado pela conting&ecirc;ncia.
     * O XML deve estar v&aacute;lido em rela&ccedil;&atilde;o ao XSD.
     * 
     * @param cabecalho Cabe&ccedil;alho cont&aacute;ndo dados de vers&atilde;o.
     * @param dados Dados contendo o lote de NF-e assinado para ser enviado &agrave;
     * conting&ecirc;ncia.
     * @param retries Quantidade de tentativas em caso de erro de conex&atilde;o
     * @param timeout Tempo em milisegundos para aguardar resposta do servi&ccedil;o.
     * @return Retorno de acordo com a API do Sefaz e do servi&ccedil;o consumido.
     * @throws RemoteException Erro na conex&atilde;o com a URL
     * @throws ServiceException Erro inesperado no WebService
     * @throws SocketTimeoutException Timeout da conex&atilde;o
     */
    public SceRecepcaoDPECResult sendEnvio(MessageElement cabecalho, MessageElement dados, 
            int retries, int timeout) throws RemoteException, SocketTimeoutException, ServiceException {
        return (SceRecepcaoDPECResult)send(AmbienteConfig.SERVICOS.ENVIO, cabecalho, dados, retries, timeout);
    }
    
    /**
     * Envia o XML contendo um lote de notas fiscais para ser autorizado pela conting&ecirc;ncia.
     * O XML deve estar v&aacute;lido em rela&ccedil;&atilde;o ao XSD.
     * 
     * @param cabecalho Cabe&ccedil;alho cont&aacute;ndo dados de vers&atilde;o.
     * @param dados Dados contendo o lote de NF-e assinado para ser enviado &agrave;
     * conting&ecirc;ncia.
     * @return Retorno de acordo com a API do Sefaz e do servi&ccedil;o consumido.
     * @throws RemoteException Erro na conex&atilde;o com a URL
     * @throws ServiceException Erro inesperado no WebService
     * @throws SocketTimeoutException Timeout da conex&atilde;o
     */
    public SceRecepcaoDPECResult sendEnvio(MessageElement cabecalho, MessageElement dados) 
            throws RemoteException, SocketTimeoutException, ServiceException {
        // Retries and timeout come from the client config; a null Integer from the config throws
        // NullPointerException on unboxing.
        return sendEnvio(cabecalho, dados, 
                clientConfig.getRetriesEnvio().intValue(), clientConfig.getTimeoutEnvioMs().intValue());
    }
    
    /**
     * Este servi&ccedil;o &eacute; utilizado para a consulta das notas fiscais pendentes de autoriza&ccedil;&atilde;o
     * pela conting&ecirc;ncia antes dos prazos definidos pela SEFAZ.
     * 
     * @param cabecalho Cabe&ccedil;alho cont&aacute;ndo dados de vers&atilde;o.
     * @param dados Dados contendo o XML com a solicita&ccedil;&atilde;o validada em XSD.
     * @param retries Quantidade de tentativas em caso de erro de conex&atilde;o
     * @param timeout Tempo em milisegundos para aguardar resposta do servi&ccedil;o.
     * @return Retorno de acordo com a API do Sefaz e do servi&ccedil;o consumido.
     * @throws RemoteException Erro na conex&atilde;o com a URL
     * @throws ServiceException Erro inesperado no WebService
     * @throws SocketTimeoutException Timeout da conex&atilde;o
     */
    public SceConsultaDPECResult sendConsulta(MessageElement cabecalho, MessageElement dados, 
            int retries, int timeout) throws RemoteException, SocketTimeoutException, ServiceException {
        return (SceConsultaDPECResult)send(AmbienteConfig.SERVICOS.CONSULTA, cabecalho, dados, retries, timeout);
    }
    
    /**
     * Este servi&ccedil;o &eacute; utilizado para a consulta das notas fiscais pendentes de autoriza&ccedil;&atilde;o
     * pela conting&ecirc;ncia antes dos prazos definidos pela SEFAZ.
     * 
     * @param cabecalho Cabe&ccedil;alho cont&aacute;ndo dados de vers&atilde;o.
     * @param dados Dados contendo o XML com a solicita&ccedil;&atilde;o validada em XSD.
     * @return Retorno de acordo com a API do Sefaz e do servi&ccedil;o consumido.
     * @throws RemoteException Erro na conex&atilde;o com a URL
     * @throws ServiceException Erro inesperado no WebService
     * @throws SocketTimeoutException Timeout da conex&atilde;o
     */
    public SceConsultaDPECResult sendConsulta(MessageElement cabecalho, MessageElement dados) 
            throws RemoteException, SocketTimeoutException, ServiceException {
        return sendConsulta(cabecalho, dados, 
                clientConfig.getRetriesConsulta().intValue(), clientConfig.getTimeoutConsultaMs().intValue());
    }
    
    /**
     * Envia uma mensagem para o web service da sefaz. O m&eacute;todo efetua uma tentativa e, 
     * em caso de erro de conex&atilde;o com o web service, tentar&atilde; reenviar a mensagem 
     * at&eacute; o limite configurado pelo par&acirc;metro <code>retries</code>
     * @param servico SERVICOS fazendo parte do painel da sefaz
     * @param cabecalho Cabe&ccedil;alho cont&aacute;ndo dados de vers&atilde;o.
     * @param dados Dados contendo o XML com a solicita&ccedil;&atilde;o validada em XSD.
     * @param retries Quantidade de tentativas de conex&atilde;o em caso de erro de conex&atilde;o.
     * @param timeout Tempo de espera pela resposta do servidor.
     * @return Retorno do webservice da sefaz ou null caso nenhuma tentativa seja feita
     * @throws ServiceException Erro inesperado no WebService
     * @throws SocketTimeoutException Timeout da conex&atilde;o
     * @throws RemoteException Erro na conex&atilde;o com a URL
     */
    public Object send(AmbienteConfig.SERVICOS servico, MessageElement cabecalho, MessageElement dados, int retries, int timeout) 
            throws ServiceException, RemoteException, SocketTimeoutException {
        // Stays null if retries is zero or negative, because the loop then never runs and no
        // request is sent.
        Object retorno = null;
        URL url = null;
        
        // carrega a URL
        try {
            // A malformed URL points to a configuration error, not a connection failure, so it is
            // not retried and is rethrown unchecked.
            url = new URL(ambienteConfig.getURL(servico));
            LOGGER.debug("WebService invocado: " + url.toString());
        } catch(MalformedURLException e) { 
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        // tenta enviar n vezes o xml
        try {
            // cria o objeto locator de acordo com o servi&ccedil;o
            Service locator = (Service)Class.forName(
                    SCE_WS_PACKAGE + servico.getPacote() + "." + servico.getLocator()).newInstance();
            // pega o m&eacute;todo passando a url por par&acirc;metro
            Method metodoLocator = locator.getClass().getMethod(
                    "get" + servico.getPacote() + "Soap", new Class[]{URL.class});
            // obtem o servi&ccedil;o 
            Stub service = (Stub)metodoLocator.invoke(locator, new Object[]{url});
            // configura o timeout
            service.setTimeout(timeout);
            // envia o xml e retorna o resultado
            for (int i=0; i<retries; i++) {
                try {
                    // getAsString serializes the whole element even when debug logging is off, on
                    // every attempt.
                    LOGGER.debug("Cabe\u00e7alho da Mensagem:\n" + cabecalho.getAsString());
                    LOGGER.debug("Dados da Mensagem:\n" + dados.getAsString());

                    Method metodoServico = null;
                    // Each service has its own generated SceDadosMsg class, so the method
                    // signature and wrapper type must match the service being called.
                    if (servico.equals(AmbienteConfig.SERVICOS.CONSULTA)) {
                        metodoServico = service.getClass().getMethod(
                                servico.getMetodo(), new Class[]{MessageElement.class, SceDadosMsg.class});
                        // envia a mensagem
                        retorno = metodoServico.invoke(service, new Object[] {
                                cabecalho, new SceDadosMsg(new MessageElement [] { dados })
                        });
                        // Assumes the response has at least one element; an empty array throws
                        // here, is not retried, and escapes as an unchecked exception.
                        LOGGER.debug("XML Retornado:\n" + ((SceConsultaDPECResult)retorno).get_any()[0].getAsString());
                        
                    } else {
                        metodoServico = service.getClass().getMethod(
                                servico.getMetodo(), new Class[]{MessageElement.class, br.inf.portalfiscal.www.nfe.wsdl.SCERecepcaoRFB.SceDadosMsg.class});
                        // envia a mensagem
                        retorno = metodoServico.invoke(service, new Object[] {
                                cabecalho, new br.inf.portalfiscal.www.nfe.wsdl.SCERecepcaoRFB.SceDadosMsg(new MessageElement [] { dados })
                        });
                        LOGGER.debug("XML Retornado:\n" + ((SceRecepcaoDPECResult)retorno).get_any()[0].getAsString());
                    }
                    // The first successful call ends the loop; only the latest response is
                    // returned.
                    break;
                } catch(InvocationTargetException e) { 
                    // caso a causa n&atilde;o seja um erro de conex&atilde;o
                    Throwable cause = e.getCause();
                    // Only RemoteException causes are retried. Anything else rethrows the
                    // InvocationTargetException, which the outer handler wraps in
                    // RuntimeException.
                    if (!(cause instanceof RemoteException)) {
                        throw e;
                    }
                    // dispara o erro de conex&atilde;o caso seja a &uacute;ltima tentativa
                    if (i == retries-1) {
                        // On the last attempt the cause is unwrapped, so callers see the
                        // RemoteException itself, not the reflection wrapper. For example, with
                        // retries = 3 the attempts are i = 0, 1 and 2, and only i = 2 throws.
                        throw (RemoteException)cause;
                    }
                    LOGGER.warn("Erro no envio na tentativa " + (i+1) + " de " + 
                            retries + ": " + cause.getMessage(), cause);
                }
            }
        }
        catch (RuntimeException e) {
            // Rethrown unchanged so the last catch does not wrap it a second time.
            throw e; 
        } catch (RemoteException e) {
            throw e;
        } catch(Exception e) {
            // dispara ServiceException
            if (e instanceof ServiceException) {
                // Reflection failures such as a missing class or method, or a failed newInstance,
                // fall through to the RuntimeException below; only these two checked types are
                // passed through to the caller.
                throw (ServiceException)e;
            }
            // dispara SocketTimeoutException
            if (e instanceof SocketTimeoutException) {
                throw (SocketTimeoutException)e;
            }
            throw new RuntimeException(e);
        }
        return retorno;
    }
    
    /**
     * Configura&ccedil;&otilde;es do cliente de comunica&ccedil;&atilde;o com a 
     * conting&ecirc;ncia.
     * @param clientConfig Configura&ccedil;&otilde;es
     */
    public void setSCEClientConfig(ISCEClientConfig clientConfig) {
        // Same null-to-default rule as the constructor, so clientConfig can never become null.
        this.clientConfig = clientConfig != null ? clientConfig : new SCEClientDefaultConfig();
    }
    
}
