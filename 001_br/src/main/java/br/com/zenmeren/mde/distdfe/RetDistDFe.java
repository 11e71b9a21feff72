package br.com.zenmeren.mde.distdfe;

import org.apache.xmlbeans.XmlObject;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.AbstractERetorno;

/**
 * Resposta da distribuição de DF-e (retDistDFeInt) do caminho antigo da manifestação do destinatário.
 *
 * @deprecated usar {@link br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe}
 */
@Deprecated
public class RetDistDFe extends AbstractERetorno {

	/**
	 * The CNPJ is kept from the request and is not read from the response XML.
	 */
	private final String cnpjInteressado;

	public RetDistDFe(String cnpjInteressado, XmlObject xml) {
		// The model is fixed as NFE, so the cStat message comes from the NF-e set.
		super(xml, MODELO_ME.NFE);
		this.cnpjInteressado = cnpjInteressado;
	}

	/** CNPJ do interessado do pedido. */
	public String getCnpjInteressado() {
		return cnpjInteressado;
	}
}
