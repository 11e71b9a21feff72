/*
 * Each constant ties a tpEvento code to the set of models that accept it and to a description with
 * and without accents. fromId scans the constants in declaration order and returns the first one
 * whose code and model both match, so two constants that share a code must keep disjoint model
 * sets. The is... predicates test the constant itself, not the code, so a caller has to resolve
 * with the right model before asking, for instance, whether nProt or a justification is required.
 * Only CARTA_CORRECAO has condition-of-use text.
 */
package br.com.zenmeren.dfeholder.enums;

import static br.com.zenmeren.dfeholder.enums.MODELO_ME.CTE;
import static br.com.zenmeren.dfeholder.enums.MODELO_ME.MDFE;
import static br.com.zenmeren.dfeholder.enums.MODELO_ME.NFCE;
import static br.com.zenmeren.dfeholder.enums.MODELO_ME.NFE;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Tipos de evento (tpEvento) da NF-e/NFC-e, do CT-e e do MDF-e, com a descri&ccedil;&atilde;o (descEvento) e a
 * condi&ccedil;&atilde;o de uso (xCondUso) dos leiautes. O mesmo c&oacute;digo pode ter significados diferentes
 * conforme o modelo (110112), por isso a busca &eacute; por modelo e c&oacute;digo.
 */
public enum TIPO_EVENTO_DFE {

	/**
	 * This is the only constant built with the four-argument constructor, so it is the only one
	 * whose two descriptions differ.
	 */
	CARTA_CORRECAO(110110L, "Carta de Correção", "Carta de Correcao", EnumSet.of(NFE, CTE)),
	CANCELAMENTO(110111L, "Cancelamento", EnumSet.of(NFE, NFCE, CTE, MDFE)),
	/**
	 * Shares 110112 with ENCERRAMENTO; fromId(NFE, 110112L) gives this constant and fromId(MDFE,
	 * 110112L) gives ENCERRAMENTO, because the two model sets do not overlap.
	 */
	CANCELAMENTO_SUBSTITUICAO(110112L, "Cancelamento por substituicao", EnumSet.of(NFE, NFCE)),
	ENCERRAMENTO(110112L, "Encerramento", EnumSet.of(MDFE)),
	/**
	 * EPEC_NFE below uses 110140 with the same description, so the description alone does not tell
	 * the two apart; isEpec covers both.
	 */
	EPEC_CTE(110113L, "EPEC", EnumSet.of(CTE)),
	INCLUSAO_CONDUTOR(110114L, "Inclusao Condutor", EnumSet.of(MDFE)),
	INCLUSAO_DE_DFE(110115L, "Inclusao DF-e", EnumSet.of(MDFE)),
	PAGAMENTO_OPERACAO_TRANSPORTE(110116L, "Pagamento Operacao MDF-e", EnumSet.of(MDFE)),
	CONFIRMACAO_SERVICO_TRANSPORTE(110117L, "Confirmacao Servico Transporte", EnumSet.of(MDFE)),
	ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE(110118L, "Alteracao Pagamento Servico MDFe", EnumSet.of(MDFE)),
	COMPROVANTE_ENTREGA(110130L, "Comprovante de Entrega da NF-e", EnumSet.of(NFE)),
	CANCELAMENTO_COMPROVANTE_ENTREGA(110131L, "Cancelamento Comprovante de Entrega da NF-e", EnumSet.of(NFE)),
	EPEC_NFE(110140L, "EPEC", EnumSet.of(NFE)),
	/**
	 * The first-term and second-term constants share their descriptions, and only the code
	 * separates them.
	 */
	PEDIDO_PRORROGACAO_PRIMEIRO_PRAZO(111500L, "Pedido de Prorrogacao", EnumSet.of(NFE)),
	PEDIDO_PRORROGACAO_SEGUNDO_PRAZO(111501L, "Pedido de Prorrogacao", EnumSet.of(NFE)),
	CANCELAMENTO_PRORROGACAO_PRIMEIRO_PRAZO(111502L, "Cancelamento de Pedido de Prorrogacao", EnumSet.of(NFE)),
	CANCELAMENTO_PRORROGACAO_SEGUNDO_PRAZO(111503L, "Cancelamento de Pedido de Prorrogacao", EnumSet.of(NFE)),
	CONFIRMACAO_OPERACAO(210200L, "Confirmacao da Operacao", EnumSet.of(NFE)),
	CIENCIA_OPERACAO(210210L, "Ciencia da Operacao", EnumSet.of(NFE)),
	DESCONHECIMENTO_OPERACAO(210220L, "Desconhecimento da Operacao", EnumSet.of(NFE)),
	OPERACAO_NAO_REALIZADA(210240L, "Operacao nao Realizada", EnumSet.of(NFE));

	/**
	 * Returned by getCondicaoDeUso for CARTA_CORRECAO only; the unaccented copy below carries the
	 * same text and must be edited along with it.
	 */
	private static final String CONDICAO_USO_CCE = "A Carta de Correção é disciplinada pelo § 1º-A do art. 7º do Convênio S/N, "
			+ "de 15 de dezembro de 1970 e pode ser utilizada para regularização de erro ocorrido na emissão de documento fiscal, "
			+ "desde que o erro não esteja relacionado com: I - as variáveis que determinam o valor do imposto tais como: "
			+ "base de cálculo, alíquota, diferença de preço, quantidade, valor da operação ou da prestação; II - a correção "
			+ "de dados cadastrais que implique mudança do remetente ou do destinatário; III - a data de emissão ou de saída.";

