/*
 * Singleton that reads MDF-e distribution responses; it only fixes the namespace and model that
 * the shared superclass checks and attaches.
 */
package br.com.zenmeren.model.xml.wrapper.mdfe.dist.V100;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.AbstractXmlWrapperDistDFeFactory;

/**
 * Resposta da distribui&ccedil;&atilde;o de DF-e de MDF-e, leiaute 1.00.
 */
public final class XmlWrapperDistMDFeFactoryV100 extends AbstractXmlWrapperDistDFeFactory {

	private static final XmlWrapperDistMDFeFactoryV100 INSTANCE = new XmlWrapperDistMDFeFactoryV100();

	private XmlWrapperDistMDFeFactoryV100() {
		// The response root must carry exactly this namespace, or getXmlRetDistDFe throws
		// XmlWrapperException.
		super("http://www.portalfiscal.inf.br/mdfe", MODELO_ME.MDFE);
	}

	public static XmlWrapperDistMDFeFactoryV100 getInstance() {
		return INSTANCE;
	}
}
