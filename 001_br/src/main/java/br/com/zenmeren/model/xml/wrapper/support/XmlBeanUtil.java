package br.com.zenmeren.model.xml.wrapper.support;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Texto XML de objetos XMLBeans, sem indentacao, para ser lido de novo (DOM, XMLBeans) e assinado. As
 * opcoes de gravacao sao as padrao do XMLBeans (textos longos com muitas entidades saem como CDATA, o
 * que o evento de MDF-e desfaz ao inserir o detalhe como texto), mas o namespace do leiaute sai como
 * namespace padrao, sem prefixo, como a SEFAZ exige.
 */
public final class XmlBeanUtil {

	private static final String DECLARACAO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private XmlBeanUtil() {
	}

	/**
	 * @return o XML do objeto, sem declaracao XML
	 */
	public static String xmlText(XmlObject xml) {
		return xmlText(xml, false);
	}

	/**
	 * @param declaracao se o texto comeca com a declaracao XML; sem ela o texto pode ser inserido dentro
	 *            de outro elemento
	 */
	public static String xmlText(XmlObject xml, boolean declaracao) {
		// setUseDefaultNamespace writes the layout namespace without a prefix;
		// setSaveAggressiveNamespaces gathers the namespace declarations on the root element.
		String texto = xml.xmlText(new XmlOptions().setUseDefaultNamespace().setSaveAggressiveNamespaces());
		// The declaration always says UTF-8, so the text must be written out in UTF-8.
		return declaracao ? DECLARACAO_XML + texto : texto;
	}
}
