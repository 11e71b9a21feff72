package br.com.zenmeren.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro de arquivos por extensao para o JFileChooser: aceita diretorios e os arquivos com uma das
 * extensoes, sem distinguir maiusculas de minusculas.
 */
public class FiltraArquivo extends FileFilter {

	private final String[] extensoes;
	private final String descricao;

	public FiltraArquivo(String[] extensoes, String descricao) {
		this.extensoes = extensoes;
		this.descricao = descricao;
	}

	@Override
	public boolean accept(File arquivo) {
		// Directories are always accepted so the chooser can still navigate.
		if (arquivo.isDirectory()) {
			return true;
		}
		String nome = arquivo.getName().toLowerCase();
		for (String extensao : extensoes) {
			// The dot is added here, so extensions are given without it; "xml" matches "a.xml" but
			// not "axml".
			if (nome.endsWith("." + extensao.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return descricao;
	}
}
