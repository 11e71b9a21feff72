package br.com.zenmeren.nfe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Parametros persistentes da aplicacao, guardados num arquivo de propriedades: o da propriedade de
 * sistema "meconfig.arquivo", ou meconfig.properties no diretorio de trabalho. Guarda tambem as
 * versoes dos patches de banco (PatchUtil).
 */
public class MEConfig implements KeyedConfigAmbiente {

	/**
	 * Read only once, on first use; setting it later has no effect.
	 */
	public static final String PROPRIEDADE_ARQUIVO = "meconfig.arquivo";

	/**
	 * Keys are looked up in the file by constant name, so renaming a constant leaves its stored
	 * value unread.
	 */
	public enum ME_KEYS {
		/** Biblioteca PKCS#11 usada para os certificados A3. */
		BIBLIOTECA_A3_PADRAO("/usr/lib/softhsm/libsofthsm2.so"),
		/** Base do CNPJ (ou CPF) da empresa cujo certificado as conexoes com a SEFAZ usam por padrao. */
		CNPJ_BASE_TRANSMISSOR_PADRAO(""),
		/** Siglas das UFs, separadas por virgula, em que as consultas passam pelo rodizio de certificados. */
		RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO("GO"),
		/** Intervalo minimo, em ms, entre consultas de retorno de recepcao em GO; 0 desliga o limite. */
		MOTOR_INTERVALO_MINIMO_CONS_RET_RECEPCAO_SEFAZ_MS("1000"),
		/** Intervalo minimo, em ms, entre consultas de um mesmo certificado a uma UF. */
		RECEBE_INTERVALO_MINIMO_CONSULTAS_SEFAZ_MS("2000"),
		/** Tempo maximo de processamento de um lote, em minutos (aceita decimais). */
		TIMEOUT_PROCESSAMENTO_LOTE_MIN("3"),
		TIMEOUT_SERVICOS_SINCRONOS_SEG("60"),
		TENTATIVAS_ENVIO_SERVICO_SINCRONO("3"),
		TIMEOUT_ENVIO_LOTE_SEG("60"),
		INTERVALO_CONSULTAS_LOTE_SEG("3");

		private final String valorDefault;

		ME_KEYS(String valorDefault) {
			this.valorDefault = valorDefault;
		}

		public String getValorDefault() {
			return valorDefault;
		}
	}

	private static MEConfig instance;

	private final File arquivo;
	private final Properties propriedades = new Properties();

	private MEConfig(File arquivo) {
		this.arquivo = arquivo;
		// A missing file leaves the properties empty: every key reads as its default, and the
		// first setProperty creates the file.
		if (arquivo.isFile()) {
			try (InputStream entrada = Files.newInputStream(arquivo.toPath())) {
				propriedades.load(entrada);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Synchronized so that two threads cannot load the file twice on first use.
	 */
	public static synchronized MEConfig _getInstance() {
		if (instance == null) {
			instance = new MEConfig(new File(System.getProperty(PROPRIEDADE_ARQUIVO, "meconfig.properties")));
		}
		return instance;
	}

	public static MEConfig getInstance() {
		return _getInstance();
	}

	/**
	 * @throws NoSuchElementException se a chave nao existe
	 */
	public synchronized int getInt(String chave) {
		// Keys given as text, such as patch versions, have no default, so a missing key throws.
		String valor = propriedades.getProperty(chave);
		if (valor == null) {
			throw new NoSuchElementException("Parametro '" + chave + "' nao existe em " + arquivo);
		}
		// Spaces around the number are ignored; any other text throws NumberFormatException.
		return Integer.parseInt(valor.trim());
	}

	/**
	 * Grava o valor e salva o arquivo.
	 */
	public synchronized void setProperty(String chave, Object valor) {
		// String.valueOf turns a null value into the text "null".
		propriedades.setProperty(chave, String.valueOf(valor));
		// Rewrites the whole file from memory: comments and key order of a hand-edited file are
		// lost.
		try (OutputStream saida = Files.newOutputStream(arquivo.toPath())) {
			propriedades.store(saida, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public synchronized String getString(ME_KEYS chave) {
		// A blank value counts as absent, so the default applies; an empty entry cannot clear a
		// non-empty default.
		return StringUtils.defaultIfBlank(propriedades.getProperty(chave.name()), chave.getValorDefault());
	}

	@Override
	public int getInt(ME_KEYS chave) {
		// Not synchronized itself; getString is.
		return Integer.parseInt(getString(chave).trim());
	}

	@Override
	public List<String> getList(ME_KEYS chave) {
		List<String> itens = new ArrayList<String>();
		// " GO, ,SP" gives [GO, SP]; an empty value, such as the CNPJ_BASE_TRANSMISSOR_PADRAO
		// default, gives an empty list.
		for (String item : getString(chave).split(",")) {
			if (StringUtils.isNotBlank(item)) {
				itens.add(item.trim());
			}
		}
		return itens;
	}
}
