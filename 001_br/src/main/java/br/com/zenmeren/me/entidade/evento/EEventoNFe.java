/*
 * Extends EEventoDFe with the fields needed by the various NF-e and MDF-e event kinds. Each kind
 * fills only its own subset, and every other field stays null. MDF-e closing, driver, inclusion
 * and payment data sit beside NF-e substitution, extension-request, EPEC and delivery-proof data.
 * getIdEvento is the one derived value: it concatenates the base class's event-type code, access
 * key and sequence number.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.Map;

/**
 * Evento de NF-e; tamb&eacute;m leva os dados dos eventos de MDF-e (encerramento, condutor, DF-e, pagamento).
 */
public class EEventoNFe extends EEventoDFe {

	/**
	 * Closing data of an MDF-e closing event: the date, municipality code and UF, each null until
	 * set.
	 */
	private Date dtEncerramento;
	private Integer codMunEncerramento;
	private UF ufEncerramento;
	private String nomeCondutor;
	/**
	 * The CPF is kept as the string given, with no formatting or check-digit validation in this
	 * class.
	 */
	private String cpfCondutorString;
	/**
	 * The MDF-e sub-objects below are null until a caller sets them, so a reader must test for
	 * null before use.
	 */
	private EEventoMdfeInclusaoDfe evInclusaoDfe;
	private EEventoMdfePagtoOperacao evPagtoOperacao;
	private EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico;
	private ChaveAcesso chaveAcessoRef;
	private UF codigoOrgaoAutor;
	private String idPedidoCancelado;
	/**
	 * Null until set, unlike the lists in the MDF-e classes, which start empty. Keys and values
	 * are both strings, so quantities are not parsed here.
	 */
	private Map<String, String> itensPedido;
	private EEventoNFeEPEC evEPEC;
	private EEventoNfeComprovanteEntrega evComprovanteEntrega;
	private EEventoNfeCancComprovanteEntrega evCancComprovanteEntrega;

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

	/** Chave da NF-e substituta (cancelamento por substituição). */
	public ChaveAcesso getChaveAcessoRef() {
		return chaveAcessoRef;
	}

	public void setChaveAcessoRef(ChaveAcesso chaveAcessoRef) {
		this.chaveAcessoRef = chaveAcessoRef;
	}

	/** Órgão autor dos eventos do leiaute novo; nulo, vale a UF da chave de acesso. */
	public UF getCodigoOrgaoAutor() {
		return codigoOrgaoAutor;
	}

	public void setCodigoOrgaoAutor(UF codigoOrgaoAutor) {
		this.codigoOrgaoAutor = codigoOrgaoAutor;
	}

	/** Id do pedido de prorrogação cancelado. */
	public String getIdPedidoCancelado() {
		return idPedidoCancelado;
	}

	public void setIdPedidoCancelado(String idPedidoCancelado) {
		this.idPedidoCancelado = idPedidoCancelado;
	}

	/** Itens do pedido de prorrogação: número do item e quantidade. */
	public Map<String, String> getItensPedido() {
		return itensPedido;
	}

	public void setItensPedido(Map<String, String> itensPedido) {
		this.itensPedido = itensPedido;
	}

	public EEventoNFeEPEC getEvEPEC() {
		return evEPEC;
	}

	public void setEvEPEC(EEventoNFeEPEC evEPEC) {
		this.evEPEC = evEPEC;
	}

	public EEventoNfeComprovanteEntrega getEvComprovanteEntrega() {
		return evComprovanteEntrega;
	}

	public void setEvComprovanteEntrega(EEventoNfeComprovanteEntrega evComprovanteEntrega) {
		this.evComprovanteEntrega = evComprovanteEntrega;
	}

	public EEventoNfeCancComprovanteEntrega getEvCancComprovanteEntrega() {
		return evCancComprovanteEntrega;
	}

	public void setEvCancComprovanteEntrega(EEventoNfeCancComprovanteEntrega evCancComprovanteEntrega) {
		this.evCancComprovanteEntrega = evCancComprovanteEntrega;
	}

	/**
	 * @return o Id do evento: "ID", o c&oacute;digo do tipo, a chave de acesso e o n&uacute;mero de sequ&ecirc;ncia com dois
	 *         d&iacute;gitos, ex.: "ID110111&lt;chave&gt;01"
	 */
	public String getIdEvento() {
		// The parts come from the base class; for example, sequence 3 becomes "03" and closes the
		// id. getTipoEvento must not be null here, or the call throws NullPointerException.
		return "ID" + getTipoEvento().getTipoId() + getChaveAcessoString() + Numero.formatar(getNumSeqEvento(), "00");
	}
}
