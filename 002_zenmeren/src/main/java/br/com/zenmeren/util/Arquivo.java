package br.com.zenmeren.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Leitura e gravacao de arquivos e de recursos do classpath. Os caminhos de recurso valem a partir
 * da raiz do classpath, com ou sem a barra inicial.
 */
public final class Arquivo {

	private Arquivo() {
	}

	public static URL getURLRelativaClasspath(String caminho) {
		// Leading slashes are stripped and exactly one is put back, so "a.txt", "/a.txt" and
		// "//a.txt" all resolve from the classpath root and never relative to this class's
		// package.
		return Arquivo.class.getResource("/" + caminho.replaceFirst("^/+", ""));
	}

	/**
	 * @return o conteudo do recurso em UTF-8
	 * @throws FileNotFoundException se o recurso nao existe
	 */
	public static String lerResourceRelativoClasspathString(String caminho) throws IOException {
		InputStream stream = getInputStreamRelativoClasspath(caminho);
		if (stream == null) {
			throw new FileNotFoundException("Recurso nao encontrado no classpath: " + caminho);
		}
		return getConteudos(stream, "UTF-8");
	}

	/**
	 * @return o stream do recurso, ou null se ele nao existe
	 */
	public static InputStream getInputStreamRelativoClasspath(String caminho) throws IOException {
		URL url = getURLRelativaClasspath(caminho);
		return url == null ? null : url.openStream();
	}

	/**
	 * @return o stream do recurso quando ele esta dentro de um jar do classpath, ou null
	 */
	public static InputStream getInputStreamArquivoEmJar(String caminho) throws IOException {
		URL url = getURLRelativaClasspath(caminho);
		// Only jar: URLs count; a resource that sits as a plain file on the classpath gives null
		// here.
		return url != null && "jar".equals(url.getProtocol()) ? url.openStream() : null;
	}

	/**
	 * Le todo o stream e o fecha.
	 */
	public static String getConteudos(InputStream stream, String charset) throws IOException {
		try {
			return IOUtils.toString(stream, charset);
		} finally {
			// The stream is closed even when reading fails, so callers must not reuse it.
			stream.close();
		}
	}

	public static String getConteudos(File arquivo) {
		return getConteudos(arquivo, "UTF-8");
	}

	public static String getConteudos(File arquivo, String charset) {
		try {
			return FileUtils.readFileToString(arquivo, charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void salvarArquivo(File arquivo, String conteudo) throws IOException {
		FileUtils.writeStringToFile(arquivo, conteudo, StandardCharsets.UTF_8);
	}

	/**
	 * Resolve o caminho de um arquivo que muda com o ambiente (keystore, por exemplo): o proprio
	 * caminho se ele existe (absoluto ou relativo ao diretorio de trabalho), senao o arquivo de
	 * mesmo caminho no classpath.
	 */
	public static File getFileSensivelAmbiente(String caminho) {
		File arquivo = new File(caminho);
		URL url = getURLRelativaClasspath(caminho);
		// A file that exists at the given path always wins. The classpath copy is used only when
		// it is a plain file, because a resource inside a jar has no File.
		if (!arquivo.exists() && url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return arquivo;
	}

	/**
	 * "certs/a.jks" vira "/certs/a.jks" e "certs\a.jks" vira "\certs\a.jks". Um caminho com ':'
	 * depois do primeiro caractere, como "C:\x", fica como esta.
	 */
	public static String garantirBarraInicio(String arquivo) {
		String barra = arquivo.indexOf('\\') > 0 ? "\\" : "/";
		// A colon at position 0 still gets the slash; only a colon further on, as in "C:\x",
		// leaves the path as it is.
		if (!arquivo.startsWith("/") && !arquivo.startsWith("\\") && arquivo.indexOf(':') <= 0) {
			arquivo = barra + arquivo;
		}
		return arquivo;
	}

	/**
	 * "WEB-INF/certs" vira "WEB-INF/certs/" e "C:\certs" vira "C:\certs\".
	 */
	public static String garantirBarraFim(String diretorio) {
		if (diretorio.endsWith("/") || diretorio.endsWith("\\")) {
			return diretorio;
		}
		// A backslash anywhere in the path picks "\" as the separator; otherwise "/" is used.
		return diretorio + (diretorio.indexOf('\\') >= 0 ? "\\" : "/");
	}

	/**
	 * Compacta os dados como a unica entrada de um zip.
	 */
	public static byte[] zip(byte[] dados, int nivel, String nomeEntrada) {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The zip must be closed by the try before toByteArray, because closing writes the central
		// directory; reading saida inside the try gives a truncated archive.
		try (ZipOutputStream zip = new ZipOutputStream(saida)) {
			zip.setLevel(nivel);
			zip.putNextEntry(new ZipEntry(nomeEntrada));
			zip.write(dados);
			zip.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return saida.toByteArray();
	}

	/**
	 * @return o conteudo da primeira entrada do zip
	 */
	public static byte[] unzip(byte[] dados) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(dados))) {
			// Only the first entry is read; IOUtils stops at the end of that entry, and later
			// entries are ignored.
			if (zip.getNextEntry() == null) {
				throw new IllegalArgumentException("O zip nao tem nenhuma entrada");
			}
			return IOUtils.toByteArray(zip);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
