package br.com.zenmeren.nfe.entidade;

/**
 * Arquivo guardado no banco (tabela arquivo), como o certificado A1 de uma empresa.
 */
public class EArquivo {

	private byte[] arquivo;

	public byte[] getArquivo() {
		return arquivo;
	}

	/**
	 * Keeps the array passed in, not a copy.
	 */
	public void setArquivo(byte[] arquivo) {
		this.arquivo = arquivo;
	}
}
