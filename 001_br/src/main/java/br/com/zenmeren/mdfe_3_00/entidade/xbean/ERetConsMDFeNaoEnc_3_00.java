/*
 * Parses the SEFAZ retConsMDFeNaoEnc 3.00 text into an untyped XmlObject and keeps it as an MDF-e
 * response, so getCStat and getXml come from the base class.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.RetConsMDFeNaoEnc;
import br.com.zenmeren.me.entidade.AbstractERetorno;
import br.com.zenmeren.me.negocio.XbeanParseException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Resposta da consulta dos MDF-e 3.00 n&atilde;o encerrados (retConsMDFeNaoEnc), lida do texto da SEFAZ.
 */
public class ERetConsMDFeNaoEnc_3_00 extends AbstractERetorno implements RetConsMDFeNaoEnc {

	public ERetConsMDFeNaoEnc_3_00(String xml) throws XbeanParseException {
		super(parse(xml), MODELO_ME.MDFE);
	}

	/**
	 * Static so that it can run inside the super call; any XmlException becomes
	 * XbeanParseException, which fails the constructor on malformed text.
	 */
	private static XmlObject parse(String xml) throws XbeanParseException {
		try {
			return XmlObject.Factory.parse(xml);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}
}
