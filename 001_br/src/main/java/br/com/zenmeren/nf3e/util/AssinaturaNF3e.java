/*
 * Supplies the NF3e tag names and XML namespace to the shared AssinaturaME signing logic. Each
 * constructor only forwards its document and certificate arguments to the matching parent
 * constructor, so the overridden getters are the only NF3e-specific behaviour here.
 */
package br.com.zenmeren.nf3e.util;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.util.DadosCertCliente;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;

public class AssinaturaNF3e extends AssinaturaME {

	public AssinaturaNF3e() {
		super();
	}

	/**
	 * Construtor sem uso do paramentro do certificado
	 */
	public AssinaturaNF3e(Document document) {
		super(document);
	}

	/**
	 * Construtor com uso do paramentro do certificado
	 */
	public AssinaturaNF3e(String pathCertificado, String tipoCertificado, String aliasCertificado, String senhaCertificado)
		throws GeneralSecurityException, IOException {
		super(pathCertificado, tipoCertificado, aliasCertificado, senhaCertificado);
	}

	public AssinaturaNF3e(DadosCertCliente dc) throws GeneralSecurityException, IOException {
		super(dc);
	}

	/**
	 * Takes a document together with certificate details given as path, type, alias and password.
	 * The DadosCertCliente overloads take the same details bundled in one object.
	 */
	public AssinaturaNF3e(Document document, String pathCertificado, String tipoCertificado, String aliasCertificado, String senhaCertificado)
		throws GeneralSecurityException, IOException {
		super(document, pathCertificado, tipoCertificado, aliasCertificado, senhaCertificado);
	}

	public AssinaturaNF3e(Document document, DadosCertCliente dc) throws GeneralSecurityException, IOException {
		super(document, dc);
	}

	@Override
	public String getSubTagCancelamento() {
		return "infCanc";
	}

	@Override
	public String getSubTagMe() {
		return "infNF3e";
	}

	@Override
	public String getTagCancelamento() {
		return "cancNF3e";
	}

	@Override
	public String getTagMe() {
		return "NF3e";
	}

	@Override
	public String getNamespace() {
		return "http://www.portalfiscal.inf.br/nf3e";
	}
}
