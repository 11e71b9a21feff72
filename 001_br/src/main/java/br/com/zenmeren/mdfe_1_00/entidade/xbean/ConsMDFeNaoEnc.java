package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Pedido de consulta dos MDF-e n&atilde;o encerrados de um emitente (consMDFeNaoEnc), nas vers&otilde;es 1.00 e 3.00.
 */
public class ConsMDFeNaoEnc {

	private final UF uf;
	private final TIPO_AMBIENTE ambiente;
	private final UCpfCnpj emitente;
	/**
	 * While this is null the versao attribute is left out of the XML.
	 */
	private String versao;

	/**
	 * @param uf UF do emitente, a do cabe&ccedil;alho da mensagem
	 * @param emitente CNPJ ou CPF do emitente
	 */
	public ConsMDFeNaoEnc(UF uf, TIPO_AMBIENTE ambiente, UCpfCnpj emitente) {
		this.uf = uf;
		this.ambiente = ambiente;
		this.emitente = emitente;
	}

	public UF getUf() {
		return uf;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public String getXmlText() {
		// The element name follows the document type: CPF for a CPF, CNPJ otherwise.
		String tag = emitente.isCpf() ? "CPF" : "CNPJ";
		// xServ holds a non-ASCII character, so the text must be sent in an encoding that keeps
		// it.
		return "<consMDFeNaoEnc xmlns=\"http://www.portalfiscal.inf.br/mdfe\"" + (versao == null ? "" : " versao=\"" + versao + "\"")
				+ "><tpAmb>" + ambiente.getValueString() + "</tpAmb><xServ>CONSULTAR NÃO ENCERRADOS</xServ><" + tag + ">"
				+ emitente.getNoMask() + "</" + tag + "></consMDFeNaoEnc>";
	}
}
