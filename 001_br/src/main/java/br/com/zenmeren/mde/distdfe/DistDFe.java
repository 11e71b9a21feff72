package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.util.UF;

/**
 * Pedido de distribuição de DF-e (distDFeInt) do caminho antigo da manifestação do destinatário,
 * montado pela aplicação.
 *
 * @deprecated usar {@link br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe}
 */
@Deprecated
public interface DistDFe {

	/** CNPJ do interessado nos documentos. */
	String getCnpjInteressado();

	/** UF do autor, usada no cabeçalho da mensagem. */
	UF getUfAutor();

	/** XML do distDFeInt. */
	String getXmlText();
}
