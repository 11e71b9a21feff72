package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta do registro de um evento de DF-e.
 */
public interface ProcEventoDFe {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu (com as alterações que o adapter tenha feito). */
	String getXml();
}
