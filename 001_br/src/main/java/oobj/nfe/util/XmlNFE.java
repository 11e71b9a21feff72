package oobj.nfe.util;

import br.com.zenmeren.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlNFE {

	public static final String NAMESPACE_PORTALFISCAL_NFE = "http://www.portalfiscal.inf.br/nfe";

	public static final String TAG_NFE = "NFe";

	/**
	 * Matches only elements named NFe in the portal fiscal namespace; same-named elements without
	 * that namespace are not returned.
	 */
	public static NodeList listarNFes(Document docLote){
		return listarElementoPortalFiscal(docLote, TAG_NFE, NAMESPACE_PORTALFISCAL_NFE);
	}

	/**
	 * Searches all descendants of the document, not just direct children.
	 */
	public static NodeList listarElementoPortalFiscal(Document doc, String tagName, String namespace) {
		return doc.getElementsByTagNameNS(namespace, tagName);
	}

	public static NodeList listarElementoPortalFiscal(Element element, String tagName, String namespace) {
		return element.getElementsByTagNameNS(namespace, tagName);
	}

	/**
	 * Retorna um documento XML W3C em sua representa&ccedil;&atilde;o String.
	 *
	 * @param w3doc Representa&ccedil;&atilde;o do documento XML W3C a ser retornado em formato String.
	 * @return String representando o documento.
	 */
	public static String w3cToString(Document w3doc){
		// Any checked serialization error is wrapped as unchecked, so callers need no throws
		// clause.
		try {
			return DOMUtil.documentToString(w3doc);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado!", e);
		}
	}
}
