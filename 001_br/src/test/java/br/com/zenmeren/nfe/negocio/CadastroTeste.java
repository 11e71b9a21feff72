package br.com.zenmeren.nfe.negocio;

import static org.junit.Assert.assertEquals;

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
 * tambem serve ao servidor) ou autoassinados, e empresas gravadas nas tabelas de empresa.sql.
 */
public final class CadastroTeste {

	public static final String SENHA = "segredo";

	private final File pasta;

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
		String p12 = arquivo(nome + ".p12");
		autoassinado(new File(p12), nome, dname);
		keytool(pasta, "-certreq", "-keystore", p12, "-alias", nome, "-file", arquivo(nome + ".csr"));
		String[] gencert = {"-gencert", "-keystore", arquivo("ac.p12"), "-alias", "ac", "-rfc", "-validity", "30", "-infile", arquivo(nome + ".csr"),
				"-outfile", arquivo(nome + ".crt")};
		keytool(pasta, ArrayUtils.addAll(gencert, extensoes));
		File cadeia = new File(pasta, nome + "-cadeia.crt");
		Files.write(cadeia.toPath(), (new String(Files.readAllBytes(new File(pasta, nome + ".crt").toPath()), StandardCharsets.US_ASCII)
				+ new String(Files.readAllBytes(new File(pasta, "ac.crt").toPath()), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
		keytool(pasta, "-importcert", "-keystore", p12, "-alias", nome, "-file", cadeia.getPath(), "-noprompt");
		return new File(p12);
	}

	/**
	 * @return o PKCS12 (senha {@link #SENHA}) gravado no arquivo, com a chave e um certificado autoassinado
	 */
	public static File autoassinado(File p12, String alias, String dname) throws Exception {
		keytool(p12.getAbsoluteFile().getParentFile(), "-genkeypair", "-keystore", p12.getPath(), "-alias", alias, "-dname", dname, "-keyalg", "RSA",
				"-validity", "30");
		return p12;
	}

	private String arquivo(String nome) {
		return new File(pasta, nome).getPath();
	}

	private static void keytool(File pasta, String... args) throws Exception {
		String[] comando = ArrayUtils.addAll(new String[] {System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", SENHA}, args);
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(new File(pasta, "keytool.log")).start();
		assertEquals(String.join(" ", args), 0, p.waitFor());
	}

	/**
	 * Cria as tabelas (empresa.sql) no banco de jdbc.url.
	 */
	public static void criarTabelas() throws Exception {
		Transacao transacao = new Transacao();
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
			executar(c, "DELETE FROM parametros_empresa WHERE cnpj_base = ?", cnpjBase);
			executar(c, "DELETE FROM empresa WHERE cnpj_base = ?", cnpjBase);
			executar(c, "INSERT INTO empresa (cnpj_base, nome_exibicao) VALUES (?, ?)", cnpjBase, nome);
			long idArquivo;
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO arquivo (arquivo) VALUES (?) RETURNING id")) {
				ps.setBytes(1, Files.readAllBytes(a1.toPath()));
				ResultSet rs = ps.executeQuery();
				rs.next();
				idArquivo = rs.getLong(1);
			}
			executar(c, "INSERT INTO parametros_empresa (cnpj_base, tipo_certificado, validade_certificado, arquivo_certificado_a1, senha_protecao)"
					+ " VALUES (?, 'A1', ?, ?, ?)", cnpjBase, new Timestamp(validade.getTime()), idArquivo, SENHA);
		} finally {
			transacao.closeQuietly();
		}
	}

	private static void executar(Connection c, String sql, Object... parametros) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				ps.setObject(i + 1, parametros[i]);
			}
			ps.executeUpdate();
		}
	}
}
