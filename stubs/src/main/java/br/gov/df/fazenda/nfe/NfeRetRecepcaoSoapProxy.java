/*
 * Stand-in for the Distrito Federal's NfeRetRecepcao SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeRetRecepcao on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe;

import java.rmi.RemoteException;

public class NfeRetRecepcaoSoapProxy extends NfeSoapProxy {

	public NfeRetRecepcaoSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/");
	}

	public String nfeRetRecepcao(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeRetRecepcao", nfeCabecMsg, nfeDadosMsg);
	}
}
