/*
 * Immutable pair of a SEFAZ status code and its text, created through the package-private
 * constructor that MensagemBuilder calls. Each isX query converts the code to its decimal string
 * and asks CstatImpl whether that string belongs to the matching group. Lookups therefore use the
 * unpadded form: code 100 gives "100", never "0100".
 */
package br.com.zenmeren.mensagem;

import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;

import java.io.Serializable;

/**
 * C&oacute;digo de status (cStat) de uma resposta da SEFAZ com o seu texto. Criada por {@link MensagemBuilder}.
 */
public class Mensagem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int codigo;
	private final String descricao;

	/**
	 * Package-private, so only classes in this package, such as MensagemBuilder, can create
	 * instances with an arbitrary code and text.
	 */
	Mensagem(int codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getCodigoString() {
		return String.valueOf(codigo);
	}

	public String getDescricao() {
		return descricao;
	}

	/** 103 ou 105: o lote foi recebido e ainda n&atilde;o foi processado. */
	public boolean isLoteRecebido() {
		return CstatImpl.isLoteRecebido(getCodigoString());
	}

	public boolean isLoteProcessado() {
		return CstatImpl.isLoteProcessado(getCodigoString());
	}

	public boolean isAutorizacaoHomologada() {
		return CstatImpl.isAutorizacaoHomologada(getCodigoString());
	}

	public boolean isCancelamentoHomologado() {
		return CstatImpl.isCancelamentoHomologado(getCodigoString());
	}

	public boolean isInutilizada() {
		return CstatImpl.isInutilizada(getCodigoString());
	}

	public boolean isRejeicaoErroNaoCatalogado() {
		return CstatImpl.isRejeicaoErroNaoCatalogado(getCodigoString());
	}

	public boolean isRejeicaoDuplicidade() {
		return CstatImpl.isRejeicaoDuplicidade(getCodigoString());
	}

	public boolean isRejeicaoFalhaSchema() {
		return CstatImpl.isRejeicaoFalhaSchema(getCodigoString());
	}

	public boolean isRejeicaoDFeCancelada() {
		return CstatImpl.isRejeicaoDFeCancelada(getCodigoString());
	}

	public boolean isRejeicaoChaveAcessoDifereCadastrada() {
		return CstatImpl.isRejeicaoChaveAcessoDifereCadastrada(getCodigoString());
	}

	public boolean isRejeicaoDeCertificadoTransmissor() {
		return CstatImpl.isRejeicaoDeCertificadoTransmissor(getCodigoString());
	}

	@Override
	public String toString() {
		// For example, code 204 built for an NF-e renders as "204 - Rejeição: Duplicidade de
		// NF-e".
		return codigo + " - " + descricao;
	}
}
