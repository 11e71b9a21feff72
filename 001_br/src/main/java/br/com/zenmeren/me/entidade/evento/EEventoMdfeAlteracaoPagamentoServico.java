/*
 * Holds the payment entries of an MDF-e payment-change event as a list of InfPagamento, the same
 * type EEventoMdfePagtoOperacao uses.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;

import java.util.ArrayList;
import java.util.List;

/**
 * Altera&ccedil;&atilde;o do pagamento do servi&ccedil;o de transporte de um MDF-e.
 */
public class EEventoMdfeAlteracaoPagamentoServico {

	/**
	 * Starts empty and the getter returns this live list, so callers can add entries directly.
	 */
	private List<InfPagamento> infPagamento = new ArrayList<InfPagamento>();

	public List<InfPagamento> getInfPagamento() {
		return infPagamento;
	}

	public void setInfPagamento(List<InfPagamento> infPagamento) {
		this.infPagamento = infPagamento;
	}
}
