package br.com.zenmeren.gui.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.xml.DOMUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import standin.sefaz.SefazStandin;

/**
 * The window driven as a person would: its buttons are clicked (CallsEventAdapter routes them), the file choosers and
 * the messages that open are answered from the test thread. Runs in target/tela (surefire's working folder), where
 * the window writes xml/ and xml/respostas/.
 */
public class TelaTest {

	/**
	 * Holds the generated keystore and the data files the chooser picks; JUnit deletes it after
	 * the class.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	/**
	 * Namespace and version attributes shared by every NF-e root element the tests send.
	 */
	private static final String NFE = " xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\"";
	private static SefazStandin sefaz;
	private static File keystore;
	private Tela tela;

	@BeforeClass
	public static void iniciar() throws Exception {
		sefaz = SefazStandin.start();
		// um .p12, fora do filtro do dialogo, numa pasta cujo caminho passa dos 100 caracteres que o campo mostra
		keystore = new File(PASTA.newFolder("certificado-digital-do-cliente-guardado-numa-pasta-com-um-nome-bem-comprido"), "cliente.p12");
		// keytool from the running JDK creates an RSA key pair, alias cliente and password
		// segredo, in a PKCS12 file; inheritIO sends its output to the test console.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storetype", "PKCS12", "-storepass", "segredo", "-alias", "cliente", "-keyalg", "RSA", "-dname", "CN=EMPRESA:12345678000195")
				.inheritIO().start();
		// A non-zero keytool exit stops the whole class here, before any window opens.
		assertEquals(0, p.waitFor());
	}

	@AfterClass
	public static void parar() {
		sefaz.stop();
	}

	@Before
	public void abrir() throws Exception {
		// The window is built on the event thread; invokeAndWait returns only once tela is
		// assigned.
		SwingUtilities.invokeAndWait(() -> tela = new Tela());
	}

	@After
	public void fechar() throws Exception {
		SwingUtilities.invokeAndWait(tela::dispose);
	}

