/*
 * Sends MDF-e requests to the SEFAZ services by pairing each operation with its SERVICOS constant
 * and delegating to the inherited send. Every operation has two overloads: one takes retries and
 * timeout explicitly, and the other reads them from the inherited clientConfig and calls the
 * first. Lot submission uses the recepção retry and timeout settings, while every other operation
 * uses the synchronous-service settings.
 */
package br.com.zenmeren.mdfe1_00.client;

import br.com.zenmeren.dfe.client.AbstractDfeClient;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.enumerators.PackageWsDfe;
import br.com.zenmeren.mdfe1_00.client.ambiente.MDFE1_00AmbienteConfig;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;

/**
 * <p>
 * <b>MDFE1_00Client</b> É a classe que encapsula a comunicação com os WebServices da
 * SEFAZ, internamente essa classe cria o request, chama o serviço de cada URL e
 * devolve o retorno dos WebServices da SEFAZ.
 * </p>
 */
public class MDFE1_00Client extends AbstractDfeClient {

	/**
	 * Fixes the package constant to PACKAGE_WS_MDFE for every instance and hands the environment
	 * and client settings to the base class as given.
	 */
	public MDFE1_00Client(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		super(PackageWsDfe.PACKAGE_WS_MDFE, ambienteConfig, clientConfig);
	}

	/**
	 * Retries and timeout go to send unchanged; the shorter overloads take timeout from getters
	 * whose names end in Ms.
	 */
	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	/**
	 * The only overload marked as overriding a base method, and the only default that uses
	 * getRetriesRecepcao and getTimeoutRecepcaoMs instead of the synchronous settings.
	 */
	@Override
	public String sendLote(MessageElement cabecalho, MessageElement dados) throws ServiceException, RemoteException {
		return sendLote(cabecalho, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	/**
	 * Targets RET_RECEPCAO with the given cabecalho header and dados body.
	 */
	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendConsultaLote(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendConsultaStatServ(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Goes to CONSULTA, the only service whose isConsultaDFe returns true.
	 */
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendConsultaNota(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Targets CONSULTA_NAO_ENCERRADAS, whose tag name in the environment config is ConsultaNaoEnc.
	 */
	public String sendConsultaNaoEncerradas(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS, cabecalho, dados, retries, timeout);
	}

	public String sendConsultaNaoEncerradas(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendConsultaNaoEncerradas(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Events use the synchronous retry and timeout defaults, not the recepção ones that sendLote
	 * uses.
	 */
	public String sendEvento(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}

	public String sendEvento(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendEvento(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Declared before its explicit overload but delegates to it the same way the other pairs do;
	 * DIST_DFE_INT is the service with a fixed namespace URI in SERVICOS.
	 */
	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados)
			throws ServiceException, RemoteException {
		return sendDistribuicaoDFe(cabecalho, dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

	/**
	 * Targets DIST_DFE_INT, whose operation method is mdfeDistDFeInteresse.
	 */
	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		return send(MDFE1_00AmbienteConfig.SERVICOS.DIST_DFE_INT, cabecalho, dados, retries, timeout);
	}

}
