/*
 * Checks that XmlNFE lists only the NFe elements in the portal fiscal namespace of a batch, after
 * the batch has been turned into text with w3cToString and parsed again.
 */
package oobj.nfe.util;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.util.xml.DOMUtil;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlNFETest {

	/** S&oacute; as NFe no namespace do portal fiscal; o texto do lote volta a ser lido igual. */
	@Test
	public void listaAsNFeDoLote() throws Exception {
		Document lote = DOMUtil.parse("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote>"
				+ "<NFe><infNFe Id=\"NFe1\"/></NFe><NFe><infNFe Id=\"NFe2\"/></NFe><outro xmlns=\"\"><NFe><infNFe/></NFe></outro></enviNFe>");
		NodeList nfes = XmlNFE.listarNFes(DOMUtil.parse(XmlNFE.w3cToString(lote)));
		assertEquals(2, nfes.getLength());
		// The search starts from the second NFe, so only its own infNFe, with Id NFe2, is found.
		NodeList inf = XmlNFE.listarElementoPortalFiscal((Element) nfes.item(1), "infNFe", XmlNFE.NAMESPACE_PORTALFISCAL_NFE);
		assertEquals(1, inf.getLength());
		assertEquals("NFe2", ((Element) inf.item(0)).getAttribute("Id"));
	}
}
