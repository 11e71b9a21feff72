/*
 * Holds the payment data of an MDF-e transport-operation event: the trip count, the trip number
 * and a list of InfPagamento entries, each with its own components and installments. Trip values
 * are strings with no numeric check. The list starts empty and is returned live for callers to
 * fill.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import java.util.ArrayList;
import java.util.List;

/**
 * Pagamento da opera&ccedil;&atilde;o de transporte de um MDF-e: as viagens e os pagamentos.
 */
public class EEventoMdfePagtoOperacao {

	private String qtdViagens;
	private String nroViagem;
	private List<InfPagamento> infPagamento = new ArrayList<InfPagamento>();

	public String getQtdViagens() {
		return qtdViagens;
	}

	public void setQtdViagens(String qtdViagens) {
		this.qtdViagens = qtdViagens;
	}

	public String getNroViagem() {
		return nroViagem;
	}

	public void setNroViagem(String nroViagem) {
		this.nroViagem = nroViagem;
	}

	public List<InfPagamento> getInfPagamento() {
		return infPagamento;
	}

	public void setInfPagamento(List<InfPagamento> infPagamento) {
		this.infPagamento = infPagamento;
	}
}
