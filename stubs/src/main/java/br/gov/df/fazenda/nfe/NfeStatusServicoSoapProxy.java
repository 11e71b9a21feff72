/*
 * Stand-in for the Distrito Federal's NfeStatusServico SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeStatusServicoNF on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe;

import java.rmi.RemoteException;

public class NfeStatusServicoSoapProxy extends NfeSoapProxy {

	public NfeStatusServicoSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/");
	}

	public String nfeStatusServicoNF(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeStatusServicoNF", nfeCabecMsg, nfeDadosMsg);
	}
}