	/** Each operation's answer is computed by the stand-in from what the earlier ones left: receipt, protocol, cancellation. */
	@Test
	public void seisOperacoesRespondidasPelaSefaz() throws Exception {
		prepararEnvio("GO");
		// The key's first two digits, 52, become the note's cUF through nfe(), matching the GO
		// selection.
		String chave = "52080599999090910270550010000000015180051273";
		String ret = enviar("rdEmitir", "lote.xml", "<enviNFe" + NFE + "><idLote>1</idLote>" + nfe(chave) + "</enviNFe>");
		// The shown message starts with the success text and embeds the answer, where cStat 103 is
		// expected.
		assertTrue(ret, ret.startsWith("Lote enviado com sucesso.") && ret.contains("<cStat>103</cStat>"));
		// The receipt number becomes the input of the next query; valor takes its first match in
		// the message.
		String nRec = valor(ret, "nRec");
		ret = enviar("rdConsultar", "recibo.xml", "<consReciNFe" + NFE + "><tpAmb>2</tpAmb><nRec>" + nRec + "</nRec></consReciNFe>");
		assertTrue(ret, ret.contains("<chNFe>" + chave + "</chNFe>") && ret.contains("<cStat>100</cStat>"));
		String nProt = valor(ret, "nProt");
		ret = enviar("rdConsSit", "sit.xml", "<consSitNFe" + NFE + "><tpAmb>2</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chave + "</chNFe></consSitNFe>");
		assertTrue(ret, ret.contains("<nProt>" + nProt + "</nProt>"));
		// Cancellation references the key and the protocol number taken from the previous answers.
		ret = enviar("rdCancelar", "canc.xml", "<cancNFe" + NFE + "><infCanc Id=\"ID" + chave + "\"><tpAmb>2</tpAmb><xServ>CANCELAR</xServ><chNFe>"
				+ chave + "</chNFe><nProt>" + nProt + "</nProt><xJust>Nota emitida com erro de digitacao</xJust></infCanc></cancNFe>");
		assertTrue(ret, ret.startsWith("Cancelamento realizado") && ret.contains("<cStat>101</cStat>"));
		ret = enviar("rdInutilizar", "inut.xml", "<inutNFe" + NFE + "><infInut Id=\"ID5299999090910270550010000000100000000020\"><tpAmb>2</tpAmb>"
				+ "<xServ>INUTILIZAR</xServ><cUF>52</cUF><ano>08</ano><CNPJ>99999090910270</CNPJ><mod>55</mod><serie>1</serie><nNFIni>10</nNFIni>"
				+ "<nNFFin>20</nNFFin><xJust>Faixa pulada por erro do sistema</xJust></infInut></inutNFe>");
		assertTrue(ret, ret.contains("<cStat>102</cStat>") && ret.contains("<nNFIni>10</nNFIni>"));
		ret = enviar("rdStatus", "status.xml", "<consStatServ" + NFE + "><tpAmb>2</tpAmb><cUF>52</cUF><xServ>STATUS</xServ></consStatServ>");
		assertTrue(ret, ret.contains("<cStat>107</cStat>") && ret.contains("<cUF>52</cUF>"));
	}

	/** The signed copy xml/Assinado&lt;name&gt; is what goes: the protocol carries its digest. */
	@Test
	public void autorizacaoAssinada() throws Exception {
		// Removes the xml folder first, so the signed copy read below is the one this send writes.
		FileUtils.deleteDirectory(new File("xml"));
		prepararEnvio("SP");
		// Runs on the event thread: ticks the signing checkbox and sets the alias created by
		// keytool.
		SwingUtilities.invokeAndWait(() -> {
			this.<AbstractButton>campo("chAssinar").doClick();
			this.<JTextComponent>campo("txtKeyAlias").setText("cliente");
		});
		String chave = "35080599999090910270550010000000025180051270";
		String ret = enviar("rdEmitir", "loteassinado.xml", "<enviNFe" + NFE + "><idLote>2</idLote>" + nfe(chave) + "</enviNFe>");
		// The signed file is named Assinado plus the chosen file name, under xml/; its first
		// Signature is verified on its own.
		Element assinatura = (Element) AssinaturaXML.getSignatureList(DOMUtil.parse(new File("xml/Assinadoloteassinado.xml"))).item(0);
		assertTrue(AssinaturaXML.verificarElemento(assinatura));
		ret = enviar("rdConsultar", "reciboassinado.xml", "<consReciNFe" + NFE + "><tpAmb>2</tpAmb><nRec>" + valor(ret, "nRec") + "</nRec></consReciNFe>");
		// The digVal in the protocol must equal the DigestValue of that Signature.
		assertEquals(valor(ret, "digVal"), assinatura.getElementsByTagNameNS("*", "DigestValue").item(0).getTextContent());
	}

	@Test
	public void proxyConfiguradoNoDialogo() throws Exception {
		clicar("jButtonProxy");
		// Dialog.class matches the dialog itself, since achar tests the window before its
		// children.
		Dialog dialogo = esperar(Dialog.class);
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Buttons are found by their visible text; only Proxy? and OK are clicked, so the
				// asserted values are the dialog's own defaults.
				botao(dialogo, "Proxy?").doClick();
				botao(dialogo, "OK").doClick();
			});
			// Reads the four proxy properties as one slash-joined string: expected set true, host
			// localhost, port 5865 and type 4.
			assertEquals("true/localhost/5865/4", System.getProperty("http.proxySet") + "/" + System.getProperty("http.proxyHost") + "/"
					+ System.getProperty("http.proxyPort") + "/" + System.getProperty("http.proxyType"));
			assertEquals("localhost", tela.getTxtHost());
		} finally {
			// System properties outlive the test, so all four are cleared even when an assertion
			// fails.
			for (String p : new String[] {"Set", "Host", "Port", "Type"}) {
				System.clearProperty("http.proxy" + p);
			}
		}
	}

	@Test
	public void semCabecalhoNaoEnvia() throws Exception {
		clicar("jButtonEnviar");
		// With no header file chosen, pressing send must only show this message.
		assertEquals("É necessário informar o xml de cabeçalho.", mensagem());
	}

	/** Fechar ends the program: a security manager turns the exit into an exception (Java 17; skipped where there is none). */
	@Test
	public void fecharEncerraOPrograma() throws Exception {
		try {
			// The manager allows every permission but exit, which it turns into a
			// SecurityException carrying the status.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
		} catch (UnsupportedOperationException e) {
			// Where setSecurityManager throws UnsupportedOperationException, the test is reported
			// as skipped instead of failed.
			Assume.assumeNoException(e);
		}
		try {
			// invokeAndWait wraps what the event thread throws in InvocationTargetException;
			// reaching fail means the click returned without exiting.
			SwingUtilities.invokeAndWait(this.<AbstractButton>campo("jButtonSair")::doClick);
			fail("Fechar nao encerrou");
		} catch (InvocationTargetException e) {
			// Only an exit with status 0 passes.
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			// Removed in every case, so the exit-blocking manager does not stay installed for
			// later tests.
			System.setSecurityManager(null);
		}
	}

	/**
	 * A minimal NF-e with Id "NFe" + chave and cUF taken from the key's first two digits, e.g. 52
	 * for the GO key.
	 */
	private static String nfe(String chave) {
		return "<NFe><infNFe Id=\"NFe" + chave + "\" versao=\"1.10\"><ide><cUF>" + chave.substring(0, 2) + "</cUF><nNF>1</nNF><tpAmb>2</tpAmb>"
				+ "</ide></infNFe></NFe>";
	}

	/** Header, keystore, password and type, as validarDados asks for them before any send; and the UF. */
	private void prepararEnvio(String uf) throws Exception {
		// The header file is first written to the temporary folder; localizar then picks it in the
		// chooser the button opens.
		localizar("jButtonLocalizarCabecalho", arquivo("cabec.xml", "<cabecMsg xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.02\">"
				+ "<versaoDados>1.10</versaoDados></cabecMsg>"));
		localizar("jButtonLocalizarKeyStore", keystore);
		SwingUtilities.invokeAndWait(() -> {
			this.<JTextComponent>campo("txtKeyStorePass").setText("segredo");
			this.<JTextComponent>campo("txtKeyStoreType").setText("PKCS12");
			// The UF is selected by its text, such as "GO" or "SP".
			this.<javax.swing.JComboBox<?>>campo("cmbUF").setSelectedItem(uf);
		});
	}

	/** Chooses the data file, the operation and sends: the answer shown must be the one saved under xml/respostas/. */
	private String enviar(String operacao, String nome, String xml) throws Exception {
		localizar("jButtonLocalizar", arquivo(nome, xml));
		// The chosen file's content must show verbatim in ctaArquivos.
		assertEquals(xml, this.<JTextArea>campo("ctaArquivos").getText());
		clicar(operacao);
		clicar("jButtonEnviar");
		String msg = mensagem();
		// Group 1 is the saved path after "gravado na pasta: ", up to the first blank line. Group
		// 2 matches across lines because of DOTALL and holds the rest, the answer itself.
		Matcher m = Pattern.compile("gravado na pasta: (.*?)\n\n(.*)", Pattern.DOTALL).matcher(msg);
		assertTrue(msg, m.find());
		File resposta = new File(m.group(1));
		// The answer file must sit directly in xml/respostas under the working folder.
		assertEquals(new File("xml/respostas").getAbsoluteFile(), resposta.getParentFile());
		assertEquals(m.group(2), Arquivo.getConteudos(resposta));
		return msg;
	}

	private static File arquivo(String nome, String xml) throws Exception {
		File f = new File(PASTA.getRoot(), nome);
		Arquivo.salvarArquivo(f, xml);
		return f;
	}

	private static String valor(String xml, String tag) {
		// Captures the text of the first <tag> up to the next '<'; e.g. "<nRec>123</nRec>" with
		// tag nRec gives 123. No match fails the test.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)<").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	@SuppressWarnings("unchecked")
	private <T> T campo(String nome) {
		try {
			// A wrong field name becomes IllegalStateException; a wrong type shows up as
			// ClassCastException where the caller uses the value.
			Field f = Tela.class.getDeclaredField(nome);
			f.setAccessible(true);
			return (T) f.get(tela);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void clicar(String botao) {
		AbstractButton b = campo(botao);
		// The click must be queued with invokeLater, not run with invokeAndWait: it may open a
		// modal dialog, which would block invokeAndWait until the dialog closes. The test thread
		// has to stay free to answer that dialog.
		SwingUtilities.invokeLater(b::doClick);
	}

	private void localizar(String botao, File arquivo) throws Exception {
		clicar(botao);
		JFileChooser chooser = esperar(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(arquivo);
			chooser.approveSelection();
		});
		// An empty invokeAndWait lets events queued by the selection run before the caller goes
		// on.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The text of the message that opens, which is then closed with OK. */
	private String mensagem() throws Exception {
		JOptionPane pane = esperar(JOptionPane.class);
		// Assumes the message is shown as a JTextArea; any other message object fails with
		// ClassCastException.
		String texto = ((JTextArea) pane.getMessage()).getText();
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		// Lets the event thread finish what closing the pane queued, before the next step.
		SwingUtilities.invokeAndWait(() -> { });
		return texto;
	}

	/** Waits for a dialog holding a component of the type (or the dialog itself). */
	private static <T> T esperar(Class<T> tipo) throws Exception {
		// Polls showing dialogs up to 600 times, 50 ms apart, about 30 seconds, then fails with
		// AssertionError.
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows()) {
				Object c = w instanceof Dialog && w.isShowing() ? achar(w, tipo) : null;
				if (c != null) {
					return tipo.cast(c);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Nenhum dialogo com " + tipo.getSimpleName());
	}

	private static Object achar(Component c, Class<?> tipo) {
		if (tipo.isInstance(c)) {
			return c;
		}
		// Depth-first search; a component that is not a Container has no children to visit.
		for (Component filho : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			Object achado = achar(filho, tipo);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	private static AbstractButton botao(Container c, String texto) {
		for (Component filho : c.getComponents()) {
			if (filho instanceof AbstractButton && texto.equals(((AbstractButton) filho).getText())) {
				return (AbstractButton) filho;
			}
			// Descends into nested containers and returns the first button whose text equals texto
			// exactly, or null.
			AbstractButton b = filho instanceof Container ? botao((Container) filho, texto) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
