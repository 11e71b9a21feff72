package br.com.zenmeren.nfe.negocio;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import gov.sefaz.persistencia.Transacao;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Dados dos testes: keystores PKCS12 feitos com o keytool, assinados por uma AC de teste (em truststore.p12, que
 * tambem serve ao servidor) ou autoassinados, os pedidos de inutilizacao, de evento e de distribuicao que as fachadas
 * recebem, e empresas gravadas nas tabelas de empresa.sql.
 */
public final class CadastroTeste {

	/**
	 * One password for every keystore, for the truststore, and for what gravarA1 stores as
	 * senha_protecao.
	 */
	public static final String SENHA = "segredo";

	private final File pasta;

	/**
	 * Builds the test CA in order. ac.p12 with the CA basic constraint (bc:c) comes first, then
	 * its PEM export, then the import of that export into truststore.p12.
	 */
	public CadastroTeste(File pasta) throws Exception {
		this.pasta = pasta;
		keytool(pasta, "-genkeypair", "-keystore", arquivo("ac.p12"), "-alias", "ac", "-dname", "CN=AC TESTE", "-ext", "bc:c", "-keyalg", "RSA", "-validity", "30");
		keytool(pasta, "-exportcert", "-keystore", arquivo("ac.p12"), "-alias", "ac", "-rfc", "-file", arquivo("ac.crt"));
		keytool(pasta, "-importcert", "-keystore", arquivo("truststore.p12"), "-alias", "ac", "-file", arquivo("ac.crt"), "-noprompt");
	}

	public File getTruststore() {
		return new File(pasta, "truststore.p12");
	}

