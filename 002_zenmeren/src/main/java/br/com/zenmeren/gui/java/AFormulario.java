package br.com.zenmeren.gui.java;

import br.com.zenmeren.util.swing.TextoMensagem;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Classe utilitária para formulários.
 */
@SuppressWarnings("serial")
public abstract class AFormulario extends JFrame {

	/** Serial UID. */
	private static final long serialVersionUID = -3070055609105793195L;

	/**
	 * A largura padrão para as mensagens. Esta largura está ligada ao tamanho
	 * da mensagem exibida com o diálogo padrão JOptionPane do Java.
	 */
	protected static final int LARGURA_MENSAGEM_DEFAULT = 360;

	/**
	 * Tamanho padrão dos JButton (em pixels).
	 * <p>
	 * Utilize os métodos desta classe para definir estes tamanhos. Estes
	 * tamanhos devem ser utilizados de forma direta e assim como todas as
	 * classes desta framework, não possuem o comprometimento com a barreira de
	 * independência de plataforma.
	 */
	protected static final int LARGURA_BTN_DEFAULT = 95;
	/**
	 * Button height used by every resize helper; only the width can be changed per call.
	 */
	protected static final int ALTURA_BTN_DEFAULT = 25;

	/** Diálogo com mensagem de aguarde. */
	private JDialog dialogAguarde;

	/**
	 * D&iuml;retorio onde est&atilde;o posicionadas as imagens.
	 * <p>
	 * Este diret&oacute;rio deve sempre ser escrito em lowercase (ex.:
	 * 'imagens/').
	 */
	public static final String DIRETORIO_IMAGENS = "imagens/";

	/**
	 * Filled by the initializer block below with the directory of this class's package as a URL
	 * path.
	 */
	protected final String PATH_RELATORIOS;

