package br.com.zenmeren.model.xml.wrapper.dfe.dist;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta da distribuição de DF-e (retDistDFeInt).
 */
public interface IXmlRetDistDFe {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu. */
	String getXml();
}
