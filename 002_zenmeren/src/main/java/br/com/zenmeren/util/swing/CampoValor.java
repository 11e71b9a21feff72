/*
 * Right-aligned text field for amounts in pt-BR layout, with dots grouping thousands and a comma
 * before the decimals. createDefaultModel installs BoundedDocument, which lets only digits
 * through. For each typed character it replaces the whole content with formatarNumero's result,
 * which rebuilds the number from all the digits so far and treats the last decimais digits as the
 * fraction. Losing focus reformats the text again, getValor parses it back to a double, and
 * setValor writes a double into it. possuiSinalNegativo carries the minus sign from
 * formatarNumero's reading of the current text to its return value.
 */
package br.com.zenmeren.util.swing;

import br.com.zenmeren.util.Texto;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class CampoValor extends JTextField {

	private static final long serialVersionUID = -6924543065757735794L;

	private Toolkit toolkit;

	/**
	 * Limit on the number of digits, not counting separators or the minus sign; zero turns the
	 * check off.
	 */
	private int maxLength;

	private int decimais;

	private boolean permitirNegativo = true;

	private boolean possuiSinalNegativo;

	private DecimalFormat format = new DecimalFormat();

	public void setMaxLength(int maxLength) {

		this.maxLength = maxLength;

	}

	public void setDecimais(int decimais) {

		this.decimais = decimais;

	}

	public CampoValor() {

		super();
		toolkit = Toolkit.getDefaultToolkit();
		this.decimais = 2;
		this.setHorizontalAlignment(JTextField.RIGHT);
		CampoTexto.habilitarTeclasENTER(this);

	}

	public CampoValor(int maxLength, int tamCampo) {

		super(tamCampo);
		toolkit = Toolkit.getDefaultToolkit();
		this.maxLength = maxLength;
		this.decimais = 2;
		this.setHorizontalAlignment(JTextField.RIGHT);
		CampoTexto.habilitarTeclasENTER(this);

	}

	public CampoValor(int maxLength, int decimais, int tamCampo) {

		super(tamCampo);
		toolkit = Toolkit.getDefaultToolkit();
		this.maxLength = maxLength;
		this.decimais = decimais;
		this.setHorizontalAlignment(JTextField.RIGHT);
		CampoTexto.habilitarTeclasENTER(this);

	}

	/**
	 * setText runs during construction, so valorInicial must already match the layout the document
	 * accepts, such as "1.000,00"; any other string leaves the field empty.
	 */
	public CampoValor(int maxLength, int decimais, String valorInicial, boolean permitirNegativo) {

		super();
		toolkit = Toolkit.getDefaultToolkit();
		this.maxLength = maxLength;
		this.decimais = decimais;
		this.setHorizontalAlignment(JTextField.RIGHT);
		this.setText(valorInicial);
		this.setPermitirNegativo(permitirNegativo);
		CampoTexto.habilitarTeclasENTER(this);

	}

	/**
	 * Retorna o texto sem espaços nas extremidades
	 */
	public String getText( ) {

		String tmp = super.getText( );
		return tmp.trim( );

	}

	protected Document createDefaultModel() {

		return new BoundedDocument();

	}

	protected void processFocusEvent(FocusEvent e) {

		if (e.getID() == FocusEvent.FOCUS_LOST) {

			// Reformats the current text before focus listeners run: with two decimals, a pasted
			// "12" becomes "0,12".
			setText(formatarNumero("", getDecimais()));

		}

		super.processFocusEvent(e);

	}

	/**
	 * Appends vlr to the digits of the current text and lays them out again. With two decimals,
	 * field "1,2" and vlr "3" give digits "123", which become "1,23". A vlr of "-" adds no digit
	 * but makes the result negative when negatives are allowed.
	 */
	public String formatarNumero(String vlr, int qtdDec) {

		int len, qtd;
		boolean digito;
		String strVlr = null;

		if (permitirNegativo && vlr.equals("-")) {

			possuiSinalNegativo = true;

			if (getText().length() > 0 && getText().charAt(0) == '-')
				strVlr = removeFormatacao(getText().substring(1, getText().length( )));
			else
				strVlr = removeFormatacao(getText());

		} else {

			if (getText().length() > 0 && getText().charAt(0) == '-') {

				possuiSinalNegativo = true;
				strVlr = removeFormatacao(getText().substring(1, getText().length( )) + vlr);

			} else
				strVlr = removeFormatacao(getText() + vlr);

		}

		// An empty field becomes "0", which the zero-stripping loop removes again; the padding
		// steps then turn it into "0,00" with two decimals.
		if (strVlr.equals(""))
			strVlr = "0";

		len = strVlr.length();
		qtd = 0;
		String aux = "";
		digito = false;

		// descarta os zeros a esquerda
		for (int i = 0; i < len; i++) {

			if (strVlr.charAt(i) == '0' && !digito)
				continue;

			aux = aux + String.valueOf(strVlr.charAt(i));
			digito = true;

		}

		strVlr = aux;
		len = strVlr.length( );
		aux = "";

		// Walks from the rightmost digit, putting the comma after qtdDec digits and a dot after
		// every further three: "1234567" with two decimals becomes "12.345,67".
		for (int i = len - 1; i >= 0; i--) {

			qtd++;

			if (qtd == qtdDec + 1 && qtdDec != 0)
				aux = "," + aux;

			if (qtd > qtdDec + 1 && (qtd - qtdDec - 1) % 3 == 0)
				aux = "." + aux;

			aux = String.valueOf(strVlr.charAt(i)) + aux;

		}

		// When there are fewer digits than decimals, zeros are added on the left and then "0," is
		// prefixed: "5" with two decimals becomes "05" and then "0,05".
		while (qtd < qtdDec) {

			aux = String.valueOf('0') + aux;
			qtd++;

		}

		if (qtd == qtdDec && qtdDec != 0)
			aux = "0," + aux;

		// The flag is cleared once it has been used, so the next call decides the sign again from
		// the text.
		if (possuiSinalNegativo && permitirNegativo) {

			possuiSinalNegativo = false;

			return "-" + aux;

		}

		return aux;

	}

	public int getDecimais() {

		return decimais;

	}

	public int getMaxLength() {

		return maxLength;

	}

	public int getTamanho() {

		// Counts digits only: "-1.234,56" gives 6.
		return removeFormatacao(getText()).length( );

	}

	public String removeFormatacao(String vlr) {

		return Texto.substituir(Texto.substituir(Texto.substituir(vlr, ".", ""), ",", ""), "-", "");

	}

	private class BoundedDocument extends PlainDocument {

		private static final long serialVersionUID = -1857542678606353212L;

		public void insertString(int offs, String conteudo, AttributeSet a) throws BadLocationException {

			if (conteudo == null || conteudo.equals(""))
				return;

			// With maxLength 5 and "123,45" present, any further digit beeps and is dropped.
			if ((maxLength > 0) && (getTamanho() + removeFormatacao(conteudo).length( )) > maxLength) {

				toolkit.beep();
				return;

			}

			// Runs on the text after removeFormatacao, so separators and the minus sign pass here,
			// while any other non-digit, spaces included, drops the insertion.
			for (int i = 0; i < removeFormatacao(conteudo).length( ); i++) {

				char source = removeFormatacao(conteudo).charAt(i);

				if (Character.isSpaceChar(source))
					return;
				else if (!(source == '-' || Character.isDigit(source))) {

					return;

				}

			}

			// One typed character triggers a reformat of the whole field. Longer text, such as a
			// paste or setText, goes in exactly as given, and only in the pt-BR layout that
			// getValor reads: an optional leading minus, dots between groups of three digits, at
			// most one comma.
			if (conteudo.length( ) == 1)
				conteudo = formatarNumero(conteudo, getDecimais());
			else if (!conteudo.matches("-?(\\d{1,3}(\\.\\d{3})*|\\d+)(,\\d+)?"))
				return;

			try {

				// The whole document is replaced and offs is ignored, because the new content
				// already holds the old digits. The finally block makes the insert run even if
				// remove throws.
				super.remove(0, this.getLength( ));

			} finally {

				super.insertString(0, conteudo, a);

			}

		}

	} // class BoundedDocument

	public double getValor() {

		String valor = getText();

		if (valor.equals(""))
			return 0.0;
		else {

			// For example, "-1.234,56" becomes "-1234.56" and parses to -1234.56.
			return Double.parseDouble(Texto.substituir(valor, ".", "").replace(',', '.'));

		}

	}

	public void setValor(double valor) {

		// The pt-BR separators and the field's decimal count match what getValor and
		// formatarNumero expect.
		format.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
		format.setMinimumFractionDigits(getDecimais());
		format.setMaximumFractionDigits(getDecimais());
		// The formatted text goes in through setText, so it must match the document's accepted
		// layout or nothing is inserted.
		setText(format.format(valor));

	}

	/**
	 * @return the digitouNegativo
	 */
	public boolean isDigitouNegativo() {

		return possuiSinalNegativo;

	}

	/**
	 * @param digitouNegativo the digitouNegativo to set
	 */
	public void setDigitouNegativo(boolean digitouNegativo) {

		this.possuiSinalNegativo = digitouNegativo;

	}

	/**
	 * @return the permitirNegativo
	 */
	public boolean isPermitirNegativo() {

		return permitirNegativo;

	}

	/**
	 * @param permitirNegativo the permitirNegativo to set
	 */
	public void setPermitirNegativo(boolean permitirNegativo) {

		this.permitirNegativo = permitirNegativo;

	}

}
