package br.com.zenmeren.dfeholder.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Vers&otilde;es dos leiautes por modelo. Dentro de cada modelo as constantes seguem a ordem crescente das
 * vers&otilde;es: a consulta sem vers&atilde;o ordena e inverte a lista para come&ccedil;ar pela mais recente.
 */
public enum VERSAO_ME {

	/**
	 * Within a model, new constants must keep ascending order, because getVersoes returns them in
	 * declaration order.
	 */
	NFE_1_07(MODELO_ME.NFE, "1.07"),
	NFE_1_10(MODELO_ME.NFE, "1.10"),
	NFE_2_00(MODELO_ME.NFE, "2.00"),
	NFE_3_00(MODELO_ME.NFE, "3.00"),
	NFE_3_10(MODELO_ME.NFE, "3.10"),
	NFE_4_00(MODELO_ME.NFE, "4.00"),
	/**
	 * Several constants share "1.00", so getVersao alone does not identify a constant. The false
	 * flag keeps them out of getVersoes.
	 */
	NFE_EVENTO_1_00(MODELO_ME.NFE, "1.00", false),
	DOWNLOAD_NF_1_00(MODELO_ME.NFE, "1.00", false),
	DIST_NFE_1_00(MODELO_ME.NFE, "1.00", false),
	DIST_NFE_1_01(MODELO_ME.NFE, "1.01", false),
	NFCE_3_00(MODELO_ME.NFCE, "3.00"),
	NFCE_3_10(MODELO_ME.NFCE, "3.10"),
	NFCE_4_00(MODELO_ME.NFCE, "4.00"),
	NFCE_EVENTO_1_00(MODELO_ME.NFCE, "1.00", false),
	CTE_1_02(MODELO_ME.CTE, "1.02"),
	CTE_1_03(MODELO_ME.CTE, "1.03"),
	CTE_1_04(MODELO_ME.CTE, "1.04"),
	CTE_2_00(MODELO_ME.CTE, "2.00"),
	CTE_3_00(MODELO_ME.CTE, "3.00"),
	CTE_4_00(MODELO_ME.CTE, "4.00"),
	CTE_OS_3_00(MODELO_ME.CTE_OS, "3.00"),
	MDFE_1_00(MODELO_ME.MDFE, "1.00"),
	MDFE_3_00(MODELO_ME.MDFE, "3.00"),
	DIST_MDFE_1_00(MODELO_ME.MDFE, "1.00", false);

	private final MODELO_ME modelo;
	private final String versao;
	/** false para os leiautes de evento, distribui&ccedil;&atilde;o e download, que n&atilde;o s&atilde;o vers&otilde;es do documento. */
	private final boolean versaoDocumento;

	VERSAO_ME(MODELO_ME modelo, String versao) {
		this(modelo, versao, true);
	}

	VERSAO_ME(MODELO_ME modelo, String versao, boolean versaoDocumento) {
		this.modelo = modelo;
		this.versao = versao;
		this.versaoDocumento = versaoDocumento;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	/**
	 * @return vers&atilde;o do leiaute, ex.: "4.00".
	 */
	public String getVersao() {
		return versao;
	}

	/**
	 * @return nova lista (modific&aacute;vel) com as vers&otilde;es do documento do modelo, em ordem crescente.
	 */
	public static List<VERSAO_ME> getVersoes(MODELO_ME modelo) {
		// Follows values(), that is, declaration order. A model with no document version, such as
		// NF3E, gives an empty list.
		List<VERSAO_ME> versoes = new ArrayList<VERSAO_ME>();
		for (VERSAO_ME versao : values()) {
			if (versao.modelo == modelo && versao.versaoDocumento) {
				versoes.add(versao);
			}
		}
		return versoes;
	}
}
