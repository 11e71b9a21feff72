/*
 * Swing text field for dates typed against a mask, "dd/MM/yyyy" by default. The inner
 * DateFieldDocument filters every insert: a string whose length equals the mask goes in whole,
 * otherwise single digits are checked position by position by valida, with '/' inserted or stepped
 * over where the mask has it. On focus loss, isDate parses day, month and year at the mask
 * positions into fields and sets erro; the field is then either cleared after a dialog or
 * reformatted. Every setDate overload ends in setDate(Date), which formats with the current mask.
 */
package br.com.zenmeren.util.swing;

import br.com.zenmeren.util.Data;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class CampoData extends JTextField {

	private static final long serialVersionUID = -6275806908157380400L;
	private static final Logger LOGGER = Logger.getLogger(CampoData.class);
	private DateFieldDocument dateFieldDocument;
	/**
	 * Maximum day per month, indexed by month minus one; February allows 29 and isDate rejects the
	 * 29th separately when the year is not a leap year.
	 */
	private final int[] diaMax = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private String erro;
	/**
	 * Filled by isDate and reset to 0 when parsing fails; they keep their old values until isDate
	 * runs again.
	 */
	private int dia, mes, ano;
	private final String DATA_PADRAO = "dd/MM/yyyy";
	private String mascara = DATA_PADRAO;

	// constructor
	public CampoData() {
		this.dateFieldDocument = this.new DateFieldDocument(this);
		this.setDocument(this.dateFieldDocument);
		CampoTexto.habilitarTeclasENTER(this);
	}

	public CampoData(int columns) {
		// Column counts of zero or less fall back to 10 columns.
		super(columns <= 0 ? 10 : columns);
		this.dateFieldDocument = this.new DateFieldDocument(this);
		this.setDocument(this.dateFieldDocument);
		CampoTexto.habilitarTeclasENTER(this);
	}

	public void setDate(Calendar data) {
		// Calendar.MONTH is zero-based, so March arrives as 2 and is passed on as 3.
		this.setDate(data.get(Calendar.DATE), data.get(Calendar.MONTH) + 1, data.get(Calendar.YEAR));
	}

	public void setDate(int dia, int mes, int ano) {
		this.setDate(String.valueOf(dia), String.valueOf(mes), String.valueOf(ano));
	}

	public void setDate(String dia, String mes, String ano) {
		this.setDate(Data.toDate(dia, mes, ano));
	}

	public void setDate(String data) {
		this.setDate(Data.toDate(data, this.getMascara()));
	}

	public void setDate(Date data) {
		this.setText(Data.formatar(data, this.getMascara()));
	}

	public Date getData() {
		return Data.toDate(this.getText(), this.getMascara());
	}

	public int getDia() {
		return this.dia;
	}

	public int getMes() {
		return this.mes;
	}

	public int getAno() {
		return this.ano;
	}

	public String getErro() {
		return this.erro;
	}

	public void setMascara(String mascara) {
		this.mascara = mascara;
		// The visible width follows the mask, e.g. 10 columns for "dd/MM/yyyy".
		this.setColumns(mascara.length());
	}

	public String getMascara() {
		return this.mascara;
	}

	@Override
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);

		// An empty field skips validation, so the user can leave it blank.
		if ((e.getID() == FocusEvent.FOCUS_LOST) && (this.getText().length() > 0)) {
			if (!this.isDate(this.getText())) {
				JOptionPane.showMessageDialog(this.getParent(), this.getErro(), "Informação sobre a Data",
						JOptionPane.INFORMATION_MESSAGE);
				// erro is cleared and the text emptied before focus is requested again, so the
				// user must retype the date.
				this.erro = "";
				this.setText("");
				this.requestFocus();
			}
			else {
				// Reparses and reformats valid text through the mask so the stored text has a
				// uniform layout.
				this.setDate(this.getText());
			}
		}
	}

	public boolean isDate() {
		return this.isDate(this.getText());
	}

	private boolean isDate(String data) {
		try {
			int posicao = 0;
			// The mask is searched in lower case, so "MM" and "mm" both count as month; the year
			// must be four letters.
			final boolean temDia = (this.getMascara().toLowerCase().indexOf("dd") != -1) ? true : false;
			final boolean temMes = (this.getMascara().toLowerCase().indexOf("mm") != -1) ? true : false;
			final boolean temAno = (this.getMascara().toLowerCase().indexOf("yyyy") != -1) ? true : false;
			if (temDia) {
				posicao = this.getMascara().toLowerCase().indexOf("dd");
				// Digits are read at the mask positions. With "dd/MM/yyyy" and "07/03/2024", dia=7
				// comes from 0..2, mes=3 from 3..5 and ano=2024 from 6..10. Text that is too short
				// or not numeric throws and lands in the catch below.
				this.dia = Integer.parseInt(data.substring(posicao, posicao + 2));
			}
			if (temMes) {
				posicao = this.getMascara().toLowerCase().indexOf("mm");
				this.mes = Integer.parseInt(data.substring(posicao, posicao + 2));
			}
			if (temAno) {
				posicao = this.getMascara().toLowerCase().indexOf("yyyy");
				this.ano = Integer.parseInt(data.substring(posicao, posicao + 4));
			}
			// Rejects a 29th or later in February of a non-leap year: 29/02/2023 fails here, while
			// 29/02/2024 passes this test.
			if (temDia && temMes && temAno && !(new GregorianCalendar(this.ano, this.mes, this.dia)).isLeapYear(this.ano)
					&& (this.mes == 2) && (this.dia >= 29)) {
				this.erro = "Data inválida.";
				return false;
			}
			else if (temDia) {
				// With a day in the mask, a zero day, month or year fails, e.g. 00/05/2020.
				if ((this.dia == 0) || (this.mes == 0) || (this.ano == 0)) {
					this.erro = "Data inválida.";
					return false;
				}
				else {
					// diaMax is indexed by month minus one; a month above 12 indexes past the
					// array and ends in the catch with the format message.
					if (this.dia > this.diaMax[this.mes - 1]) {
						this.erro = "Data inválida.";
						return false;
					}
				}
			}
			if (temMes && (this.mes > 12)) {
				this.erro = "Data inválida.";
				return false;
			}
			// Years are accepted only from 1900 to 2100 inclusive, the same range that valida
			// allows digit by digit.
			if (temAno && ((this.ano < 1900) || (this.ano > 2100))) {
				this.erro = "Data inválida.";
				return false;
			}
			this.erro = "";
			return true;
		}
		catch (final Exception e) {
			CampoData.LOGGER.trace(e);
			this.erro = "Formato da data inválido.";
			// Zeroes the parsed parts so getDia, getMes and getAno never show values from a failed
			// parse.
			this.dia = this.mes = this.ano = 0;
			return false;
		}
	}

	/**
	 * Document model that validates typed digits against the owning CampoData's mask and keeps the
	 * '/' separators in place.
	 */
	public class DateFieldDocument extends PlainDocument {

		private static final long serialVersionUID = -3494538102549677337L;

		private JTextComponent textComponent;

		private CampoData campoData;

		// constructor
		public DateFieldDocument(JTextComponent textComponent) {
			this.textComponent = textComponent;
			try {
				// The cast gives access to the mask; every insert reads it through campoData.
				this.campoData = (CampoData) textComponent;
			}
			catch (final Exception ex) {
				CampoData.LOGGER.trace(ex);
			}
		}

		// method to override insertString
		@Override
		public void insertString(int offset, String src, AttributeSet attributeSet) throws BadLocationException {
			// if string length equals the mask length then insert it whole
			if (src.length() == this.campoData.getMascara().length()) {
				// A string exactly as long as the mask, such as the text written by setDate, is
				// inserted without any digit checks.
				super.insertString(offset, src, attributeSet);
				return;
			}
			else {
				// Drops an insert that would overflow the mask when the offset is already past the
				// mask's last position.
				if (((this.getLength() + src.length()) > this.campoData.getMascara().length())
						&& (offset > (this.campoData.getMascara().length() - 1))) {
					return;
				}
			}

			// if source is not a Integer then don't insert anything
			if (src.length() == 1) {
				try {
					Integer.parseInt(src);
				}
				catch (final Exception NumEx) {
					CampoData.LOGGER.trace(NumEx);
					return;
				}
				// validar se é um digito de data valido
				if (this.valida(offset, src) == false) {
					// A rejected digit leaves the caret at the typed position so the user can
					// retry there.
					this.textComponent.setCaretPosition(offset);
					return;
				}// validar digitos

				// if the mask has a separator at current position, write the
				// digit after it (inserting the separator if it is missing)
				if (this.atSeparator(offset)) {
					// If the text already holds '/' at this offset, the digit is validated for the
					// next position and written after the separator, overwriting the character
					// that follows. Otherwise "/" and the digit are inserted together: typing "0"
					// after "07" gives "07/0" with the caret at 4.
					if (this.atSeparator(offset, this.textComponent.getText())) {
						if (this.valida(offset + 1, src) == true) {
							try {
								if (this.temBarra(offset + 1) == 0) {
									super.remove(offset + 1, 1);
								}
							}
							finally {
								super.insertString(offset + 1, src, attributeSet);
							}
							this.textComponent.setCaretPosition(offset + 2);
						}
						else {
							this.textComponent.setCaretPosition(offset);
						}
						return;
					}
					else {
						super.insertString(offset, "/" + src, attributeSet);
						this.textComponent.setCaretPosition(offset + 2);
					}
				}
				else {
					try {
						// Overtype mode: inside existing text the current character is removed
						// first, so typing over a full date replaces digits in place instead of
						// pushing the text past the mask.
						if ((this.temBarra(offset) == 0) && (offset < this.getLength())) {
							super.remove(offset, 1);
						}
					}
					finally {
						super.insertString(offset, src, attributeSet);
						this.textComponent.setCaretPosition(offset + 1);
					}
				}
			}
			return;
		}// insertString

		/**
		 * Returns nonzero when a '/' sits at offset with at least one character after it, and 0
		 * otherwise, including at the end of the text; callers test only for 0.
		 */
		private int temBarra(int offset) {
			if (((this.getLength() > (offset + 1))
					&& this.textComponent.getText().substring(offset, offset + 1).equals("/"))) {
				return 1;
			}
			if (((this.getLength() > (offset + 2))
					&& this.textComponent.getText().substring(offset, offset + 1).equals("/"))
					&& this.textComponent.getText().substring(offset + 1, offset + 2).equals("/")) {
				return 2;
			}

			return 0;
		}

		private boolean valida(int offset, String src) {
			// validar se é um digito de data valido
			if (this.atSeparator(offset) && (this.getLength() < (offset + 1))) {
				offset++;
			}// sobre um separador no fim do texto, valida a posicao seguinte

			if (this.campoData.getMascara().toLowerCase().indexOf("dd") != -1) {
				final int posicaoDia = this.campoData.getMascara().toLowerCase().indexOf("dd");
				if (offset == posicaoDia) {
					// First day digit must be 0 to 3; after "3" only 0 or 1 follows, and after "0"
					// a zero is refused, so "32" and "00" beep.
					if ("0123".indexOf(src) == -1) {
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
					return true;
				}
				if (offset == (posicaoDia + 1)) {
					if (this.textComponent.getText().substring(posicaoDia, posicaoDia + 1).equals("3")) {
						final int dia = new Integer(src).intValue();
						if (dia > 1) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					if (this.textComponent.getText().substring(posicaoDia, posicaoDia + 1).equals("0")) {
						final int dia = new Integer(src).intValue();
						if (dia == 0) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					return true;
				}
			}// digito DD
			if (this.campoData.getMascara().toLowerCase().indexOf("mm") != -1) {
				final int posicaoMes = this.campoData.getMascara().toLowerCase().indexOf("mm");
				if (offset == posicaoMes) {
					// First month digit must be 0 or 1; after "1" only 0 to 2, and after "0" a
					// zero is refused.
					if ("01".indexOf(String.valueOf(src.charAt(0))) == -1) {
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
					return true;
				}
				if (offset == (posicaoMes + 1)) {
					if (this.textComponent.getText().substring(posicaoMes, posicaoMes + 1).equals("1")) {
						final int mes = new Integer(src).intValue();
						if (mes > 2) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					if (this.textComponent.getText().substring(posicaoMes, posicaoMes + 1).equals("0")) {
						final int dia = new Integer(src).intValue();
						if (dia == 0) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					return true;
				}
			}// digito MM
			if (this.campoData.getMascara().toLowerCase().indexOf("yyyy") != -1) {
				final int posicaoAno = this.campoData.getMascara().toLowerCase().indexOf("yyyy");
				if (offset == posicaoAno) {
					// The year digits are limited to 19xx, 20xx and 2100: after "1" only 9
					// follows, after "2" only 0 or 1, and "21" must be followed by "00", so "2101"
					// beeps on its last digit.
					if ("12".indexOf(String.valueOf(src.charAt(0))) == -1) {
						Toolkit.getDefaultToolkit().beep();
						return false;
					}
					return true;
				}
				if (offset == (posicaoAno + 1)) {
					if (this.textComponent.getText().substring(posicaoAno, posicaoAno + 1).equals("1")) {
						final int AnoDigDois = new Integer(src).intValue();
						if (AnoDigDois != 9) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					if (this.textComponent.getText().substring(posicaoAno, posicaoAno + 1).equals("2")) {
						final int AnoDigDois = new Integer(src).intValue();
						if (AnoDigDois > 1) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					return true;
				}
				if (offset == (posicaoAno + 2)) {
					if (this.textComponent.getText().substring(posicaoAno, posicaoAno + 1).equals("2")
							&& this.textComponent.getText().substring(posicaoAno + 1, posicaoAno + 2).equals("1")) {

						final int AnoDigTres = new Integer(src).intValue();
						if (AnoDigTres != 0) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					return true;
				}
				if (offset == (posicaoAno + 3)) {
					if (this.textComponent.getText().substring(posicaoAno, posicaoAno + 1).equals("2")
							&& this.textComponent.getText().substring(posicaoAno + 1, posicaoAno + 2).equals("1")) {
						final int AnoDigQuatro = new Integer(src).intValue();
						if (AnoDigQuatro != 0) {
							Toolkit.getDefaultToolkit().beep();
							return false;
						}
					}
					return true;
				}

			}// digito YY
			// Positions outside the day, month and year fields are accepted unchanged.
			return true;
		}

		private boolean atSeparator(int offset) {
			return this.atSeparator(offset, this.campoData.getMascara());
		}

		/**
		 * Checks whether the given string, either the mask or the current text, has '/' at offset;
		 * offsets past its end give false.
		 */
		private boolean atSeparator(int offset, String src) {
			if (offset > (src.length() - 1)) {
				return false;
			}
			if (src.charAt(offset) == '/') {
				return true;
			}
			else {
				return false;
			}
		}
	} // DateFieldDocument
}
