package br.com.zenmeren.me.entidade;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

/**
 * Base das respostas da SEFAZ lidas em XMLBeans: as versões de um leiaute só diferem no pacote, por
 * isso o cStat é lido pelo nome local. É o primeiro cStat do XML, o da resposta (os dos protocolos e
 * dos eventos vêm depois dele; na inutilização e no evento é o do retorno, após o pedido).
 */
public abstract class AbstractERetorno {

	private final XmlObject xml;

	private final MODELO_ME modelo;

	/**
	 * @param xml o documento, ou o elemento raiz da resposta dentro do seu documento
	 */
	protected AbstractERetorno(XmlObject xml, MODELO_ME modelo) {
		this.xml = xml;
		this.modelo = modelo;
	}

	public Mensagem getCStat() {
		// The cursor is released when the block ends, including on an early return.
		try (XmlCursor cursor = xml.newCursor()) {
			// Tokens are walked in document order, so the first cStat start element found wins.
			while (!cursor.toNextToken().isNone()) {
				if (cursor.isStart() && "cStat".equals(cursor.getName().getLocalPart())) {
					return MensagemBuilder.mensagem(cursor.getTextValue(), modelo);
				}
			}
		}
		// With no cStat at all, the message is built from a null code.
		return MensagemBuilder.mensagem(null, modelo);
	}

	/**
	 * @return o XML da resposta, com o namespace do leiaute sem prefixo; de um elemento, com ele mesmo como raiz
	 */
	public String getXml() {
		// setSaveOuter keeps the element's own tag when xml is an element and not a whole
		// document.
		return xml.xmlText(new XmlOptions().setSaveOuter().setUseDefaultNamespace().setSaveAggressiveNamespaces());
	}
}
