package br.com.zenmeren.mensagem;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;

import oobj.nfe.negocio.envionfe.CstatUndefinedException;

/**
 * Cria as mensagens de status. Nos m&eacute;todos de c&oacute;digo fixo o primeiro argumento substitui o texto
 * padr&atilde;o quando n&atilde;o &eacute; null.
 */
public final class MensagemBuilder {

	private MensagemBuilder() {
	}

	/**
	 * Um c&oacute;digo sem texto conhecido recebe um texto gen&eacute;rico.
	 *
	 * @throws CstatUndefinedException quando o cStat &eacute; nulo ou n&atilde;o &eacute; num&eacute;rico.
	 */
	public static Mensagem mensagem(String cStat, MODELO_ME modelo) {
		// Only 1 to 9 digits after trimming are accepted, so parseInt cannot overflow: at most
		// 999999999.
		if (cStat == null || !cStat.trim().matches("\\d{1,9}")) {
			throw new CstatUndefinedException("cStat invalido: " + cStat);
		}
		// The parse and String.valueOf round trip strip spaces and leading zeros. For example, "
		// 0100" is looked up as "100".
		int codigo = Integer.parseInt(cStat.trim());
		String descricao = CstatImpl.getDescricao(String.valueOf(codigo));
		if (descricao == null) {
			// An unknown code keeps its number with this generic text, and no marker filling is
			// done.
			return new Mensagem(codigo, "Status não catalogado");
		}
		return new Mensagem(codigo, preencher(descricao, modelo));
	}

	public static Mensagem mensagemLoteRecebido(String descricao, MODELO_ME modelo) {
		return mensagem("103", descricao, modelo);
	}

	public static Mensagem mensagemLoteProcessado(String descricao, MODELO_ME modelo) {
		return mensagem("104", descricao, modelo);
	}

	public static Mensagem mensagemAutorizacaoHomologada(String descricao, MODELO_ME modelo) {
		return mensagem("100", descricao, modelo);
	}

	public static Mensagem mensagemAutorizacaoHomologada() {
		// With no model, the text reads "Autorizado o uso do DF-e".
		return mensagem("100", null, null);
	}

	public static Mensagem mensagemInutilizacaoHomologada(String descricao, MODELO_ME modelo) {
		return mensagem("102", descricao, modelo);
	}

	public static Mensagem mensagemEventoRegistradoVinculado(MODELO_ME modelo) {
		return mensagem("135", null, modelo);
	}

	public static Mensagem mensagemCancelamentoHomologado() {
		return mensagem("101", null, null);
	}

	public static Mensagem mensagemRejeicaoErroNaoCatalogado() {
		return mensagem("999", null, null);
	}

	private static Mensagem mensagem(String cStat, String descricao, MODELO_ME modelo) {
		// A non-null descricao skips the lookup and marker filling and is used verbatim.
		return descricao == null ? mensagem(cStat, modelo) : new Mensagem(Integer.parseInt(cStat), descricao);
	}

	/**
	 * Troca os marcadores pelo nome do documento do modelo e o seu artigo; sem modelo fica "DF-e".
	 */
	private static String preencher(String descricao, MODELO_ME modelo) {
		String documento = "DF-e";
		boolean feminino = false;
		if (modelo != null) {
			switch (modelo) {
			case NFE:
				documento = "NF-e";
				feminino = true;
				break;
			case NFCE:
				documento = "NFC-e";
				feminino = true;
				break;
			case NF3E:
				documento = "NF3e";
				feminino = true;
				break;
			case CTE:
				documento = "CT-e";
				break;
			case CTE_OS:
				documento = "CT-e OS";
				break;
			case MDFE:
				documento = "MDF-e";
				break;
			// Any other model keeps "DF-e" with the masculine article.
			default:
				break;
			}
		}
		// Example: NF-e with 218 gives "Rejeição: NF-e já está cancelada na base de dados da
		// SEFAZ". With CT-e, the same code ends in "cancelado".
		return descricao.replace("{DF-e}", documento).replace("{do}", feminino ? "da" : "do").replace("{a}", feminino ? "a" : "o");
	}
}
