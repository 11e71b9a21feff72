package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta da consulta do status do serviço.
 */
public interface RetConsStatServ {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu (com as alterações que o adapter tenha feito). */
	String getXml();
}
