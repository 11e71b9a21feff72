/*
 * Turns XML text into a dom4j Document through DocumentHelper.parseText, with no instances;
 * malformed text comes out as DocumentException.
 */
package br.com.zenmeren.util.xmltransform;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Leitura de XML para documentos dom4j.
 */
public final class XMLParseUtil {

	private XMLParseUtil() {
	}

	public static Document dom4jParseDocument(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml);
	}
}