	{
		// getResource("") gives null when the class is not found in a directory-like location such
		// as some jars; the package directory is then taken from the location of the class file.
		URL url = getClass().getResource("");
		if (url != null) {
			PATH_RELATORIOS = url.getPath();
		} else {
			String nome = getClass().getName();
			String caminho = getClass().getResource(nome.substring(nome.lastIndexOf('.') + 1) + ".class").getPath();
			PATH_RELATORIOS = caminho.substring(0, caminho.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Cria uma tela com um t&iacute;tulo espec&iacute;ficado. Al&eacute;m de
	 * atribuir o t&iacute;tulo, este m&eacute;todo define o &iacute;cone
	 * da janela.
	 * 
	 * @param titulo
	 *            O t&iacute;tulo que ser&aacute; exibido na janela.
	 */
	public AFormulario(String titulo) {

		super(titulo);
		// Failures while loading the icon are ignored so the window still opens; the icon path is
		// relative to the working directory.
		try {
			ImageIcon icone = new ImageIcon("imagens/miniLogo.gif", "SEFAZ-GO");
			this.setIconImage(icone.getImage());

		} catch (Exception ex) {
			// não faz nada
		}
	}

	/**
	 * Redimensiona o bot&atilde;o para o tamanho padr&atilde;o definido pela
	 * vari&aacute;vel <code>LARGURA_BTN_DEFAULT</code>.
	 * 
	 * @param btn
	 *            O bot&atilde;o que se deseje redimensionar.
	 */
	public static void redimensionarBotao(JButton btn) {
		redimensionarBotao(btn, AFormulario.LARGURA_BTN_DEFAULT);
	}

	/**
	 * Redimensiona o bot&atilde;o para o tamanho especificado no par&acirc;metro
	 * <code>largura</code>.
	 * 
	 * @param btn
	 *            O bot&atilde;o que se deseje redimensionar.
	 * @param largura
	 *            A largura a ser atribu&iacute;da ao bot&atilde;o em pixels.
	 */
	public static void redimensionarBotao(JButton btn, int largura) {
		// Minimum, preferred and current size are all set so layouts without a fixed size still
		// keep the width.
		btn.setMinimumSize(new Dimension(largura, AFormulario.ALTURA_BTN_DEFAULT));
		btn.setPreferredSize(new Dimension(largura, AFormulario.ALTURA_BTN_DEFAULT));
		btn.setSize(new Dimension(largura, AFormulario.ALTURA_BTN_DEFAULT));
	}

	/**
	 * Redimensiona o bot&atilde;o para o tamanho padr&atilde;o (definido pela
	 * vari&aacute;vel <code>LARGURA_BTN_DEFAULT</code>) e o posiciona na
	 * posi&ccedil;&atilde;o especificada.
	 * 
	 * @param btn
	 *            O bot&atilde;o que se deseje redimensionar.
	 * @param posicaoX
	 *            A posi&ccedil;&atilde;o horizontal em rela&ccedil;&atilde;o
	 *            &agrave; borda esquerda (em pixels).
	 * @param posicaoY
	 *            A posi&ccedil;&atilde;o vertical em rela&ccedil;&atilde;o
	 *            &agrave; borda superior (em pixels).
	 */
	public static void setBoundsBotao(JButton btn, int posicaoX, int posicaoY) {
		setBoundsBotao(btn, AFormulario.LARGURA_BTN_DEFAULT, posicaoX, posicaoY);
	}

	/**
	 * Redimensiona o bot&atilde;o para o tamanho especificado no par&acirc;metro
	 * <code>largura</code> e o posiciona na posi&ccedil;&atilde;o especificada.
	 * 
	 * @param btn
	 *            O bot&atilde;o que se deseje redimensionar.
	 * @param largura
	 *            A largura a ser atribu&iacute;da ao bot&atilde;o em pixels.
	 * @param posicaoX
	 *            A posi&ccedil;&atilde;o horizontal em rela&ccedil;&atilde;o
	 *            &agrave; borda esquerda (em pixels).
	 * @param posicaoY
	 *            A posi&ccedil;&atilde;o vertical em rela&ccedil;&atilde;o
	 *            &agrave; borda superior (em pixels).
	 */
	public static void setBoundsBotao(JButton btn, int largura, int posicaoX, int posicaoY) {
		redimensionarBotao(btn, largura);
		// getBounds returns a copy, so this call has no effect; the position is applied by the
		// next line.
		btn.getBounds().setLocation(posicaoX, posicaoY);
		btn.setBounds(posicaoX, posicaoY, btn.getBounds().width, btn.getBounds().height);
	}

	/**
	 * Exibe uma mensagem de erro.
	 * <p>
	 * Esta mensagem ser&aacute; exibida com centraliza&ccedil;&atilde;o
	 * horizontal e vertical em rela&ccedil;&atilde;o aos bounds do formul&aacute;rio.
	 * Ser&aacute; utilizada uma largura m&aacute;xima de 360 pixels.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que se deseje exibir. Pode ser uma {@code String} ou objeto de interface gráfica como TextoMensagem
	 */
	public void mensagemErro(Object mensagem) {
		// Any wait dialog is closed first so it does not stay on top of the modal message.
		fecharTelaEspera();
		// Plain objects are wrapped to wrap the text at 360 pixels; a null message is passed on
		// unchanged.
		if (mensagem != null && !(mensagem instanceof TextoMensagem)) {
			mensagem = new TextoMensagem(mensagem.toString(), LARGURA_MENSAGEM_DEFAULT);
		}
		JOptionPane.showMessageDialog(this, mensagem, this.getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Exibe uma mensagem de erro.
	 * <p>
	 * A mensagem ter&aacute; o seu conte&uacute;do contr&ocirc;lado a partir do
	 * par&acirc;metro <code>largura</code>. Esta mensagem ser&aacute; exibida
	 * com centraliza&ccedil;&atilde;o horizontal e vertical em rela&ccedil;&atilde;o.
	 * aos bounds do formul&aacute;rio.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que ser&aacute; exibida.
	 * @param largura
	 *            A largura m&aacute;xima dos textos em pixels.
	 */
	public void mensagemErro(String mensagem, int largura) {
		mensagemErro(new TextoMensagem(mensagem, largura));
	}

	/**
	 * Exibe uma mensagem informativa.
	 * <p>
	 * Esta mensagem ser&aacute; exibida com centraliza&ccedil;&atilde;o
	 * horizontal e vertical em rela&ccedil;&atilde;o aos bounds do formul&aacute;rio.
	 * Ser&aacute; utilizada uma largura m&aacute;xima de 360 pixels.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que se deseje exibir.
	 */
	public void mensagemInfo(Object mensagem) {
		fecharTelaEspera();
		if (mensagem != null && !(mensagem instanceof TextoMensagem)) {
			mensagem = new TextoMensagem(mensagem.toString(), LARGURA_MENSAGEM_DEFAULT);
		}
		JOptionPane.showMessageDialog(this, mensagem, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Exibe uma mensagem informativa.
	 * <p>
	 * A mensagem ter&aacute; o seu conte&uacute;do contr&ocirc;lado a partir do
	 * par&acirc;metro <code>largura</code>. Esta mensagem ser&aacute; exibida
	 * com centraliza&ccedil;&atilde;o horizontal e vertical em rela&ccedil;&atilde;o
	 * aos bounds do formul&aacute;rio.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que ser&aacute; exibida.
	 * @param largura
	 *            A largura m&aacute;xima dos textos em pixels.
	 */
	public void mensagemInfo(String mensagem, int largura) {
		mensagemInfo(new TextoMensagem(mensagem, largura));
	}

	/**
	 * Exibe uma mensagem com o &iacute;cone de intrerroga&ccedil;&atilde;o.
	 * Este m&eacute;todo serve para perguntar algo ao usu&aacute;rio.
	 * <p>
	 * Esta mensagem ser&aacute; exibida com centraliza&ccedil;&atilde;o
	 * horizontal e vertical em rela&ccedil;&atilde;o aos bounds do formul&aacute;rio.
	 * Ser&aacute; utilizada uma largura m&aacute;xima de 360 pixels.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que se deseje exibir.
	 * @return Um valor booleano que indica a resposta do usu&aacute;rio; caso
	 *         tenha selecionado a op&ccedil;&atilde;o &quot;Sim&quot;, o
	 *         valor retornado ser&aacute; <code>true</code>; caso tenha
	 *         sido selecionada a op&ccedil;&atilde;o &quot;N&atilde;o&quot;,
	 *         o valor retornado ser&aacute; <code>false</code>.
	 */
	public boolean mensagemInterrogacao(Object mensagem) {
		fecharTelaEspera();
		if (mensagem != null && !(mensagem instanceof TextoMensagem)) {
			mensagem = new TextoMensagem(mensagem.toString(), LARGURA_MENSAGEM_DEFAULT);
		}
		// "Não" is the default option, so pressing Enter or closing the dialog does not answer
		// yes.
		int resp = JOptionPane.showOptionDialog(this, mensagem, this.getTitle(), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, new Object[] { "Sim", "Não" }, "Não");
		// Closing the dialog returns CLOSED_OPTION, which is treated as "Não".
		if (resp == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * Exibe uma mensagem com o &iacute;cone de intrerroga&ccedil;&atilde;o.
	 * Este m&eacute;todo serve para perguntar algo ao usu&aacute;rio.
	 * <p>
	 * A mensagem ter&aacute; o seu conte&uacute;do contr&ocirc;lado a partir do
	 * par&acirc;metro <code>largura</code>. Esta mensagem ser&aacute; exibida
	 * com centraliza&ccedil;&atilde;o horizontal e vertical em rela&ccedil;&atilde;o
	 * aos bounds do formul&aacute;rio.<br />
	 * OBS.: Os tra&ccedil;os representam linhas quebradas de texto.
	 * 
	 * @param mensagem
	 *            A mensagem que ser&aacute; exibida.
	 * @param largura
	 *            A largura m&aacute;xima dos textos, em pixels.
	 * @return Um valor booleano que indica a resposta do usu&aacute;rio; caso
	 *         tenha selecionado a op&ccedil;&atilde;o &quot;Sim&quot;, o
	 *         valor retornado ser&aacute; <code>true</code>; caso tenha
	 *         sido selecionada a op&ccedil;&atilde;o &quot;N&atilde;o&quot;,
	 *         o valor retornado ser&aacute; <code>false</code>.
	 */
	public boolean mensagemInterrogacao(String mensagem, int largura) {
		return mensagemInterrogacao(new TextoMensagem(mensagem, largura));
	}

	/**
	 * Centraliza a tela do formul&aacute;rio com base na sua dimens&atilde;o.
	 */
	public void centralizarTela() {
		// Resizing is turned off before centring, so the computed position stays valid.
		this.setResizable(false);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		// A frame larger than the screen is clamped for the calculation only, giving position 0 on
		// that axis; the window size itself is not changed.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}

		this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Exibe o formul&aacute;rio com a dimens&atilde;o ajustada e a centraliza&ccedil;&atilde;o
	 * feita.
	 */
	public void show() {
		// Every display goes through centring, so the position set before show is replaced.
		this.centralizarTela();
		super.show();
	}

	/** Aciona a execu&ccedil;&atilde;o rotineira do formul&aacute;rio. */
	public abstract void exec();

	/**
	 * Abrir uma tela de aguarde.
	 * <p>
	 * Utilizado normalmente quando deseja informar ao usu&aacute;rio que uma
	 * determinada opera&ccedil;&atilde;o mais r&aacute;pida est&aacute; sendo
	 * realizada. Esta mensagem utilizar&aacute; uma largura padr&atilde;o
	 * (400px) para a exibi&ccedil;&atilde;o.
	 * 
	 * @param owner
	 *            O formul&aacute;rio que invocou este m&eacute;todo. Pode ser
	 *            <code>null</code>.
	 * @param msg
	 *            A mensagem a ser exibida no corpo do texto. Para o
	 *            preenchimento correto desta mensagem, utilize normalmente uma
	 *            continua&ccedil;&atilde;o de &quot;...&quot;. Por exemplo, uma
	 *            opera&ccedil;&atilde;o de conex&atilde;o deve ter uma mensagem
	 *            do tipo &quot;Conectando ao banco de dados&quot;.
	 */
	public void abrirTelaEspera(JFrame owner, String msg) {
		// The default width is 400 pixels, not the 360 pixels used for messages.
		abrirTelaEspera(owner, msg, 400);
	}

	/**
	 * Abrir uma tela de aguarde.
	 * <p>
	 * Utilizado normalmente quando deseja informar ao usu&aacute;rio que uma
	 * determinada opera&ccedil;&atilde;o mais r&aacute;pida est&aacute; sendo
	 * realizada.
	 * 
	 * @param owner
	 *            O formul&aacute;rio que invocou este m&eacute;todo. Pode ser
	 *            <code>null</code>.
	 * @param msg
	 *            A mensagem a ser exibida no corpo do texto. Para o
	 *            preenchimento correto desta mensagem, utilize normalmente uma
	 *            continua&ccedil;&atilde;o de &quot;...&quot;. Por exemplo, uma
	 *            opera&ccedil;&atilde;o de conex&atilde;o deve ter uma mensagem
	 *            do tipo &quot;Conectando ao banco de dados&quot;.
	 * @param largura
	 *            A largura m&aacute;xima do texto da mensagem em pixels.
	 */
	public void abrirTelaEspera(JFrame owner, String msg, int largura) {
		// Only one wait dialog is kept; opening a new one disposes of the previous one.
		fecharTelaEspera();
		// Not modal, so the calling code goes on running while the dialog shows.
		dialogAguarde = new JDialog(owner, this.getTitle(), false);
		// Centred horizontally on this form and placed 20 pixels below its vertical middle, e.g. a
		// form at x=100 with width 800 and largura 400 gives x=100+400-200=300.
		dialogAguarde.setBounds(
				(int) (this.getBounds().getX() + ((this.getBounds().getWidth() / 2) - (largura / 2))),
				(int) (this.getBounds().getY() + ((this.getBounds().getHeight() / 2) + 20)),
				largura,
				100);
		dialogAguarde.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		dialogAguarde.setResizable(false);
		dialogAguarde.getContentPane().setLayout(new GridBagLayout());
		// The suffix ". Aguarde..." is always appended, so the message should not end with a
		// period.
		TextoMensagem tmsg = new TextoMensagem(msg + ". Aguarde...");
		dialogAguarde.getContentPane().add(
				tmsg,
				new GridBagConstraints(
						0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));

		// The dialog is shown from a new thread, not the event dispatch thread, so the caller does
		// not wait for it.
		Runnable runnable = new Runnable() {

			public void run() {
				// The lock is the dialog object itself and matches the lock in fecharTelaEspera.
				synchronized (dialogAguarde) {
					dialogAguarde.setVisible(true);
					// Forces an immediate repaint so the text appears even when the event thread
					// is busy.
					dialogAguarde.update(dialogAguarde.getGraphics());
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Fecha uma tela de aguarde aberta.
	 * 
	 * @see #abrirTelaEspera(JFrame, String)
	 */
	public void fecharTelaEspera() {
		// Does nothing when no wait dialog is open, so it can be called before any message.
		if (this.dialogAguarde != null) {
			synchronized (dialogAguarde) {
				this.dialogAguarde.dispose();
				this.dialogAguarde = null;
			}
		}
	}
}
