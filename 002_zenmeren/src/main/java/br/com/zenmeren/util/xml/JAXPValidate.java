package br.com.zenmeren.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Valida um XML contra um XSD pela API JAXP.
 */
public final class JAXPValidate {

	/**
	 * Holds no fields, so the one shared instance serves every caller.
	 */
	private static final JAXPValidate INSTANCE = new JAXPValidate();

	private JAXPValidate() {
	}

	public static JAXPValidate getInstance() {
		return INSTANCE;
	}

	/**
	 * @throws SAXException se o XML nao e valido pelo schema
	 */
	public void validateSchema(URL xsd, String xml) throws SAXException, IOException {
		// Passes an empty array rather than null, because the overload below reads its length.
		validateSchema(xsd, xml, new String[0]);
	}

	/**
	 * @param xsdsAdicionais enderecos (system ids) de outros schemas que compoem a validacao
	 * @throws SAXException se o XML nao e valido pelos schemas
	 */
	public void validateSchema(URL xsd, String xml, String[] xsdsAdicionais) throws SAXException, IOException {
		// Slot 0 always holds the main schema. The extra ones follow it in the order given.
		Source[] schemas = new Source[xsdsAdicionais.length + 1];
		schemas[0] = new StreamSource(xsd.toExternalForm());
		for (int i = 0; i < xsdsAdicionais.length; i++) {
			schemas[i + 1] = new StreamSource(xsdsAdicionais[i]);
		}
		// A new factory and schema are built on every call. Nothing is cached between validations.
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.newSchema(schemas).newValidator().validate(new StreamSource(new StringReader(xml)));
	}
}
