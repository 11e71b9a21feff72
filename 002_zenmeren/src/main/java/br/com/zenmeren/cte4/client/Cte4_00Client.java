/*
 * Maps each public operation to one `Cte4_00AmbienteConfig.Servicos` constant and delegates to the
 * inherited send paths. `sendDfe` goes through `sendRecepcaoSinc` with no header. Every other
 * operation goes through `send`, and only `sendConsultaLote` passes a header. Overloads without
 * retries and timeout read both from `clientConfig`.
 */
package br.com.zenmeren.cte4.client;

import br.com.zenmeren.cte4.client.ambiente.Cte4_00AmbienteConfig;
import br.com.zenmeren.dfe.client.AbstractDfeClient;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IClientConfig;
import br.com.zenmeren.dfe.client.enumerators.PackageWsDfe;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;

public class Cte4_00Client extends AbstractDfeClient {

	public Cte4_00Client(final IAmbienteConfig ambienteConfig, final IClientConfig clientConfig) {
		// The package constant decides how the base class builds the locator class name and the
		// stub getter name for every call this client makes.
		super(PackageWsDfe.PACKAGE_WS_CTE_4_00, ambienteConfig, clientConfig);
	}

	@Override
	public String sendDfe(final MessageElement dados) throws ServiceException, RemoteException {
		// Uses the reception-specific retry count and timeout, not the synchronous-service values
		// that the other default overloads read.
		return sendRecepcaoSinc(Cte4_00AmbienteConfig.Servicos.RECEPCAO_SINC, dados, clientConfig.getRetriesRecepcao(),
				clientConfig.getTimeoutRecepcaoMs());
	}

	
	public String sendConsultaLote(final MessageElement cabecalho, final MessageElement dados, final int retries,
			final int timeout) throws ServiceException, RemoteException {
		// The caller must supply retries and timeout, because no overload reads them from
		// `clientConfig`.
		return send(Cte4_00AmbienteConfig.Servicos.RET_RECEPCAO, cabecalho, dados, retries, timeout);
	}
	
	public String sendConsultaStatServ(final MessageElement dados) throws ServiceException, RemoteException {
		return sendConsultaStatServ(dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}
	
	public String sendConsultaStatServ(final MessageElement dados, final int retries, final int timeout)
			throws ServiceException, RemoteException {
		// Passes a null header, so the common preparer receives only the data element.
		return send(Cte4_00AmbienteConfig.Servicos.STATUS_SERVICO, null, dados, retries, timeout);
	}
	
	public String sendConsultaNota(final MessageElement dados, final int retries, final int timeout) throws ServiceException, RemoteException {
		return send(Cte4_00AmbienteConfig.Servicos.CONSULTA_CT, null, dados, retries, timeout);
	}

	public String sendConsultaNota(final MessageElement dados) throws ServiceException, RemoteException {
		return sendConsultaNota(dados, clientConfig.getRetriesServicosSincronos(),
				clientConfig.getTimeoutServicosSincronosMs());
	}

    public String sendEvento(final MessageElement dados) throws ServiceException, RemoteException {
    	return sendEvento(dados, clientConfig.getRetriesServicosSincronos(),
                clientConfig.getTimeoutServicosSincronosMs());
    }

    public String sendEvento(final MessageElement dados, final int retries, final int timeout) throws ServiceException, RemoteException {
    	return send(Cte4_00AmbienteConfig.Servicos.RECEPCAO_EVENTO, null, dados, retries, timeout);
    }

}
