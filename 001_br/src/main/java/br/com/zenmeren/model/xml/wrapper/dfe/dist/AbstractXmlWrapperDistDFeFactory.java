package br.com.zenmeren.model.xml.wrapper.dfe.dist;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe.DocumentoInteressadoType;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe.VersaoType;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

/**
 * Lê a resposta da distribuição de DF-e (retDistDFeInt) no namespace de um modelo; as fábricas de
 * cada modelo e versão só fixam o namespace e o modelo.
 */
public abstract class AbstractXmlWrapperDistDFeFactory {

	/**
	 * Local name the root must have; it is compared together with the namespace of each subclass.
	 */
	private static final String RAIZ = "retDistDFeInt";

	private final String namespace;

	private final MODELO_ME modelo;

	protected AbstractXmlWrapperDistDFeFactory(String namespace, MODELO_ME modelo) {
		this.namespace = namespace;
		this.modelo = modelo;
	}

	/**
	 * @throws XmlWrapperException se a resposta não é XML ou não é um retDistDFeInt do namespace
	 */
	public IXmlRetDistDFe getXmlRetDistDFe(DocumentoInteressadoType documentoInteressado, VersaoType versao,
			String xml) throws XmlWrapperException {
		XmlObject doc;
		try {
			doc = XmlObject.Factory.parse(xml);
		} catch (XmlException e) {
			// Checked exception, so callers of the distribution factories must handle an
			// unreadable response.
			throw new XmlWrapperException("Resposta da distribuicao de DF-e ilegivel: " + e.getMessage(), e);
		}
		try (XmlCursor cursor = doc.newCursor()) {
			// toFirstChild fails when the document has no element. QName equality compares
			// namespace and local name, not prefix, so a retDistDFeInt from another model's
			// namespace is rejected.
			if (!cursor.toFirstChild() || !new QName(namespace, RAIZ).equals(cursor.getName())) {
				throw new XmlWrapperException("A resposta nao e um " + RAIZ + " de " + namespace);
			}
		}
		// The document is handed over already parsed and checked.
		return new XmlRetDistDFe(doc, modelo);
	}
}
