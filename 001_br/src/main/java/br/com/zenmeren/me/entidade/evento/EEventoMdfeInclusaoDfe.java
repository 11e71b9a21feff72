/*
 * Carries the data of an MDF-e document-inclusion event. That is one loading municipality, by code
 * and name, and a list of InfDoc, each pairing an access key with the municipality where that
 * document is unloaded. The list starts empty and the getter returns the live list, so entries can
 * be added without calling the setter.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import java.util.ArrayList;
import java.util.List;

/**
 * Inclus&atilde;o de DF-e num MDF-e: o munic&iacute;pio de carregamento e os documentos inclu&iacute;dos.
 */
public class EEventoMdfeInclusaoDfe {

	/**
	 * An Integer rather than an int, so null means the code was not set.
	 */
	private Integer codMunCarregamento;
	private String nomeMunCarregamento;
	private List<InfDoc> infDocs = new ArrayList<InfDoc>();

	public Integer getCodMunCarregamento() {
		return codMunCarregamento;
	}

	public void setCodMunCarregamento(Integer codMunCarregamento) {
		this.codMunCarregamento = codMunCarregamento;
	}

	public String getNomeMunCarregamento() {
		return nomeMunCarregamento;
	}

	public void setNomeMunCarregamento(String nomeMunCarregamento) {
		this.nomeMunCarregamento = nomeMunCarregamento;
	}

	public List<InfDoc> getInfDocs() {
		return infDocs;
	}

	public void setInfDocs(List<InfDoc> infDocs) {
		this.infDocs = infDocs;
	}

	/**
	 * Um documento inclu&iacute;do e o munic&iacute;pio onde ele &eacute; descarregado.
	 */
	public static class InfDoc {

		/**
		 * Like the loading code, null when unset; each included document has its own unloading
		 * municipality.
		 */
		private Integer codMunDescarregamento;
		private String nomeMunDescarregamento;
		/**
		 * Access key of the included document, kept as a ChaveAcesso object rather than as text.
		 */
		private ChaveAcesso chNfe;

		public Integer getCodMunDescarregamento() {
			return codMunDescarregamento;
		}

		public void setCodMunDescarregamento(Integer codMunDescarregamento) {
			this.codMunDescarregamento = codMunDescarregamento;
		}

		public String getNomeMunDescarregamento() {
			return nomeMunDescarregamento;
		}

		public void setNomeMunDescarregamento(String nomeMunDescarregamento) {
			this.nomeMunDescarregamento = nomeMunDescarregamento;
		}

		public ChaveAcesso getChNfe() {
			return chNfe;
		}

		public void setChNfe(ChaveAcesso chNfe) {
			this.chNfe = chNfe;
		}
	}
}
