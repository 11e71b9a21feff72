/*
 * Sends each MDF-e 3.00 request to its web service by choosing a SERVICOS constant from
 * MDFE3_00AmbienteConfig and handing it to a send helper inherited from MDFE1_00Client. Most
 * methods forward a header element, a data element and caller-given retry and timeout limits to
 * send. sendDfe is the one exception, described below. The environment and client configuration
 * given to the constructor are kept by the parent class.
 */
package br.com.zenmeren.mdfe3_00.client;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.mdfe1_00.client.MDFE1_00Client;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteConfig;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;

public class MDFE3_00Client extends MDFE1_00Client {
	
	public MDFE3_00Client(IAmbienteConfig ambienteConfig, IClientConfig clientConfig) {
		super(ambienteConfig, clientConfig);
	}

	@Override
	public String sendDfe(MessageElement dados) throws ServiceException, RemoteException {
		// Synchronous reception takes no header element. Its retry count and timeout come from
		// clientConfig rather than from the caller, so changing them means changing the client
		// configuration.
		return sendRecepcaoSinc(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO_SINC, dados, clientConfig.getRetriesRecepcao(), clientConfig.getTimeoutRecepcaoMs());
	}

	@Override
	public String sendLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		// Batch sending maps to RECEPCAO, whose operation name is mdfeRecepcaoLote. The
		// single-document path goes through sendDfe instead.
		return send(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO, cabecalho, dados, retries, timeout);
	}

	@Override
	public String sendConsultaLote(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		// Batch status queries use RET_RECEPCAO, a separate service from the one that received the
		// batch.
		return send(MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}

	@Override
	public String sendConsultaStatServ(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		return send(MDFE3_00AmbienteConfig.SERVICOS.STATUS_SERVICO, cabecalho, dados, retries, timeout);
	}

	@Override
	public String sendConsultaNota(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		return send(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA, cabecalho, dados, retries, timeout);
	}

	@Override
	public String sendConsultaNaoEncerradas(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		return send(MDFE3_00AmbienteConfig.SERVICOS.CONSULTA_NAO_ENCERRADAS, cabecalho, dados, retries, timeout);
	}

	@Override
	public String sendEvento(MessageElement cabecalho, MessageElement dados, int retries, int timeout) throws ServiceException, RemoteException {
		return send(MDFE3_00AmbienteConfig.SERVICOS.RECEPCAO_EVENTO, cabecalho, dados, retries, timeout);
	}
	
	@Override
	public String sendDistribuicaoDFe(MessageElement cabecalho, MessageElement dados, int retries, int timeout)
			throws ServiceException, RemoteException {
		// DIST_DFE_INT is the only service whose namespace getNamespaceURI returns as a fixed
		// string rather than reading it from a generated header class.
		return send(MDFE3_00AmbienteConfig.SERVICOS.DIST_DFE_INT, cabecalho, dados, retries, timeout);
	}

}
