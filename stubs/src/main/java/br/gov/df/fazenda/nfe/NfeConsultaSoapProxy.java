/*
 * Stand-in for the Distrito Federal's NfeConsulta SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeConsultaNF on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe;

import java.rmi.RemoteException;

public class NfeConsultaSoapProxy extends NfeSoapProxy {

	public NfeConsultaSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/");
	}

	public String nfeConsultaNF(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeConsultaNF", nfeCabecMsg, nfeDadosMsg);
	}
}
