/*
 * Wrapping text area whose BoundedDocument model, installed through createDefaultModel, filters
 * every insert. When maxLength is positive it caps the total length, with a beep on overflow.
 * Single typed characters are checked against permiteEspaco and tipoCampo, and upper-case mode
 * converts inserted text. The document reads these fields on each insert, so setters take effect
 * on the next keystroke. getText returns trimmed text, and focus loss writes the trimmed text back
 * into the document.
 */
package br.com.zenmeren.util.swing;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class CampoTextArea extends JTextArea {

	private static final long serialVersionUID = 3752901704600123123L;
	private Toolkit toolkit;
	private int maxLength = 0;
	private int tipoCampo = 0;
	boolean upperCase = false;
	private boolean permiteEspaco = true;

	public static final int TIPO_ALFA = 0;
	public static final int TIPO_SOMENTE_LETRAS = 1;
	public static final int TIPO_SOMENTE_NUMERO = 2;

	public CampoTextArea() {
		super();
		this.toolkit = Toolkit.getDefaultToolkit();
		super.setWrapStyleWord(true);
		super.setLineWrap(true);

		HashSet<KeyStroke> setKey = new HashSet<KeyStroke>();
		// Making Tab the only forward key and Shift+Tab the only backward key moves focus instead
		// of inserting a tab character.
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));

		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, setKey);

		setKey = new HashSet<KeyStroke>();
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));

		this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, setKey);
		CampoTexto.habilitarTeclasENTER(this);
	}

	/**
	 * Unlike the no-argument constructor, this one keeps the default focus traversal keys.
	 */
	public CampoTextArea(boolean upperCase, int maxLength) {
		super();
		this.toolkit = Toolkit.getDefaultToolkit();
		this.upperCase = upperCase;
		this.maxLength = maxLength;
		super.setWrapStyleWord(true);
		super.setLineWrap(true);
		CampoTexto.habilitarTeclasENTER(this);
	}

	@Override
	public String getText() {
		String tmp = super.getText();
		return tmp.trim();
	}

	@Override
	protected Document createDefaultModel() {
		return new BoundedDocument();
	}

	public void setTipoCampo(int tipoCampo) {
		// Values outside 0..2 fall back to TIPO_ALFA, e.g. 5 becomes 0.
		if ((tipoCampo < CampoTextArea.TIPO_ALFA)
				|| (tipoCampo > CampoTextArea.TIPO_SOMENTE_NUMERO)) {
			this.tipoCampo = CampoTextArea.TIPO_ALFA;
		}
		else {
			this.tipoCampo = tipoCampo;
		}
	}

	public void setPermiteEspaco(boolean permiteEspaco) {
		this.permiteEspaco = permiteEspaco;
	}

	@Override
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);

		if (e.getID() == FocusEvent.FOCUS_LOST) {
			// getText already trims, so this strips leading and trailing whitespace from the
			// stored document itself.
			this.setText(this.getText().trim());
		}
	}

	public int getMaxLength() {
		return this.maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public boolean isPermiteEspaco() {
		return this.permiteEspaco;
	}

	public boolean isUpperCase() {
		return this.upperCase;
	}

	public void setUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
	}

	public int getTipoCampo() {
		return this.tipoCampo;
	}

	private class BoundedDocument extends PlainDocument {

		private static final long serialVersionUID = -6875563854399446954L;

		@Override
		public void insertString(int offs, String texto, AttributeSet attributeSet)
				throws BadLocationException {
			if ((texto != null) && !texto.equals("")) {
				// A limit of 0 or less means unlimited. An overflowing insert is rejected whole,
				// not truncated: with a limit of 10 and 8 characters present, a 3-character paste
				// beeps and inserts nothing.
				if ((CampoTextArea.this.maxLength > 0)
						&& ((this.getLength() + texto.length()) > CampoTextArea.this.maxLength)) {
					CampoTextArea.this.toolkit.beep();
					return;
				}
				else {
					// Only single characters go through the space and type checks; longer pasted
					// strings skip them but still pass the length check and upper-casing.
					if (texto.length() == 1) {
						char source = texto.charAt(0);

						if (!CampoTextArea.this.permiteEspaco
								&& Character.isSpaceChar(source)) {
							return;
						}

						if (CampoTextArea.this.tipoCampo == CampoTextArea.TIPO_SOMENTE_NUMERO) {
							if (!Character.isDigit(source)) {
								return;
							}
						}
						else {
							if (CampoTextArea.this.tipoCampo == CampoTextArea.TIPO_SOMENTE_LETRAS) {
								// The letters-only mode still admits space characters, unless the
								// permiteEspaco check above has already refused them.
								if (!Character.isLetter(source) && !Character.isSpaceChar(source)) {
									return;
								}
							}
						}
					}

					super.insertString(offs,
							CampoTextArea.this.upperCase ? texto.toUpperCase() : texto, attributeSet);
				}
			}
		}
	}
}
