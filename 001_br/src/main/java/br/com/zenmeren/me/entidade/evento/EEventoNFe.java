package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Evento de NF-e; tamb&eacute;m leva os dados dos eventos de MDF-e (encerramento, condutor, DF-e, pagamento).
 */
public class EEventoNFe extends EEventoDFe {

	private Date dtEncerramento;
	private Integer codMunEncerramento;
	private UF ufEncerramento;
	private String nomeCondutor;
	private String cpfCondutorString;
	private EEventoMdfeInclusaoDfe evInclusaoDfe;
	private EEventoMdfePagtoOperacao evPagtoOperacao;
	private EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico;

	public Date getDtEncerramento() {
		return dtEncerramento;
	}

	public void setDtEncerramento(Date dtEncerramento) {
		this.dtEncerramento = dtEncerramento;
	}

	public Integer getCodMunEncerramento() {
		return codMunEncerramento;
	}

	public void setCodMunEncerramento(Integer codMunEncerramento) {
		this.codMunEncerramento = codMunEncerramento;
	}

	public UF getUfEncerramento() {
		return ufEncerramento;
	}

	public void setUfEncerramento(UF ufEncerramento) {
		this.ufEncerramento = ufEncerramento;
	}

	public String getNomeCondutor() {
		return nomeCondutor;
	}

	public void setNomeCondutor(String nomeCondutor) {
		this.nomeCondutor = nomeCondutor;
	}

	public String getCpfCondutorString() {
		return cpfCondutorString;
	}

	public void setCpfCondutorString(String cpfCondutorString) {
		this.cpfCondutorString = cpfCondutorString;
	}

	public EEventoMdfeInclusaoDfe getEvInclusaoDfe() {
		return evInclusaoDfe;
	}

	public void setEvInclusaoDfe(EEventoMdfeInclusaoDfe evInclusaoDfe) {
		this.evInclusaoDfe = evInclusaoDfe;
	}

	public EEventoMdfePagtoOperacao getEvPagtoOperacao() {
		return evPagtoOperacao;
	}

	public void setEvPagtoOperacao(EEventoMdfePagtoOperacao evPagtoOperacao) {
		this.evPagtoOperacao = evPagtoOperacao;
	}

	public EEventoMdfeAlteracaoPagamentoServico getEvMdfeAlteracaoPagamentoServico() {
		return evMdfeAlteracaoPagamentoServico;
	}

	public void setEvMdfeAlteracaoPagamentoServico(EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico) {
		this.evMdfeAlteracaoPagamentoServico = evMdfeAlteracaoPagamentoServico;
	}
}
