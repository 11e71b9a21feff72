package br.com.zenmeren.model.xml.wrapper.dfe.dist;

import br.com.zenmeren.util.UF;

/**
 * Pedido de distribuição de DF-e (distDFeInt) de um interessado, montado pela aplicação.
 */
public interface IXmlDistDFe {

	/** Documento que identifica o interessado no pedido. */
	enum DocumentoInteressadoType {
		CNPJ, CPF
	}

	/** Versão do leiaute distDFeInt. */
	enum VersaoType {
		V1_00, V1_01
	}

	/**
	 * Which document identifies the interessado; the distribution factories receive it with the
	 * response text.
	 */
	DocumentoInteressadoType getDocumentoInteressadoType();

	VersaoType getVersaoType();

	/** UF do autor, usada no cabeçalho da mensagem. */
	UF getUfType();

	/** XML do distDFeInt. */
	String getXmlText();
}
