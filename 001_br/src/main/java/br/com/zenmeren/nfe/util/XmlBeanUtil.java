package br.com.zenmeren.nfe.util;

import br.inf.portalfiscal.nfe.TNFe;

import org.apache.xmlbeans.XmlObject;

/**
 * Texto XML de objetos XMLBeans e dados da assinatura de uma NF-e 1.10.
 */
public final class XmlBeanUtil {

	private static final String PREFIXO_ID_NFE = "NFe";

	private XmlBeanUtil() {
	}

	/**
	 * @see br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil#xmlText(XmlObject)
	 */
	public static String xmlText(XmlObject xml) {
		// Delegates so that both classes produce the same text.
		return br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil.xmlText(xml);
	}

	/**
	 * @param declaracao se o texto come&ccedil;a com a declara&ccedil;&atilde;o XML
	 */
	public static String xmlText(XmlObject xml, boolean declaracao) {
		return br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil.xmlText(xml, declaracao);
	}

	/**
	 * @return o DigestValue da assinatura da nota, decodificado do Base64
	 */
	public static byte[] getDigestValue(TNFe nfe) {
		// A note without Signature makes this chain throw NullPointerException.
		return nfe.getSignature().getSignedInfo().getReference().getDigestValue();
	}

	/**
	 * @return a chave de acesso: o Id do infNFe sem o prefixo "NFe"
	 */
	public static String montarChaveAcesso(TNFe.InfNFe infNFe) {
		// The first three characters are dropped without checking them: "NFe" followed by 44
		// digits gives the 44 digits.
		return infNFe.getId().substring(PREFIXO_ID_NFE.length());
	}
}
