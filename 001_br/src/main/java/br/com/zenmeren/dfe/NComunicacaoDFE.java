/*
 * Base communicator that sends a lot through an IClient via NComunicacaoDfeSender. It then wraps
 * the raw reply with XmlWrapperFactory into an IXmlRetDfe. Instances built with the no-argument
 * constructor have no client.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfe.client.IClient;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;

import org.apache.commons.lang3.NotImplementedException;

public abstract class NComunicacaoDFE implements NComunicacao {

	private IClient client;
	
	public NComunicacaoDFE() {
		// Pode-se criar NComunicacaoDFE sem client; nesse caso enviarDfe lanca NotImplementedException.
	}

	protected NComunicacaoDFE(IClient client) {
		this.client = client;
	}
	
	/**
	 * Delegates to the shared sender classification, so subclasses can tell network, host and TLS
	 * causes apart from other failures.
	 */
	protected boolean isErroRedeSemComunicacao(Throwable causa) {
		return NComunicacaoDfeSender.isErroRedeSemComunicacao(causa);
	}
		
	@Override
	public IXmlRetDfe enviarDfe(String lote)
			throws FalhaComunicacaoException, FalhaTransmissaoException {

		// Checked before any parsing or sending, so a missing client fails with a message naming
		// the concrete class.
		if (client == null) {
			throw new NotImplementedException("NComunicacao: " + this.getClass() + " não possui client para envio de Dfe");
		}

		String respostaEnvio = NComunicacaoDfeSender.sendDfe(client, lote);
		return XmlWrapperFactory.getInstance().getXmlRetDfe(respostaEnvio);
	}


}
