package br.com.zenmeren.model.xml.wrapper.dfe.dist;

import org.apache.xmlbeans.XmlObject;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;

/**
 * Resposta da distribuição de DF-e (retDistDFeInt) de qualquer modelo.
 */
public class XmlRetDistDFe extends AbstractERetorno implements IXmlRetDistDFe {

	/**
	 * Takes a parsed document; when built by the distribution factory, the root has been checked.
	 */
	public XmlRetDistDFe(XmlObject xml, MODELO_ME modelo) {
		super(xml, modelo);
	}
}