	/**
	 * @return o PKCS12 (senha {@link #SENHA}) com a chave, o certificado assinado pela AC e a AC
	 */
	public File certificado(String nome, String dname, String... extensoes) throws Exception {
		// The key is made self-signed first; the CA-signed chain later replaces its certificate
		// under the same alias.
		String p12 = arquivo(nome + ".p12");
		autoassinado(new File(p12), nome, dname);
		keytool(pasta, "-certreq", "-keystore", p12, "-alias", nome, "-file", arquivo(nome + ".csr"));
		String[] gencert = {"-gencert", "-keystore", arquivo("ac.p12"), "-alias", "ac", "-rfc", "-validity", "30", "-infile", arquivo(nome + ".csr"),
				"-outfile", arquivo(nome + ".crt")};
		// Extra keytool options from the caller, such as -ext, go after the fixed -gencert
		// arguments.
		keytool(pasta, ArrayUtils.addAll(gencert, extensoes));
		// Leaf PEM followed by CA PEM. keytool needs the CA in the reply to link the signed
		// certificate to the key.
		File cadeia = new File(pasta, nome + "-cadeia.crt");
		// Both files are PEM (-rfc), so they are read and written as US_ASCII.
		Files.write(cadeia.toPath(), (new String(Files.readAllBytes(new File(pasta, nome + ".crt").toPath()), StandardCharsets.US_ASCII)
				+ new String(Files.readAllBytes(new File(pasta, "ac.crt").toPath()), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
		keytool(pasta, "-importcert", "-keystore", p12, "-alias", nome, "-file", cadeia.getPath(), "-noprompt");
		return new File(p12);
	}

	/**
	 * @return o PKCS12 (senha {@link #SENHA}) gravado no arquivo, com a chave e um certificado autoassinado
	 */
	public static File autoassinado(File p12, String alias, String dname) throws Exception {
		// The log goes beside the keystore; getAbsoluteFile gives a parent even for a bare file
		// name. If the alias already exists in the file, keytool exits non-zero and the assertion
		// fails.
		keytool(p12.getAbsoluteFile().getParentFile(), "-genkeypair", "-keystore", p12.getPath(), "-alias", alias, "-dname", dname, "-keyalg", "RSA",
				"-validity", "30");
		return p12;
	}

	/**
	 * @return o assinador do modelo com um PKCS12 autoassinado (alias assinador) de titular dname, gravado na pasta
	 */
	public static AssinaturaME assinador(File pasta, MODELO_ME modelo, String dname) throws Exception {
		// Always assinador.p12 with alias assinador, so a second call with the same folder fails.
		File p12 = autoassinado(new File(pasta, "assinador.p12"), "assinador", dname);
		return AssinaturaME.getInstance(modelo, p12.getPath(), "PKCS12", "assinador", SENHA);
	}

	private String arquivo(String nome) {
		return new File(pasta, nome).getPath();
	}

	private static void keytool(File pasta, String... args) throws Exception {
		// Uses the keytool of the running JVM. Store type and password come before the caller's
		// arguments, so every command uses PKCS12 and SENHA.
		String[] comando = ArrayUtils.addAll(new String[] {System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", SENHA}, args);
		// Output and errors are merged and overwrite keytool.log, which keeps only the last
		// command's output.
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(new File(pasta, "keytool.log")).start();
		// A non-zero exit fails the test, with the arguments as the message.
		assertEquals(String.join(" ", args), 0, p.waitFor());
	}

	/**
	 * @return o pedido de inutilizacao da faixa, serie 1, de 2024, em SP e em homologacao
	 */
	public static Inut inutilizacao(final String cnpj, final MODELO_ME modelo, final long inicio, final long fim) {
		// Only the CNPJ, model and range vary; series, year, state and environment are fixed.
		return new Inut() {

			@Override
			public UF getUf() {
				return UF.SAO_PAULO;
			}

			@Override
			public UCpfCnpj getCnpjEmit() {
				return new UCpfCnpj(cnpj);
			}

			@Override
			public MODELO_ME getModelo() {
				return modelo;
			}

			@Override
			public Integer getSerie() {
				return 1;
			}

			@Override
			public Long getNIni() {
				return inicio;
			}

			@Override
			public Long getNFim() {
				return fim;
			}

			@Override
			public String getJustificativa() {
				return "Numeracao pulada por falha no sistema";
			}

			@Override
			public Integer getAno() {
				return 2024;
			}

			@Override
			public TIPO_AMBIENTE getTpAmb() {
				return TIPO_AMBIENTE.HOMOLOGACAO;
			}
		};
	}

	/**
	 * @return o evento (lote 1, sequencia 1) do autor de CNPJ informado sobre a chave, em SP e agora
	 */
	public static EEventoNFe eventoNFe(TIPO_EVENTO_DFE tipo, String chave, String cnpj, String justificativa) {
		EEventoNFe evento = new EEventoNFe();
		evento.setTipoEvento(tipo);
		evento.setChaveAcesso(new ChaveAcesso(chave));
		evento.setNumSeqEvento(1);
		evento.setCodOrgao(UF.SAO_PAULO);
		evento.setCnpjAutor(new UCpfCnpj(cnpj));
		// The event time is the moment of the call, sent with a fixed -03:00 offset.
		evento.setDhEvento(new Date());
		evento.setTimezoneDataEvento("-03:00");
		evento.setJustificativa(justificativa);
		evento.setIdLote(1L);
		return evento;
	}

	/**
	 * @return o pedido de distribuicao de DF-e por CNPJ, de SP, com o XML dado
	 */
	public static IXmlDistDFe distribuicao(final IXmlDistDFe.VersaoType versao, final String xml) {
		return new IXmlDistDFe() {

			@Override
			public DocumentoInteressadoType getDocumentoInteressadoType() {
				return DocumentoInteressadoType.CNPJ;
			}

			@Override
			public VersaoType getVersaoType() {
				return versao;
			}

			@Override
			public UF getUfType() {
				return UF.SAO_PAULO;
			}

			@Override
			public String getXmlText() {
				return xml;
			}
		};
	}

	/**
	 * @return o pedido de distribuicao de DF-e do CNPJ, de SP, com o XML dado, pela interface antiga
	 */
	public static DistDFe distribuicaoAntiga(final String cnpj, final String xml) {
		return new DistDFe() {

			@Override
			public String getCnpjInteressado() {
				return cnpj;
			}

			@Override
			public UF getUfAutor() {
				return UF.SAO_PAULO;
			}

			@Override
			public String getXmlText() {
				return xml;
			}
		};
	}

	/**
	 * Cria as tabelas (empresa.sql) no banco de jdbc.url.
	 */
	public static void criarTabelas() throws Exception {
		Transacao transacao = new Transacao();
		// The script is read relative to NEmpresa's package and sent in a single execute.
		try (InputStream sql = NEmpresa.class.getResourceAsStream("empresa.sql"); Statement st = transacao.getConnection().createStatement()) {
			st.execute(IOUtils.toString(sql, StandardCharsets.UTF_8));
		} finally {
			transacao.closeQuietly();
		}
	}

	/**
	 * Grava (ou regrava) a empresa com um certificado A1 e sua senha.
	 */
	public static void gravarA1(String cnpjBase, String nome, File a1, Date validade) throws Exception {
		Transacao transacao = new Transacao();
		try {
			Connection c = transacao.getConnection();
			// The parameter rows go before the empresa row they share cnpj_base with, so a CNPJ
			// can be written again.
			executar(c, "DELETE FROM parametros_empresa WHERE cnpj_base = ?", cnpjBase);
			executar(c, "DELETE FROM empresa WHERE cnpj_base = ?", cnpjBase);
			executar(c, "INSERT INTO empresa (cnpj_base, nome_exibicao) VALUES (?, ?)", cnpjBase, nome);
			long idArquivo;
			// RETURNING makes the insert yield the new id, hence executeQuery rather than
			// executeUpdate.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO arquivo (arquivo) VALUES (?) RETURNING id")) {
				ps.setBytes(1, Files.readAllBytes(a1.toPath()));
				ResultSet rs = ps.executeQuery();
				rs.next();
				idArquivo = rs.getLong(1);
			}
			// The stored password is SENHA, which opens keystores made here.
			executar(c, "INSERT INTO parametros_empresa (cnpj_base, tipo_certificado, validade_certificado, arquivo_certificado_a1, senha_protecao)"
					+ " VALUES (?, 'A1', ?, ?, ?)", cnpjBase, new Timestamp(validade.getTime()), idArquivo, SENHA);
		} finally {
			transacao.closeQuietly();
		}
	}

	private static void executar(Connection c, String sql, Object... parametros) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				// JDBC parameters start at 1.
				ps.setObject(i + 1, parametros[i]);
			}
			ps.executeUpdate();
		}
	}
}
