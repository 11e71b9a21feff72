package br.com.zenmeren.model.xml.wrapper.nfe.v400;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;

/**
 * Resposta da consulta ao cadastro de contribuintes do leiaute de NF-e (retConsCad; também a das
 * versões 2.00 e 3.10). O cStat é o do infCons.
 */
public class XmlRetConsCadContribuinteNFeV400 extends AbstractERetorno implements IXmlRetConsCadContribuinte {

	/**
	 * @throws FalhaParseXmlRuntimeException se a resposta não é XML
	 */
	public XmlRetConsCadContribuinteNFeV400(String xml) {
		// Parsing is in a static helper because the super call must come first, so no try block
		// can wrap it.
		super(parse(xml), MODELO_ME.NFE);
	}

	private static XmlObject parse(String xml) {
		try {
			return XmlObject.Factory.parse(xml);
		} catch (XmlException e) {
			// Unchecked, so the constructor needs no throws clause.
			throw new FalhaParseXmlRuntimeException(e);
		}
	}
}
