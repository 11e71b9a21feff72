/*
 * Stand-in for the Distrito Federal's NfeInutilizacao SOAP proxy (NF-e 1.10), which no registry serves:
 * calls nfeInutilizacaoNF on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe.nfe;

import br.gov.df.fazenda.nfe.NfeSoapProxy;

import java.rmi.RemoteException;

public class NfeInutilizacaoSoapProxy extends NfeSoapProxy {

	public NfeInutilizacaoSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/nfe/");
	}

	public String nfeInutilizacaoNF(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("nfeInutilizacaoNF", nfeCabecMsg, nfeDadosMsg);
	}
}
