/*
 * Describes one payment entry, shared by both MDF-e payment events. It covers the responsible
 * party (a name plus CPF, CNPJ or foreign id), the freight components, the contract value, the
 * payment indicator, the advance, the installments, and PIX or bank data. Every scalar is a String
 * copied as given, so formats, and which alternatives are filled, are left to the code that builds
 * or reads the XML. The two lists start empty, and their getters return the live lists.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import java.util.ArrayList;
import java.util.List;

/**
 * Um pagamento (infPag): respons&aacute;vel, componentes, valores, parcelas e dados banc&aacute;rios.
 */
public class InfPagamento {

	private String xNome;
	/**
	 * cpf, cnpj and idEstrangeiro are independent fields, and nothing here stops more than one
	 * from being set.
	 */
	private String cpf;
	private String cnpj;
	private String idEstrangeiro;
	/**
	 * The freight components of this payment; the list starts empty and is never replaced unless
	 * setComp is called.
	 */
	private List<CompomentePagamentoFrete> comp = new ArrayList<CompomentePagamentoFrete>();
	private String vContrato;
	private String indPag;
	private String vAdiant;
	/**
	 * The installments of a deferred payment; like comp, the list starts empty and is returned
	 * live.
	 */
	private List<InfPagamentoAPrazo> infPagamentoAPrazo = new ArrayList<InfPagamentoAPrazo>();
	private String cnpjIPEF;
	/**
	 * pix, codBanco and codAgencia are separate fields, and no check here ties them together.
	 */
	private String pix;
	private String codBanco;
	private String codAgencia;

	public String getxNome() {
		return xNome;
	}

	public void setxNome(String xNome) {
		this.xNome = xNome;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getIdEstrangeiro() {
		return idEstrangeiro;
	}

	public void setIdEstrangeiro(String idEstrangeiro) {
		this.idEstrangeiro = idEstrangeiro;
	}

	public List<CompomentePagamentoFrete> getComp() {
		return comp;
	}

	public void setComp(List<CompomentePagamentoFrete> comp) {
		this.comp = comp;
	}

	public String getvContrato() {
		return vContrato;
	}

	public void setvContrato(String vContrato) {
		this.vContrato = vContrato;
	}

	public String getIndPag() {
		return indPag;
	}

	public void setIndPag(String indPag) {
		this.indPag = indPag;
	}

	public String getvAdiant() {
		return vAdiant;
	}

	public void setvAdiant(String vAdiant) {
		this.vAdiant = vAdiant;
	}

	public List<InfPagamentoAPrazo> getInfPagamentoAPrazo() {
		return infPagamentoAPrazo;
	}

	public void setInfPagamentoAPrazo(List<InfPagamentoAPrazo> infPagamentoAPrazo) {
		this.infPagamentoAPrazo = infPagamentoAPrazo;
	}

	public String getCnpjIPEF() {
		return cnpjIPEF;
	}

	public void setCnpjIPEF(String cnpjIPEF) {
		this.cnpjIPEF = cnpjIPEF;
	}

	public String getPix() {
		return pix;
	}

	public void setPix(String pix) {
		this.pix = pix;
	}

	public String getCodBanco() {
		return codBanco;
	}

	public void setCodBanco(String codBanco) {
		this.codBanco = codBanco;
	}

	public String getCodAgencia() {
		return codAgencia;
	}

	public void setCodAgencia(String codAgencia) {
		this.codAgencia = codAgencia;
	}
}
