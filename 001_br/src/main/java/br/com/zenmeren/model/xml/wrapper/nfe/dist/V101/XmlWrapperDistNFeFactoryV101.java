/*
 * Singleton that reads NF-e distribution responses; it only fixes the namespace and model that the
 * shared superclass checks and attaches.
 */
package br.com.zenmeren.model.xml.wrapper.nfe.dist.V101;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.AbstractXmlWrapperDistDFeFactory;

/**
 * Resposta da distribuição de DF-e de interesse da NF-e (leiaute 1.01).
 */
public final class XmlWrapperDistNFeFactoryV101 extends AbstractXmlWrapperDistDFeFactory {

	private static final XmlWrapperDistNFeFactoryV101 INSTANCE = new XmlWrapperDistNFeFactoryV101();

	private XmlWrapperDistNFeFactoryV101() {
		// The response root must carry exactly this namespace, or getXmlRetDistDFe throws
		// XmlWrapperException.
		super("http://www.portalfiscal.inf.br/nfe", MODELO_ME.NFE);
	}

	public static XmlWrapperDistNFeFactoryV101 getInstance() {
		return INSTANCE;
	}
}
