/*
 * Stand-in for the Distrito Federal's NfeRecepcao SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeRecepcaoLote on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe.nfe;

import br.gov.df.fazenda.nfe.NfeSoapProxy;

import java.rmi.RemoteException;

public class NfeRecepcaoSoapProxy extends NfeSoapProxy {

	public NfeRecepcaoSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/nfe/");
	}

	public String nfeRecepcaoLote(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeRecepcaoLote", nfeCabecMsg, nfeDadosMsg);
	}
}
