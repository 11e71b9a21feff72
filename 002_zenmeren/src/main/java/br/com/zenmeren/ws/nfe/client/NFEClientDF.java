/*
 * Subclass of NFEClient that replaces seven four-argument send methods with generated proxy
 * classes, each built on the URL the environment config gives for the matching service. The
 * two-argument forms in NFEClient call the four-argument forms virtually, so calls through them
 * also reach these overrides. The generic send(IServicoDFe, ...) is not overridden and still takes
 * the reflective path. Each override makes a single proxy call, outside the retry loop and stub
 * timeout of NFEClient.send.
 */
package br.com.zenmeren.ws.nfe.client;

import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteConfig;
import br.com.zenmeren.ws.nfe.client.ambiente.NFE1_10AmbienteConfig;
import br.gov.df.fazenda.nfe.CadConsultaCadastroSoapProxy;
import br.gov.df.fazenda.nfe.NfeConsultaSoapProxy;
import br.gov.df.fazenda.nfe.NfeRetRecepcaoSoapProxy;
import br.gov.df.fazenda.nfe.NfeStatusServicoSoapProxy;
import br.gov.df.fazenda.nfe.nfe.NfeCancelamentoSoapProxy;
import br.gov.df.fazenda.nfe.nfe.NfeInutilizacaoSoapProxy;
import br.gov.df.fazenda.nfe.nfe.NfeRecepcaoSoapProxy;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

@Deprecated
public class NFEClientDF extends NFEClient {
	

	private static Logger log = Logger
			.getLogger(NFEClientDF.class);

	
	/**
	 * Goes through the protected parent constructor, so this client always starts with
	 * NFEClientDefaultConfig.
	 */
	public NFEClientDF(AmbienteConfig ambienteConfig) {
		super(ambienteConfig);
	}

	@Override
	public String sendCancelamento(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		// Uses the same service constant as the parent method, so both paths reach the same
		// endpoint.
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.CANCELAMENTO);
		log.debug("Enviando para: "+url);
		NfeCancelamentoSoapProxy ws = new NfeCancelamentoSoapProxy(url);
		// A RemoteException from the proxy reaches the caller directly rather than through the
		// parent's wrapping.
		return ws.nfeCancelamentoNF(cabecalho, dados);
	}

	@Override
	public String sendConsultaCadastro(String cabecalho, String dados, int retries, int timeout) throws SocketTimeoutException, RemoteException, ServiceException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.CONSULTA_CAD);
		log.debug("Enviando para: "+url);
		CadConsultaCadastroSoapProxy ws = new CadConsultaCadastroSoapProxy(url);
		// A new proxy is built on each call, so a changed URL takes effect on the next request.
		return ws.consultaCadastro(cabecalho, dados);
	}

	@Override
	public String sendConsultaLote(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.RET_RECEPCAO);
		log.debug("Enviando para: "+url);
		NfeRetRecepcaoSoapProxy ws = new NfeRetRecepcaoSoapProxy(url);
		return ws.nfeRetRecepcao(cabecalho, dados);
	}

	@Override
	public String sendConsultaNota(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.CONSULTA_NF);
		log.debug("Enviando para: "+url);
		NfeConsultaSoapProxy ws = new NfeConsultaSoapProxy(url);
		return ws.nfeConsultaNF(cabecalho, dados);
	}

	@Override
	public String sendConsultaStatServ(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.STATUS_SERVICO);
		log.debug("Enviando para: "+url);
		NfeStatusServicoSoapProxy ws = new NfeStatusServicoSoapProxy(url);
		return ws.nfeStatusServicoNF(cabecalho, dados);
	}

	@Override
	public String sendInutilizacao(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.INUTILIZACAO);
		log.debug("Enviando para: "+url);
		NfeInutilizacaoSoapProxy ws = new NfeInutilizacaoSoapProxy(url);
		return ws.nfeInutilizacaoNF(cabecalho, dados);
	}

	@Override
	public String sendLote(String cabecalho, String dados, int retries, int timeout) throws ServiceException, RemoteException, SocketTimeoutException {
		String url = getAmbienteConfig().getURL(NFE1_10AmbienteConfig.SERVICOS.RECEPCAO);
		log.debug("Enviando para: "+url);
		NfeRecepcaoSoapProxy ws = new NfeRecepcaoSoapProxy(url);
		// Batch reception also makes just one call here, as do all the other overrides.
		return ws.nfeRecepcaoLote(cabecalho, dados);
	}

}
