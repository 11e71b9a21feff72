package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta do pedido de cancelamento (serviço de cancelamento anterior aos eventos).
 */
public interface ProcCanc {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu (com as alterações que o adapter tenha feito). */
	String getXml();
}
