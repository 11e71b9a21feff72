/*
 * Overrides the tag-name and namespace hooks of AssinaturaME with MDF-e values: the MDFe root tag,
 * the infMDFe sub-element and the portalfiscal mdfe namespace. Each constructor only forwards its
 * arguments to the matching parent constructor.
 */
package br.com.zenmeren.mdfe.util;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.util.DadosCertCliente;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.NotImplementedException;
import org.w3c.dom.Document;

public class AssinaturaMDFe extends AssinaturaME {

	public AssinaturaMDFe() {
	}

	public AssinaturaMDFe(DadosCertCliente dc) throws GeneralSecurityException, IOException {
		super(dc);
	}

	public AssinaturaMDFe(Document doc, DadosCertCliente dc) throws GeneralSecurityException, IOException {
		super(doc, dc);
	}

	public AssinaturaMDFe(Document doc, String keystorePath, String keystoreType, String keyAlias, String keystorePass) throws GeneralSecurityException, IOException {
		super(doc, keystorePath, keystoreType, keyAlias, keystorePass);
	}

	public AssinaturaMDFe(Document doc) {
		super(doc);
	}

	public AssinaturaMDFe(String keystorePath, String keystoreType, String keyAlias, String keystorePass) throws GeneralSecurityException, IOException {
		super(keystorePath, keystoreType, keyAlias, keystorePass);
	}

	@Override
	public String getSubTagCancelamento() {
		// Both cancellation hooks always throw NotImplementedException, so any use of them with an
		// MDF-e signer fails at run time.
		throw new NotImplementedException("MDFe nao tem arquivo de cancelamento");
	}

	@Override
	public String getSubTagMe() {
		return "infMDFe";
	}

	@Override
	public String getTagCancelamento() {
		throw new NotImplementedException("MDFe nao tem arquivo de cancelamento");
	}

	@Override
	public String getTagMe() {
		return "MDFe";
	}

	@Override
	public String getNamespace() {
		return "http://www.portalfiscal.inf.br/mdfe";
	}

}
