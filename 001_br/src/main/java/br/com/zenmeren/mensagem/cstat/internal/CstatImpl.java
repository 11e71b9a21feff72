/*
 * Keeps a static table that maps each status-code string to a text template, plus fixed groups of
 * codes, and answers lookup and membership queries on them. Both the table and the groups are
 * keyed by the plain decimal string: "100" matches, but "0100" or " 100" do not. That is why
 * Mensagem passes String.valueOf of its int code. The table is filled once in the static
 * initializer and only read afterwards. Templates are returned with their placeholders still in
 * place, and MensagemBuilder substitutes them. Every is-query returns false for null or unknown
 * input.
 */
package br.com.zenmeren.mensagem.cstat.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * C&oacute;digos de status (cStat) das respostas da SEFAZ, os seus textos e os grupos que o c&oacute;digo testa.
 * Nos textos, {DF-e} fica no lugar do nome
 * do documento, {do} e {a} no do artigo.
 */
public final class CstatImpl {

	/**
	 * All puts run in the static block below, during class initialization, so every later reader
	 * sees the finished table.
	 */
	private static final Map<String, String> DESCRICOES = new HashMap<String, String>();

	static {
		// With the NF-e model, MensagemBuilder turns this into "Autorizado o uso da NF-e"; with no
		// model, into "Autorizado o uso do DF-e".
		DESCRICOES.put("100", "Autorizado o uso {do} {DF-e}");
		DESCRICOES.put("101", "Cancelamento de {DF-e} homologado");
		DESCRICOES.put("102", "Inutilização de número homologado");
		DESCRICOES.put("103", "Lote recebido com sucesso");
		DESCRICOES.put("104", "Lote processado");
		DESCRICOES.put("105", "Lote em processamento");
		DESCRICOES.put("106", "Lote não localizado");
		DESCRICOES.put("107", "Serviço em Operação");
		DESCRICOES.put("111", "Consulta cadastro com uma ocorrência");
		DESCRICOES.put("112", "Consulta cadastro com mais de uma ocorrência");
		DESCRICOES.put("124", "DPEC recebido pelo Sistema de Contingência Eletrônica");
		DESCRICOES.put("125", "DPEC localizado");
		DESCRICOES.put("126", "Inexiste DPEC para o número de registro de DPEC informado");
		DESCRICOES.put("127", "Inexiste DPEC para a chave de acesso {do} {DF-e} informada");
		DESCRICOES.put("128", "Lote de Evento Processado");
		DESCRICOES.put("132", "Encerramento de {DF-e} homologado");
		DESCRICOES.put("135", "Evento registrado e vinculado a {DF-e}");
		DESCRICOES.put("136", "Evento registrado, mas não vinculado a {DF-e}");
		DESCRICOES.put("137", "Nenhum documento localizado");
		DESCRICOES.put("138", "Documento localizado");
		DESCRICOES.put("150", "Autorizado o uso {do} {DF-e}, autorização concedida fora de prazo");
		DESCRICOES.put("151", "Cancelamento de {DF-e} homologado fora de prazo");
		DESCRICOES.put("155", "Cancelamento homologado fora de prazo");
		DESCRICOES.put("204", "Rejeição: Duplicidade de {DF-e}");
		// {a} ends the participle: an NF-e gives "inutilizada", a CT-e gives "inutilizado".
		DESCRICOES.put("206", "Rejeição: {DF-e} já está inutilizad{a} na Base de dados da SEFAZ");
		DESCRICOES.put("215", "Rejeição: Falha no schema XML");
		DESCRICOES.put("216", "Rejeição: Chave de Acesso difere da cadastrada");
		DESCRICOES.put("217", "Rejeição: {DF-e} não consta na base de dados da SEFAZ");
		DESCRICOES.put("218", "Rejeição: {DF-e} já está cancelad{a} na base de dados da SEFAZ");
		DESCRICOES.put("222", "Rejeição: Protocolo de Autorização de Uso difere do cadastrado");
		DESCRICOES.put("225", "Rejeição: Falha no Schema XML do lote de {DF-e}");
		DESCRICOES.put("241", "Rejeição: Um número da faixa já foi utilizado");
		DESCRICOES.put("256", "Rejeição: {DF-e} da faixa já está inutilizad{a} na Base de dados da SEFAZ");
		DESCRICOES.put("280", "Rejeição: Certificado Transmissor inválido");
		DESCRICOES.put("281", "Rejeição: Certificado Transmissor Data Validade");
		DESCRICOES.put("282", "Rejeição: Certificado Transmissor sem CNPJ");
		DESCRICOES.put("283", "Rejeição: Certificado Transmissor - erro Cadeia de Certificação");
		DESCRICOES.put("284", "Rejeição: Certificado Transmissor revogado");
		DESCRICOES.put("285", "Rejeição: Certificado Transmissor difere ICP-Brasil");
		DESCRICOES.put("286", "Rejeição: Certificado Transmissor erro no acesso a LCR");
		DESCRICOES.put("494", "Rejeição: Chave de Acesso inexistente");
		DESCRICOES.put("539", "Rejeição: Duplicidade de {DF-e} com diferença na Chave de Acesso");
		DESCRICOES.put("563", "Rejeição: Já existe pedido de Inutilização com a mesma faixa de inutilização");
		// 573 and 631 both carry duplicate-event text but belong to no group below, so
		// isRejeicaoDuplicidade returns false for them.
		DESCRICOES.put("573", "Rejeição: Duplicidade de Evento");
		DESCRICOES.put("631", "Rejeição: Duplicidade de evento");
		DESCRICOES.put("999", "Rejeição: Erro não catalogado");
	}

