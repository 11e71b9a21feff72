package oobj.nfe.util;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

/**
 * Classe que agrupa constantes utilizadas em diversas partes do
 * sistema.
 * 
 * @see Config
 * @see ConfigPool
 */
public final class Constantes {

	/**
	 * Instancia de {@link Config} que representa as configuracoes
	 * iniciais do EnviarNfe.
	 */
	private static final Config config = ConfigPool.getConfig("envionfe");

	/**
	 * CNPJ da SEFAZ, lido da chave sefaz-cnpj da configuracao
	 * envionfe.
	 */
	public static final String CNPJ_SEFAZ = config.getProperty("sefaz-cnpj", true);

	/**
	 * Separador dos arquivos.
	 */
	public static final String SEPARADOR = "/";

	/**
	 * Local onde est&aacute; o arquivo de template de NFe.
	 */
	public static final String ARQUIVO_TEMPLATE_NFE = "/templateNfe.xml";

	/**
	 * Codigo da UF de atendimento da empresa conforme tabela do
	 * IBGE.
	 */
	public static final short CODIGO_UF_IBGE = 52;

	/**
	 * Tipo fixo, referente ao modelo de doc fiscal de nota fatura
	 * fixo em 55
	 */
	public static final String MODELO_DOC_FISCAL_NFE = "55";

	/**
	 * Vamos utilizar sempre a forma de pagamento a vista.
	 * Referente a tag indPag da nfe
	 */
	public static final String FORMA_PGTO_AVISTA = "0";

	/**
	 * Tipo do documento fiscal.<br>
	 * 0 - Entrada<br>
	 * 1 - Sa&iacute;da<br>
	 */
	public static final short TIPO_DOC_FISCAL_SAIDA = 1;

	/**
	 * Campo de Formato de impresso do DANFE<br>
	 * 1 - RETRATO<br>
	 * 2 - PAISAGEM<br>
	 */
	public static final short TIPO_IMPRESSAO_RETRATO = 1;

	/**
	 * Serie da nota fiscal a ser criada
	 */
	public static final String SERIE_NFA = "77";

	/**
	 * Prefixo utilizado no campo <chaveacesso>.
	 */
	public static final String PREFIXO_CAMPO_ID = "NFe";

	/**
	 * Construtor que deve ser chamado internamente para prevenir
	 * a instanciacao da classe.
	 */
	private Constantes() {
	}
}
