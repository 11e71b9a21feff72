package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta da recepção de um lote (ou de um DF-e, na recepção síncrona).
 */
public interface RetEnvi {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu (com as alterações que o adapter tenha feito). */
	String getXml();
}