	/**
	 * 105, lote em processamento, counts as received alongside 103, while 104 is tested alone by
	 * isLoteProcessado.
	 */
	private static final List<String> LOTE_RECEBIDO = Arrays.asList("103", "105");
	/**
	 * 150, a late authorization, counts as authorized just like 100.
	 */
	private static final List<String> AUTORIZACAO_HOMOLOGADA = Arrays.asList("100", "150");
	/**
	 * Both late-cancellation codes, 151 and 155, count as a homologated cancellation together with
	 * 101.
	 */
	private static final List<String> CANCELAMENTO_HOMOLOGADO = Arrays.asList("101", "151", "155");
	/**
	 * 539, duplicity with a different access key, is grouped with plain duplicity 204.
	 */
	private static final List<String> REJEICAO_DUPLICIDADE = Arrays.asList("204", "539");
	private static final List<String> REJEICAO_FALHA_SCHEMA = Arrays.asList("215", "225");
	/**
	 * Covers the whole 280 to 286 run of transmitter-certificate rejections; 494 and the remaining
	 * rejections stay outside every group.
	 */
	private static final List<String> REJEICAO_CERTIFICADO_TRANSMISSOR = Arrays.asList("280", "281", "282", "283", "284", "285", "286");

	private CstatImpl() {
	}

	/**
	 * @return o texto do c&oacute;digo com os marcadores ainda por preencher, ou null para um c&oacute;digo sem texto conhecido.
	 */
	public static String getDescricao(String cStat) {
		// Returns null for codes outside the table and also for null input, since HashMap accepts
		// a null key on lookup.
		return DESCRICOES.get(cStat);
	}

	public static boolean isLoteRecebido(String cStat) {
		return LOTE_RECEBIDO.contains(cStat);
	}

	public static boolean isLoteProcessado(String cStat) {
		return "104".equals(cStat);
	}

	public static boolean isAutorizacaoHomologada(String cStat) {
		return AUTORIZACAO_HOMOLOGADA.contains(cStat);
	}

	public static boolean isCancelamentoHomologado(String cStat) {
		return CANCELAMENTO_HOMOLOGADO.contains(cStat);
	}

	public static boolean isInutilizada(String cStat) {
		return "102".equals(cStat);
	}

	public static boolean isRejeicaoErroNaoCatalogado(String cStat) {
		return "999".equals(cStat);
	}

	public static boolean isRejeicaoDuplicidade(String cStat) {
		return REJEICAO_DUPLICIDADE.contains(cStat);
	}

	public static boolean isRejeicaoFalhaSchema(String cStat) {
		return REJEICAO_FALHA_SCHEMA.contains(cStat);
	}

	public static boolean isRejeicaoDFeCancelada(String cStat) {
		return "218".equals(cStat);
	}

	public static boolean isRejeicaoChaveAcessoDifereCadastrada(String cStat) {
		return "216".equals(cStat);
	}

	public static boolean isRejeicaoDeCertificadoTransmissor(String cStat) {
		return REJEICAO_CERTIFICADO_TRANSMISSOR.contains(cStat);
	}
}
