package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta da consulta ao cadastro de contribuintes (retConsCad).
 */
public interface IXmlRetConsCadContribuinte {

	/** Status (cStat) da consulta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu. */
	String getXml();
}