	private static final String CONDICAO_USO_CCE_SEM_ACENTUACAO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. "
			+ "7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao "
			+ "de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do "
			+ "imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; "
			+ "II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao "
			+ "ou de saida.";

	/**
	 * fromId compares codes with equals, so a null code matches no constant and ends in the
	 * IllegalArgumentException.
	 */
	private final Long tipoId;
	private final String descricao;
	private final String descricaoSemAcentuacao;
	private final Set<MODELO_ME> modelos;

	/**
	 * The description is used again as the unaccented description.
	 */
	TIPO_EVENTO_DFE(Long tipoId, String descricao, Set<MODELO_ME> modelos) {
		this(tipoId, descricao, descricao, modelos);
	}

	TIPO_EVENTO_DFE(Long tipoId, String descricao, String descricaoSemAcentuacao, Set<MODELO_ME> modelos) {
		this.tipoId = tipoId;
		this.descricao = descricao;
		this.descricaoSemAcentuacao = descricaoSemAcentuacao;
		this.modelos = modelos;
	}

	/**
	 * @throws IllegalArgumentException quando o modelo n&atilde;o tem evento com o c&oacute;digo.
	 */
	public static TIPO_EVENTO_DFE fromId(MODELO_ME modelo, Long tipoId) {
		for (TIPO_EVENTO_DFE tipo : values()) {
			// Both tests must pass; for example, fromId(NFCE, 110110L) fails because
			// CARTA_CORRECAO lists only NFE and CTE.
			if (tipo.tipoId.equals(tipoId) && tipo.modelos.contains(modelo)) {
				return tipo;
			}
		}
		throw new IllegalArgumentException("Tipo de evento " + tipoId + " nao reconhecido para o modelo " + modelo);
	}

	public Long getTipoId() {
		return tipoId;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getDescricaoSemAcentuacao() {
		return descricaoSemAcentuacao;
	}

	/**
	 * @return a condi&ccedil;&atilde;o de uso da carta de corre&ccedil;&atilde;o da NF-e; null para os demais eventos.
	 */
	public String getCondicaoDeUso() {
		// Null for the other twenty constants.
		return isCartaCorrecao() ? CONDICAO_USO_CCE : null;
	}

	public String getCondicaoDeUsoSemAcentuacao() {
		return isCartaCorrecao() ? CONDICAO_USO_CCE_SEM_ACENTUACAO : null;
	}

	/**
	 * @return true para os eventos da NF-e registrados no ambiente nacional: manifesta&ccedil;&atilde;o do destinat&aacute;rio e
	 *         EPEC.
	 */
	public boolean isTipoEventoAmbienteNacional() {
		// All five are NF-e-only constants; EPEC_CTE is not included.
		return in(CONFIRMACAO_OPERACAO, CIENCIA_OPERACAO, DESCONHECIMENTO_OPERACAO, OPERACAO_NAO_REALIZADA, EPEC_NFE);
	}

	public boolean isCartaCorrecao() {
		return this == CARTA_CORRECAO;
	}

	public boolean isEpec() {
		return in(EPEC_NFE, EPEC_CTE);
	}

	public boolean isProrrogacao() {
		return in(PEDIDO_PRORROGACAO_PRIMEIRO_PRAZO, PEDIDO_PRORROGACAO_SEGUNDO_PRAZO);
	}

	public boolean isProrrogacaoCanc() {
		return in(CANCELAMENTO_PRORROGACAO_PRIMEIRO_PRAZO, CANCELAMENTO_PRORROGACAO_SEGUNDO_PRAZO);
	}

	public boolean isEventoComprovanteEntregaNfe() {
		return this == COMPROVANTE_ENTREGA;
	}

	public boolean isEventoCancelamentoComprovanteEntregaNfe() {
		return this == CANCELAMENTO_COMPROVANTE_ENTREGA;
	}

	/**
	 * @return true para os eventos cujo detEvento leva cOrgaoAutor, tpAutor e verAplic.
	 */
	public boolean isNovoLeiaute() {
		// Four constants answer true; the other EPEC constant, EPEC_CTE, does not.
		return in(EPEC_NFE, CANCELAMENTO_SUBSTITUICAO, COMPROVANTE_ENTREGA, CANCELAMENTO_COMPROVANTE_ENTREGA);
	}

	/**
	 * @return true para os eventos cujo detEvento leva o nProt.
	 */
	public boolean isNecessitaNProt() {
		// True for six constants: the two cancellations and the four extension-request and
		// extension-cancellation constants. ENCERRAMENTO answers false even though it shares a
		// code with CANCELAMENTO_SUBSTITUICAO.
		return in(CANCELAMENTO, CANCELAMENTO_SUBSTITUICAO) || isProrrogacao() || isProrrogacaoCanc();
	}

	public boolean isNecessitaJustificativa() {
		// DESCONHECIMENTO_OPERACAO is not listed here; isJustificativaOpcional reports it as
		// optional instead.
		return in(CANCELAMENTO, CANCELAMENTO_SUBSTITUICAO, OPERACAO_NAO_REALIZADA);
	}

	public boolean isJustificativaOpcional() {
		return this == DESCONHECIMENTO_OPERACAO;
	}

	private boolean in(TIPO_EVENTO_DFE... tipos) {
		// Builds a list from the varargs on each call and checks membership; for enum constants,
		// equals is identity.
		return Arrays.asList(tipos).contains(this);
	}
}
