package br.com.zenmeren.model.xml.wrapper;

import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * L&ecirc; as respostas em texto da SEFAZ para os seus wrappers.
 */
public final class XmlWrapperFactory {

	private static final XmlWrapperFactory INSTANCE = new XmlWrapperFactory();

	private XmlWrapperFactory() {
	}

	public static XmlWrapperFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param xml resposta da recep&ccedil;&atilde;o s&iacute;ncrona (retCTe, retMDFe): o cStat &eacute; o do protocolo, quando h&aacute;;
	 *            sen&atilde;o, o do elemento raiz
	 * @throws FalhaParseXmlRuntimeException quando o texto n&atilde;o &eacute; XML
	 */
	public IXmlRetDfe getXmlRetDfe(String xml) {
		final XmlObject ret;
		try {
			ret = XmlObject.Factory.parse(xml);
		} catch (XmlException e) {
			throw new FalhaParseXmlRuntimeException("Resposta da SEFAZ ilegivel: " + e.getMessage(), e);
		}
		final String cStat;
		try (XmlCursor cursor = ret.newCursor()) {
			cursor.toFirstChild();
			final String ns = cursor.getName().getNamespaceURI();
			// Com o protocolo (protCTe, protMDFe), vale o cStat do documento, em infProt
			if (cursor.toChild(new QName(ns, "prot" + StringUtils.removeStart(cursor.getName().getLocalPart(), "ret")))) {
				cursor.toChild(new QName(ns, "infProt"));
			}
			cStat = cursor.toChild(new QName(ns, "cStat")) ? cursor.getTextValue() : null;
		}
		return new IXmlRetDfe() {

			@Override
			public String getCStat() {
				return cStat;
			}

			@Override
			public String getXml() {
				return ret.xmlText(new XmlOptions().setSaveOuter());
			}
		};
	}
}
