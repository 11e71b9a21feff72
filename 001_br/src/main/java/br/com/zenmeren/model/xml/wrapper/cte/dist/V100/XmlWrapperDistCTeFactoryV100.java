/*
 * Singleton that reads CT-e distribution responses; it only fixes the namespace and model that the
 * shared superclass checks and attaches.
 */
package br.com.zenmeren.model.xml.wrapper.cte.dist.V100;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.AbstractXmlWrapperDistDFeFactory;

/**
 * Resposta da distribui&ccedil;&atilde;o de DF-e de CT-e, leiaute 1.00.
 */
public final class XmlWrapperDistCTeFactoryV100 extends AbstractXmlWrapperDistDFeFactory {

	private static final XmlWrapperDistCTeFactoryV100 INSTANCE = new XmlWrapperDistCTeFactoryV100();

	private XmlWrapperDistCTeFactoryV100() {
		// The response root must carry exactly this namespace, or getXmlRetDistDFe throws
		// XmlWrapperException.
		super("http://www.portalfiscal.inf.br/cte", MODELO_ME.CTE);
	}

	public static XmlWrapperDistCTeFactoryV100 getInstance() {
		return INSTANCE;
	}
}
