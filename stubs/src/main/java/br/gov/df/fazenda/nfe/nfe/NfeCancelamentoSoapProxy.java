/*
 * Stand-in for the Distrito Federal's NfeCancelamento SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeCancelamentoNF on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe.nfe;

import br.gov.df.fazenda.nfe.NfeSoapProxy;

import java.rmi.RemoteException;

public class NfeCancelamentoSoapProxy extends NfeSoapProxy {

	public NfeCancelamentoSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/nfe/");
	}

	public String nfeCancelamentoNF(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeCancelamentoNF", nfeCabecMsg, nfeDadosMsg);
	}
}
