/*
 * Single-line text field that filters everything that reaches its document. createDefaultModel
 * installs BoundedDocument, whose insertString checks each insertion (typed, pasted or from
 * setText) against maxLength, tipoCampo, permiteEspaco and upperCase. These fields are read on
 * every insert, so a setter changes only what is inserted afterwards. getText and the focus-lost
 * handler drop spaces at the ends, and the static habilitarTeclasENTER makes Enter move focus like
 * Tab; CampoValor uses it too.
 */
package br.com.zenmeren.util.swing;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class CampoTexto extends JTextField {

	private static final long serialVersionUID = 2710310165163318448L;

	private Toolkit toolkit;

	/**
	 * Upper bound on the document's character count, spaces included; zero or less turns the check
	 * off.
	 */
	private int maxLength = 0;

	private int tipoCampo = 0;

	boolean upperCase = false;

	private boolean permiteEspaco = true;

	public final static int TIPO_ALFA = 0;

	public final static int TIPO_SOMENTE_LETRAS = 1;

	public final static int TIPO_SOMENTE_NUMERO = 2;

	public CampoTexto() {

		super();
		toolkit = Toolkit.getDefaultToolkit();
		this.setHorizontalAlignment(JTextField.LEFT);
		habilitarTeclasENTER(this);

	}

	public CampoTexto(boolean upperCase, int maxLength, int tamCampo) {

		super(tamCampo);
		toolkit = Toolkit.getDefaultToolkit();
		this.upperCase = upperCase;
		this.maxLength = maxLength;
		this.setHorizontalAlignment(JTextField.LEFT);
		habilitarTeclasENTER(this);

	}

	/**
	 * Retorna o texto sem espaços nas extremidades
	 */
	public String getText() {

		String tmp = super.getText();
		return tmp.trim();

	}

	protected Document createDefaultModel() {

		return new BoundedDocument();

	}

	private class BoundedDocument extends PlainDocument {

		private static final long serialVersionUID = -4538435480341430833L;

		public void insertString(int offs, String conteudo, AttributeSet a) throws BadLocationException {

			if (conteudo == null || conteudo.equals(""))
				return;

			// The whole insertion is refused rather than cut short: with maxLength 10 and 8
			// characters present, pasting "abc" beeps and inserts nothing.
			if ((maxLength > 0) && (getLength() + conteudo.length()) > maxLength) {

				toolkit.beep();
				return;

			}

			// A single character, the usual keystroke, is tested on its own, and permiteEspaco is
			// consulted only in this branch.
			if (conteudo.length() == 1) {

				char source = conteudo.charAt(0);

				if (!permiteEspaco && Character.isSpaceChar(source))
					return;
				else if (tipoCampo == TIPO_SOMENTE_NUMERO) {

					if (!Character.isDigit(source))
						return;

				} else if (tipoCampo == TIPO_SOMENTE_LETRAS) {

					if (!(Character.isLetter(source) || Character.isSpaceChar(source)))
						return;

				}

			} else if (conteudo.length() > 1) {

				// Longer text passes if the whole string parses as a double, so a paste of "12.5"
				// or "-3" gets in even though typing "." or "-" alone is refused.
				if (tipoCampo == TIPO_SOMENTE_NUMERO) {

					try {

						Double.parseDouble(conteudo);

					} catch (NumberFormatException nfe) {

						return;

					}
				} else if (tipoCampo == TIPO_SOMENTE_LETRAS) {

					// Every character must be a letter or a space character; one other character
					// drops the whole insertion.
					for (int w = 0; w < conteudo.length(); w++) {

						if (!(Character.isLetter(conteudo.charAt(w)) || Character.isSpaceChar(conteudo.charAt(w))))
							return;

					}

				}

			}

			// Case is converted at insertion time, so switching upperCase later leaves the
			// existing text unchanged.
			super.insertString(offs, upperCase ? conteudo.toUpperCase() : conteudo, a);

		}

	} // class BoundedDocument

	public void setTipoCampo(int tipoCampo) {

		// For example, setTipoCampo(5) yields TIPO_ALFA, which accepts any character.
		if (tipoCampo < 0 || tipoCampo > 2)
			this.tipoCampo = TIPO_ALFA;
		else
			this.tipoCampo = tipoCampo;

	}

	/**
	 * @param permiteEspaco the permiteEspaco to set
	 */
	public void setPermiteEspaco(boolean permiteEspaco) {

		this.permiteEspaco = permiteEspaco;

	}

	protected void processFocusEvent(FocusEvent e) {

		super.processFocusEvent(e);

		if (e.getID() == FocusEvent.FOCUS_LOST) {

			// setText sends the trimmed text back through BoundedDocument, so it is filtered
			// again. This runs after super, so focus listeners see the loss of focus before the
			// text changes.
			setText(getText().trim());

		}

	}

	public int getMaxLength() {

		return maxLength;

	}

	public void setMaxLength(int maxLength) {

		this.maxLength = maxLength;

	}

	public boolean isPermiteEspaco() {

		return permiteEspaco;

	}

	public boolean isUpperCase() {

		return upperCase;

	}

	public void setUpperCase(boolean upperCase) {

		this.upperCase = upperCase;

	}

	public int getTipoCampo() {

		return tipoCampo;

	}

	public static void habilitarTeclasENTER(Component comp) {

		// These sets replace the component's default traversal keys, so only Enter and Tab move
		// focus forward and only their Shift variants move it back.
		HashSet<AWTKeyStroke> setKey = new HashSet<AWTKeyStroke>();
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		comp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, setKey);

		setKey = new HashSet<AWTKeyStroke>();
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK));
		setKey.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
		comp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, setKey);

	}

}
