package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Resposta da consulta dos MDF-e não encerrados de um emitente.
 */
public interface RetConsMDFeNaoEnc {

	/** Status (cStat) da resposta, com a sua descrição. */
	Mensagem getCStat();

	/** XML da resposta, como a SEFAZ o devolveu (com as alterações que o adapter tenha feito). */
	String getXml();
}
