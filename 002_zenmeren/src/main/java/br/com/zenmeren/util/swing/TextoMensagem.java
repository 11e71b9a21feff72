/*
 * Read-only, word-wrapping text area that shows a message on the panel background colour, with a
 * chosen width and font.
 */
package br.com.zenmeren.util.swing;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class TextoMensagem extends JTextArea {

	private static final long serialVersionUID = -7445108551748563444L;
	private int largura = 350;
	private int altura = 50;
	private int borda = 10;
	private String fonte = "Dialog";
	private int tamanhoFonte = 12;

	public TextoMensagem(String msg) {
		super();
		setText(msg);
	}

	public TextoMensagem(String msg, int largura) {
		super();
		this.largura = largura;
		setText(msg);
	}

	public TextoMensagem(String msg, int largura, String fonte, int tamanhoFonte) {
		super();
		this.largura = largura;
		this.fonte = fonte;
		this.tamanhoFonte = tamanhoFonte;
		setText(msg);

	}

	/**
	 * Every setText call reapplies size, wrapping and font, so constructors assign width and font
	 * before calling it. The bounds start at (borda, borda) with a fixed height of 50, which takes
	 * effect only when the parent has no layout manager.
	 */
	public void setText(String txt) {
		iniciaValoresDefault();
		super.setText(txt);
	}

	private void iniciaValoresDefault() {
		this.setBounds(borda, borda, largura, altura);
		this.setLineWrap(true);
		this.setWrapStyleWord(true);
		this.setEditable(false);
		this.setBackground(UIManager.getColor("Panel.background"));
		this.setFont(new Font(fonte, Font.PLAIN, tamanhoFonte));
	}
}
