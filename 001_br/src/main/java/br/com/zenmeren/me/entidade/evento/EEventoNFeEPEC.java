/*
 * Holds the summary of an NF-e issued in contingency that an EPEC event reports. It covers the
 * authoring body, the issue time and its offset, the direction, the issuer IE, the recipient's
 * identity and three money totals. Money values and IEs stay as preformatted strings, so whoever
 * writes the XML copies them without conversion. The issue time is a java.util.Date, which has no
 * offset of its own, so the offset travels separately in timezoneDhEmi.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Dados da NF-e emitida em contingência no evento EPEC.
 */
public class EEventoNFeEPEC {

	private UF orgaoAutor;
	private Date dhEmi;
	private String timezoneDhEmi;
	/**
	 * An Integer, so null means not set; no range check against the 0/1 values happens here.
	 */
	private Integer tpNF;
	private String ieEmit;
	private UF ufDest;
	private UCpfCnpj cpfCnpjDest;
	/**
	 * Foreign recipients are identified by this string instead of cpfCnpjDest.
	 */
	private String idEstrangeiroDest;
	private String ieDest;
	/**
	 * These totals are strings, not numbers: scale and decimal point are the caller's job, and
	 * nothing here rounds or validates them.
	 */
	private String valorNF;
	private String valorICMS;
	private String valorICMSST;

	public UF getOrgaoAutor() {
		return orgaoAutor;
	}

	public void setOrgaoAutor(UF orgaoAutor) {
		this.orgaoAutor = orgaoAutor;
	}

	public Date getDhEmi() {
		return dhEmi;
	}

	public void setDhEmi(Date dhEmi) {
		this.dhEmi = dhEmi;
	}

	/** Fuso da data de emissão ("-03:00"); em branco, vale o do órgão autor. */
	public String getTimezoneDhEmi() {
		return timezoneDhEmi;
	}

	public void setTimezoneDhEmi(String timezoneDhEmi) {
		this.timezoneDhEmi = timezoneDhEmi;
	}

	/** 0 entrada, 1 saída. */
	public Integer getTpNF() {
		return tpNF;
	}

	public void setTpNF(Integer tpNF) {
		this.tpNF = tpNF;
	}

	public String getIeEmit() {
		return ieEmit;
	}

	public void setIeEmit(String ieEmit) {
		this.ieEmit = ieEmit;
	}

	public UF getUfDest() {
		return ufDest;
	}

	public void setUfDest(UF ufDest) {
		this.ufDest = ufDest;
	}

	/** Nulo para destinatário estrangeiro. */
	public UCpfCnpj getCpfCnpjDest() {
		return cpfCnpjDest;
	}

	public void setCpfCnpjDest(UCpfCnpj cpfCnpjDest) {
		this.cpfCnpjDest = cpfCnpjDest;
	}

	public String getIdEstrangeiroDest() {
		return idEstrangeiroDest;
	}

	public void setIdEstrangeiroDest(String idEstrangeiroDest) {
		this.idEstrangeiroDest = idEstrangeiroDest;
	}

	public String getIeDest() {
		return ieDest;
	}

	public void setIeDest(String ieDest) {
		this.ieDest = ieDest;
	}

	/** Valor no formato do leiaute, ex.: "100.00". */
	public String getValorNF() {
		return valorNF;
	}

	public void setValorNF(String valorNF) {
		this.valorNF = valorNF;
	}

	public String getValorICMS() {
		return valorICMS;
	}

	public void setValorICMS(String valorICMS) {
		this.valorICMS = valorICMS;
	}

	public String getValorICMSST() {
		return valorICMSST;
	}

	public void setValorICMSST(String valorICMSST) {
		this.valorICMSST = valorICMSST;
	}
}
