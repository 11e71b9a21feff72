package br.com.zenmeren.nfe4_00.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Decorates NFE4_00Client: each send can be wrapped in a Hystrix command with circuit breaker and
 * thread pool isolation, or passed straight to the parent when the flag is off.
 */
public class NFE4_00HystrixClient extends NFE4_00Client {

    /**
     * Global, mutable switch read on every send; when false, no Hystrix pool, timeout or circuit
     * is used at all.
     */
    public static boolean UTILIZA_HYSTRIX = false;

    private static final String MODELO                                      = "NFe - ";
    private static final int QUANTIDADE_MINIMA_REQUESTS_CIRCUITO            = 6;                   // requests minimos para abrir o circuito quando a URL cair
    private static final int JANELA_DE_TEMPO_CALCULO_SAUDE                  = 60000;               // tempo de analise da saude. Se passar desse tempo o contador eh zerado
    private static final int TEMPO_PARADO_APOS_ABRIR_CIRCUITO               = 15000;               // tempo para tentar voltar a enviar requisicao apos abrir o circuito
    private static final int QUEUE_SIZE_GIGANTE                             = 999;                 // fila grande para enfileirar as requisicoes excedentes

    private static final int TEMPO_REDUCAO_THREAD_POOL                      = 2;                   // Tempo minimo para uma thread do pool superior ao coreSize ficar em idle de forma que ela seja destruida.
    private static final int TAMANHO_MAXIMO_THREAD_POOL                     = 10;
    private static final int TAMANHO_MINIMO_THREAD_POOL                     = 5;

    /**************************************************************************
     * Factory
     **************************************************************************/
    public static NFE4_00Client newInstance(final IAmbienteConfig ambienteConfig) {
        return (new NFE4_00HystrixClient(ambienteConfig));
    }

    public static NFE4_00Client newInstance(final IAmbienteConfig ambienteConfig, final IClientConfig clientConfig) {
        return (new NFE4_00HystrixClient(ambienteConfig, clientConfig));
    }

    private NFE4_00HystrixClient(final IAmbienteConfig ambienteConfig) {
        super(ambienteConfig);
    }

    private NFE4_00HystrixClient(final IAmbienteConfig ambienteConfig, final IClientConfig clientConfig) {
        super(ambienteConfig, clientConfig);
    }

    /**
     * Executa o envio da requisicao para a URL. Envia caso nao aja restricao do circuito
     */
    @Override
    public String send(final IServicoDFe servico, final MessageElement cabecalho, final MessageElement dados, final int retries, final int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
        // With the flag off, the parent's own retries and timeout are the only limits applied.
        if (!UTILIZA_HYSTRIX) {
            return super.send(servico, cabecalho, dados, retries, timeout);
        }
        final HystrixCommand.Setter parametrosCommand = construirParametrosCommand(servico, timeout);

        // A new command object per call is cheap; circuit state and pool are shared through the
        // group and command keys, not through this instance.
        final HystrixCommand<String> command = new HystrixCommand<String>(parametrosCommand) {
            @Override
            protected String run() throws Exception {
                try {
                    // run() executes on a Hystrix pool thread, so the caller's current entity
                    // manager is not visible here; one is opened for this thread and closed in
                    // finally so pooled threads don't keep it.
                    JpaDaoImplJse.openCurrentEntityManager();
                    // Qualified super call reaches the parent's send; a plain send() here would
                    // re-enter this override and wrap the call again.
                    return NFE4_00HystrixClient.super.send(servico, cabecalho, dados, retries, timeout);
                } finally {
                    JpaDaoImplJse.closeCurrentEntityManager();
                }
            }
        };
        // execute() blocks the caller until the result, timeout or rejection; failures surface as
        // Hystrix runtime exceptions, not as the checked exceptions declared.
        return command.execute();
    }

    /**************************************************************************
     * Comandos do Hystrix
     **************************************************************************/
    private HystrixCommand.Setter construirParametrosCommand(final IServicoDFe servico, final int timeout) {

        // Group key picks the thread pool (one per sigla), command key picks the circuit (one per
        // sigla and service), so a failing service opens only its own circuit while sharing
        // threads with the others of that sigla.
        return HystrixCommand.Setter //
                .withGroupKey(HystrixCommandGroupKey.Factory.asKey(getPoolName(servico))) //
                .andCommandKey(HystrixCommandKey.Factory.asKey(getCommandName(servico))) //
                .andCommandPropertiesDefaults(getCommandProperties(timeout)) //
                .andThreadPoolPropertiesDefaults(getTheadPoolProperties());
    }

    /**
     * Example: sigla "SP" and service AUTORIZACAO give "NFe - SP - AUTORIZACAO".
     */
    private String getCommandName(final IServicoDFe servico) {
        return new StringBuilder(MODELO) //
                .append(getAmbienteConfig().getSigla()) //
                .append(" - ") //
                .append(servico.getName()) //
                .toString();
    }

    /**
     * Example: sigla "SP" gives "NFe - SP"; all services of that sigla share this pool.
     */
    private String getPoolName(final IServicoDFe servico) {
        return new StringBuilder(MODELO) //
                .append(getAmbienteConfig().getSigla()) //
                .toString();
    }

    /**
     * Hystrix keeps the defaults of the first command built for a key, so a different timeout
     * passed later for the same command key may not take effect.
     */
    private HystrixCommandProperties.Setter getCommandProperties(final int timeout) {
        final HystrixCommandProperties.Setter setter = HystrixCommandProperties.Setter();
        setter.withExecutionTimeoutEnabled(true) // por padrao eh true, mas deixo explicito
                .withCircuitBreakerEnabled(true) // por padrao eh true, mas deixo explicito
                .withCircuitBreakerSleepWindowInMilliseconds(TEMPO_PARADO_APOS_ABRIR_CIRCUITO) // tempo para tentar voltar a enviar requisicao
                .withMetricsRollingStatisticalWindowInMilliseconds(JANELA_DE_TEMPO_CALCULO_SAUDE) // tempo de analise da saude. Se passar desse tempo o contador eh zerado
                .withCircuitBreakerRequestVolumeThreshold(QUANTIDADE_MINIMA_REQUESTS_CIRCUITO) // requests minimos para abrir o circuito quando a URL cair
                .withExecutionTimeoutInMilliseconds(timeout); // tempo de timeout antes de considerar que o request falhou

        return setter;
    }

    /**
     * Up to 10 threads per sigla, 5 kept alive; extra threads die after 2 idle minutes. The queue
     * of 999 means requests wait rather than being rejected once threads run out.
     */
    private HystrixThreadPoolProperties.Setter getTheadPoolProperties() {
        return HystrixThreadPoolProperties.Setter() //
                .withCoreSize(TAMANHO_MINIMO_THREAD_POOL) //
                .withMaximumSize(TAMANHO_MAXIMO_THREAD_POOL) //
                .withAllowMaximumSizeToDivergeFromCoreSize(true) //
                .withKeepAliveTimeMinutes(TEMPO_REDUCAO_THREAD_POOL) //
                .withMaxQueueSize(QUEUE_SIZE_GIGANTE) //
                .withQueueSizeRejectionThreshold(QUEUE_SIZE_GIGANTE);
    }

}
