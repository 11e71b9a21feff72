package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Dados de um evento de DF-e (NF-e, CT-e, MDF-e) que os montadores de XML de evento leem.
 */
public class EEventoDFe {

	private TIPO_EVENTO_DFE tipoEvento;
	private ChaveAcesso chaveAcesso;
	/**
	 * A wrapper type, so it stays null until set. Readers must handle null.
	 */
	private Integer numSeqEvento;
	private UF codOrgao;
	private UCpfCnpj cnpjAutor;
	private Date dhEvento;
	private String timezoneDataEvento;
	private Long nProtStatusDFe;
	private String justificativa;
	private String descricaoEvento;
	private String condicaoUso;
	private Long idLote;
	/**
	 * The CT-e event factories call getVersao() on this directly, so it must be set before an
	 * event is built.
	 */
	private VERSAO_ME versaoEvento;
	private String xmlEvento;

	public TIPO_EVENTO_DFE getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(TIPO_EVENTO_DFE tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(ChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public Integer getNumSeqEvento() {
		return numSeqEvento;
	}

	public void setNumSeqEvento(Integer numSeqEvento) {
		this.numSeqEvento = numSeqEvento;
	}

	public UF getCodOrgao() {
		return codOrgao;
	}

	public void setCodOrgao(UF codOrgao) {
		this.codOrgao = codOrgao;
	}

	public UCpfCnpj getCnpjAutor() {
		return cnpjAutor;
	}

	public void setCnpjAutor(UCpfCnpj cnpjAutor) {
		this.cnpjAutor = cnpjAutor;
	}

	public Date getDhEvento() {
		return dhEvento;
	}

	public void setDhEvento(Date dhEvento) {
		this.dhEvento = dhEvento;
	}

	public String getTimezoneDataEvento() {
		return timezoneDataEvento;
	}

	public void setTimezoneDataEvento(String timezoneDataEvento) {
		this.timezoneDataEvento = timezoneDataEvento;
	}

	public Long getNProtStatusDFe() {
		return nProtStatusDFe;
	}

	public void setNProtStatusDFe(Long nProtStatusDFe) {
		this.nProtStatusDFe = nProtStatusDFe;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	public String getDescricaoEvento() {
		return descricaoEvento;
	}

	public void setDescricaoEvento(String descricaoEvento) {
		this.descricaoEvento = descricaoEvento;
	}

	/**
	 * A chave de acesso sem m&aacute;scara (44 d&iacute;gitos).
	 */
	public String getChaveAcessoString() {
		// Throws NullPointerException if chaveAcesso was never set.
		return chaveAcesso.getNoMask();
	}

	/**
	 * dhEvento com o fuso hor&aacute;rio (aaaa-mm-ddThh:mm:ss+hh:mm).
	 */
	public String getDhEventoString() {
		// Uses the explicit zone in timezoneDataEvento when the formatter returns a value. A null
		// result falls back to the general timezone format.
		String comFuso = Data.formatarDataComTimeZoneEspecifico(dhEvento, timezoneDataEvento);
		return comFuso != null ? comFuso : Data.formatarDataWithTimezone(dhEvento);
	}

	/**
	 * Condi&ccedil;&atilde;o de uso da carta de corre&ccedil;&atilde;o; nula, vale a do tipo de evento.
	 */
	public String getCondicaoUso() {
		return condicaoUso;
	}

	public void setCondicaoUso(String condicaoUso) {
		this.condicaoUso = condicaoUso;
	}

	public Long getIdLote() {
		return idLote;
	}

	public void setIdLote(Long idLote) {
		this.idLote = idLote;
	}

	/**
	 * Vers&atilde;o do leiaute do evento, que escolhe o montador do XML.
	 */
	public VERSAO_ME getVersaoEvento() {
		return versaoEvento;
	}

	public void setVersaoEvento(VERSAO_ME versaoEvento) {
		this.versaoEvento = versaoEvento;
	}

	/**
	 * C&oacute;digo IBGE do &oacute;rg&atilde;o (90/91 = ambiente nacional), lido do XML de um evento pronto.
	 */
	public void setCodOrgaoInteiro(int codOrgao) {
		// The number is turned into text for the lookup, so 91 is looked up as "91".
		this.codOrgao = UF.fromCodigo(String.valueOf(codOrgao));
	}

	/**
	 * XML do evento j&aacute; montado; vazio, o evento &eacute; montado a partir dos campos.
	 */
	public String getXmlEvento() {
		// The XML is stored exactly as given. Nothing here checks it against the other fields.
		return xmlEvento;
	}

	public void setXmlEvento(String xmlEvento) {
		this.xmlEvento = xmlEvento;
	}
}
