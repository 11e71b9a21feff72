/*
 * Stand-in for the common part of the Distrito Federal's NF-e 1.10 SOAP proxies (package br.gov.df.fazenda.nfe and
 * br.gov.df.fazenda.nfe.nfe), which no registry serves: calls an operation of the service at the proxy's URL in the
 * NF-e 1.10 wrapped document/literal form (SOAP 1.1): <op><nfeCabecMsg/><nfeDadosMsg/></op>, answer
 * <opResponse><opResult/></opResponse>, all strings, through Axis 1.4.
 */
package br.gov.df.fazenda.nfe;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public abstract class NfeSoapProxy {

	private final String endpoint;
	private final String namespace;

	protected NfeSoapProxy(String endpoint, String namespace) {
		this.endpoint = endpoint;
		this.namespace = namespace;
	}

	protected String chamar(String operacao, String cabecalho, String dados) throws RemoteException {
		Call call;
		try {
			call = (Call) new Service().createCall();
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
		call.setTargetEndpointAddress(endpoint);
		call.setUseSOAPAction(true);
		call.setSOAPActionURI(namespace + operacao);
		call.setOperationStyle("wrapped");
		call.setOperationUse("literal");
		call.setEncodingStyle(null);
		call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
		call.setOperationName(new QName(namespace, operacao));
		call.addParameter(new QName(namespace, "nfeCabecMsg"), XMLType.XSD_STRING, String.class, ParameterMode.IN);
		call.addParameter(new QName(namespace, "nfeDadosMsg"), XMLType.XSD_STRING, String.class, ParameterMode.IN);
		call.setReturnType(XMLType.XSD_STRING, String.class);
		call.setReturnQName(new QName(namespace, operacao + "Result"));
		return (String) call.invoke(new Object[] { cabecalho, dados });
	}
}
