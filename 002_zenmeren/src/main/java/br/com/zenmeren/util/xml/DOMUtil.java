/*
 * Turns XML strings and files into namespace-aware DOM documents and writes documents back out to
 * a string or a file. Both parse methods get a fresh builder from newDocumentBuilder, and both
 * writers go through transformar, so strings and files come out with the same settings. No state
 * is kept between calls.
 */
package br.com.zenmeren.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Leitura e escrita de documentos DOM. Os documentos sao lidos com namespaces e escritos sem
 * indentacao e sem declaracao XML, para nao alterar o que foi ou sera assinado.
 */
public final class DOMUtil {

	private DOMUtil() {
	}

	public static Document parse(String xml) throws SAXException {
		try {
			// Reading from a StringReader does no real I/O, so an IOException here is rethrown
			// unchecked and callers only handle SAXException.
			return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Document parse(File arquivo) throws SAXException, IOException {
		return newDocumentBuilder().parse(arquivo);
	}

	public static String documentToString(Document doc) throws TransformerException {
		StringWriter saida = new StringWriter();
		transformar(doc, new StreamResult(saida));
		return saida.toString();
	}

	/**
	 * Cria a pasta do arquivo se ela nao existe, como {@code Arquivo.salvarArquivo}.
	 *
	 * @return o proprio arquivo, ja gravado (UTF-8)
	 */
	public static File writeXmlToFile(File arquivo, Document doc) throws TransformerException {
		// getAbsoluteFile comes first because a bare name such as "nota.xml" has a null parent,
		// while its absolute form resolves to the working directory. The mkdirs result is ignored,
		// since it is false when the folder already exists.
		arquivo.getAbsoluteFile().getParentFile().mkdirs();
		transformar(doc, new StreamResult(arquivo));
		return arquivo;
	}

	private static void transformar(Document doc, Result resultado) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// No indentation is added, so whitespace never alters signed content.
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.transform(new DOMSource(doc), resultado);
	}

	private static DocumentBuilder newDocumentBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives elements a local name, which getElementsByTagNameNS in
		// AssinaturaXML needs in order to match them.
		factory.setNamespaceAware(true);
		try {
			// Blocks external entities and DTD loading. A parser that rejects any of these
			// features fails here with IllegalStateException.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
