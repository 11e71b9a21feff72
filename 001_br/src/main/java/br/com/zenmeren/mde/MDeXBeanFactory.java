/*
 * Singleton that turns a retDistDFeInt text into a RetDistDFe bound to the interested CNPJ, after
 * checking it with the NF-e distribution wrapper.
 */
package br.com.zenmeren.mde;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.model.xml.wrapper.nfe.dist.V101.XmlWrapperDistNFeFactoryV101;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

/**
 * Lê as respostas da manifestação do destinatário (caminho antigo).
 */
public final class MDeXBeanFactory {

	private static final MDeXBeanFactory INSTANCE = new MDeXBeanFactory();

	private MDeXBeanFactory() {
	}

	public static MDeXBeanFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @throws XbeanParseException se a resposta não é um retDistDFeInt de NF-e
	 */
	public RetDistDFe getRetDistDFe(String cnpjInteressado, String xml) throws XbeanParseException {
		try {
			// Called only for its exceptions: the result is discarded, and a failure stops before
			// the parse.
			XmlWrapperDistNFeFactoryV101.getInstance().getXmlRetDistDFe(null, null, xml);
			return new RetDistDFe(cnpjInteressado, XmlObject.Factory.parse(xml));
		} catch (XmlWrapperException | XmlException e) {
			// Both failure kinds become XbeanParseException, with the message and cause kept.
			throw new XbeanParseException(e.getMessage(), e);
		}
	}
}
