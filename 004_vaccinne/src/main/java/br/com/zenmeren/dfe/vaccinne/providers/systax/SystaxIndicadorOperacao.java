/*
 * Maps the integer operation indicator passed to the vaccine calls to the purpose string sent to
 * Systax, plus a readable description. Codes 0 and 7 both carry the purpose "outr".
 */
package br.com.zenmeren.dfe.vaccinne.providers.systax;

enum SystaxIndicadorOperacao {
	DEFAULT(0, "outr", "Entradas para Outras finalidades"),
	IND(1, "ind", "Compras para Industrialização"),
	COM(2, "com", "Compras para comercialização"),
	ATIV(3, "ativ", "Compras para Ativo"),
	CONS(4, "cons", "Compras para Uso e Consumo"),
	SERV(5, "serv", "Serviços"),
	ISS(6, "iss", "Serviços tributados pelo ISS"),
	OUTR(7, "outr", "Entradas para Outras finalidades"),;
	
	private final int codIndOperacao;
	private final String finalidade;
	private final String descricaoFinalidade;
	
	
	private SystaxIndicadorOperacao(int codIndOperacao, String finalidade, String descricaoFinalidade) {
		this.codIndOperacao = codIndOperacao;
		this.finalidade = finalidade;
		this.descricaoFinalidade = descricaoFinalidade;
	}
	
	
	/**
	 * Scans the constants in declaration order and returns the one whose code matches. For
	 * example, 2 gives COM and so the purpose "com"; any code outside 0 to 7 throws instead of
	 * defaulting.
	 */
	static SystaxIndicadorOperacao getByCodIndOperacao(int codIndOperacao) 
		throws SystaxIndicadorOperacaoNaoReconhecidoException {
		
		for (SystaxIndicadorOperacao systaxIndicadorOperacao : values()) {
			if(codIndOperacao == systaxIndicadorOperacao.getCodIndOperacao()) {
				return systaxIndicadorOperacao; 
			}
		}
		
		throw new SystaxIndicadorOperacaoNaoReconhecidoException(codIndOperacao);
	}


	int getCodIndOperacao() {
		return codIndOperacao;
	}


	String getFinalidade() {
		return finalidade;
	}


	String getDescricaoFinalidade() {
		return descricaoFinalidade;
	}
	
}
