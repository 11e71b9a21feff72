package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Operacoes sobre documentos dom4j.
 */
public final class Dom4JUtil {

	private Dom4JUtil() {
	}

	public static Document parse(String xml) throws DocumentException {
		return XMLParseUtil.dom4jParseDocument(xml);
	}

	/**
	 * @return todos os descendentes do elemento com esse nome (local), em ordem de documento
	 */
	public static List<Element> getElementsByName(Element elemento, String nome) {
		List<Element> encontrados = new ArrayList<Element>();
		// Depth-first in document order. It finds matches nested inside other matches but never
		// the starting element itself.
		for (Object filho : elemento.elements()) {
			Element filhoElemento = (Element) filho;
			// getName is the local name, so the prefix and namespace are ignored.
			if (nome.equals(filhoElemento.getName())) {
				encontrados.add(filhoElemento);
			}
			encontrados.addAll(getElementsByName(filhoElemento, nome));
		}
		return encontrados;
	}

	public static Document createDocument(String nomeRaiz) throws DocumentException {
		Document doc = DocumentHelper.createDocument();
		// The root has no namespace; its name is used as given.
		doc.addElement(nomeRaiz);
		return doc;
	}

	/**
	 * Acrescenta ao pai um filho com o texto.
	 */
	public static Element createElement(Element pai, String nome, String texto) {
		Element elemento = pai.addElement(nome);
		elemento.setText(texto);
		return elemento;
	}

	/**
	 * @return o elemento em XML compacto, sem declaracao
	 */
	public static String asXMLCompactFormat(Element elemento) throws IOException {
		StringWriter saida = new StringWriter();
		// Compact format with no declaration, because an Element, not a Document, is written.
		XMLWriter writer = new XMLWriter(saida, OutputFormat.createCompactFormat());
		writer.write(elemento);
		// close flushes buffered output into saida, so it must come before toString.
		writer.close();
		return saida.toString();
	}
}
