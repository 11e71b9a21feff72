/*
 * Stand-in for the Distrito Federal's CadConsultaCadastro SOAP proxy (NF-e 1.10), which no registry serves:
 * calls consultaCadastro on the service at the URL it is given.
 */
package br.gov.df.fazenda.nfe;

import java.rmi.RemoteException;

public class CadConsultaCadastroSoapProxy extends NfeSoapProxy {

	public CadConsultaCadastroSoapProxy(String endpoint) {
		super(endpoint, "http://nfe.fazenda.df.gov.br/");
	}

	public String consultaCadastro(String nfeCabecMsg, String nfeDadosMsg) throws RemoteException {
		return chamar("consultaCadastro", nfeCabecMsg, nfeDadosMsg);
	}
}
