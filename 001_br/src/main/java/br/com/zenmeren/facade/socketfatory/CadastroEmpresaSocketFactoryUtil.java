package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.commons.util.DatasourcePKCS;
import br.com.zenmeren.commons.util.InfoPKCS;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.ws.nfe.client.SocketFactoryUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.cert.CertificateExpiredException;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

/**
 * Monta os contextos TLS com o certificado A1 de cada empresa do cadastro, guardando um por base de CNPJ.
 * A confianca no servidor e a padrao da JVM (javax.net.ssl.trustStore).
 */
public class CadastroEmpresaSocketFactoryUtil {

	private static final Logger LOG = Logger.getLogger(CadastroEmpresaSocketFactoryUtil.class);

	private final DatasourcePKCS datasourcePkcs;
	private final KeyedConfigAmbiente config;
	/**
	 * The certificate is kept beside each context so expiry can be checked without reopening the
	 * PKCS12. Two threads that miss at once may both build a context, and the last put wins.
	 */
	private final Map<UCpfCnpj, ImmutablePair<SSLContext, X509Certificate>> contextos = new ConcurrentHashMap<>();

	public CadastroEmpresaSocketFactoryUtil(DatasourcePKCS datasourcePkcs) {
		this(datasourcePkcs, MEConfig.getInstance());
	}

	public CadastroEmpresaSocketFactoryUtil(DatasourcePKCS datasourcePkcs, KeyedConfigAmbiente config) {
		this.datasourcePkcs = datasourcePkcs;
		this.config = config;
	}

	/**
	 * Abre o PKCS12 da empresa com a senha cadastrada.
	 *
	 * @throws CertificateExpiredException se o certificado da chave esta vencido
	 */
	public KeyStore getPkcsKeystore(InfoPKCS emp) throws IOException, CertificateExpiredException, GeneralSecurityException {
		if (emp.getBytesCertificadoA1() == null) {
			throw new KeyStoreException("A empresa " + emp.getUserDescription() + " nao possui certificado A1");
		}
		// A null password becomes "" both here and at kmf.init. The two must agree, or the private
		// key cannot be recovered.
		KeyStore keystore = SocketFactoryUtil.initKeyStore(emp.getBytesCertificadoA1(), StringUtils.defaultString(emp.getSenhaCertificadoA1()), "PKCS12");
		// Checked before any context is built, so an expired certificate is never cached.
		verificarValidade(emp, getCertificado(keystore));
		return keystore;
	}

	/**
	 * O contexto TLS com o certificado da empresa; protocolo e algoritmo vem dos atributos do Axis (padrao
	 * TLS e SunX509). O contexto fica guardado, mas a validade do certificado e conferida a cada chamada.
	 */
	public SSLContext getContext(InfoPKCS emp, Hashtable attributes) throws GeneralSecurityException, IOException, CertificateExpiredException {
		// Keyed by the base of the CNPJ. A null base makes the ConcurrentHashMap lookup throw
		// NullPointerException.
		ImmutablePair<SSLContext, X509Certificate> contexto = contextos.get(emp.getCnpjBase());
		if (contexto == null) {
			KeyStore keystore = getPkcsKeystore(emp);
			// Protocol and algorithm are read only when the context is first built. Later calls
			// with other attributes get the cached context as first built.
			String protocol = (String) attributes.get("protocol");
			String algorithm = (String) attributes.get("algorithm");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm == null ? "SunX509" : algorithm);
			kmf.init(keystore, StringUtils.defaultString(emp.getSenhaCertificadoA1()).toCharArray());
			SSLContext context = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
			// Null trust managers mean the JVM default trust. A null SecureRandom means the
			// default source.
			context.init(kmf.getKeyManagers(), null, null);
			contexto = ImmutablePair.of(context, getCertificado(keystore));
			contextos.put(emp.getCnpjBase(), contexto);
			LOG.info("Contexto TLS montado com o certificado da empresa " + emp.getUserDescription());
		} else {
			try {
				verificarValidade(emp, contexto.getRight());
			} catch (CertificateExpiredException e) {
				// An expired context is dropped, so the next call reopens the PKCS12 from emp and
				// picks up a renewed certificate.
				removeContext(emp.getCnpjBase());
				throw e;
			}
		}
		return contexto.getLeft();
	}

	/**
	 * O contexto TLS com o certificado da empresa transmissora padrao.
	 */
	public SSLContext getContextPadrao(Hashtable attributes) throws GeneralSecurityException, IOException, CertificateExpiredException {
		return getContext(recuperarEmpresaCertificadoTransmissorPadrao(), attributes);
	}

	/**
	 * A empresa transmissora padrao: a de base de CNPJ CNPJ_BASE_TRANSMISSOR_PADRAO (MEConfig).
	 */
	public InfoPKCS recuperarEmpresaCertificadoTransmissorPadrao() throws GeneralSecurityException, CertificateExpiredException {
		String cnpjBase = config.getString(MEConfig.ME_KEYS.CNPJ_BASE_TRANSMISSOR_PADRAO);
		// A blank setting fails before any lookup in the datasource.
		if (StringUtils.isBlank(cnpjBase)) {
			throw new CertificadoNaoLocalizadoException("Empresa transmissora padrao nao configurada: " + MEConfig.ME_KEYS.CNPJ_BASE_TRANSMISSOR_PADRAO);
		}
		// Whatever the datasource returns is passed on. A null result fails later, in getContext,
		// at emp.getCnpjBase().
		return datasourcePkcs.getInfoPKCSByCnpjBase(new UCpfCnpj(cnpjBase));
	}

	public void removeContext(UCpfCnpj cnpjBase) {
		contextos.remove(cnpjBase);
	}

	private static X509Certificate getCertificado(KeyStore keystore) throws KeyStoreException {
		// Returns the first alias holding a key, in enumeration order. With several keys, which
		// one is chosen depends on that order.
		for (String alias : Collections.list(keystore.aliases())) {
			if (keystore.isKeyEntry(alias)) {
				return (X509Certificate) keystore.getCertificate(alias);
			}
		}
		throw new KeyStoreException("O keystore nao possui chave privada");
	}

	private static void verificarValidade(InfoPKCS emp, X509Certificate certificado) throws CertificateExpiredException, GeneralSecurityException {
		try {
			certificado.checkValidity();
		} catch (java.security.cert.CertificateExpiredException e) {
			throw new CertificateExpiredException("Certificado da empresa " + emp.getUserDescription() + " vencido em " + certificado.getNotAfter());
		}
	}
}
