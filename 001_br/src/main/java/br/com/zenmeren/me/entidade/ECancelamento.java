package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

/**
 * Pedido de cancelamento de um DF-e (leiautes anteriores aos eventos).
 */
public class ECancelamento {

	private ChaveAcesso chaveAcesso;
	/**
	 * Because this is a primitive, it is 0 until setNProt is called.
	 */
	private long nProt;
	private String justificativa;

	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(ChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	/** Protocolo de autorização do DF-e. */
	public long getNProt() {
		return nProt;
	}

	public void setNProt(long nProt) {
		this.nProt = nProt;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}
}
