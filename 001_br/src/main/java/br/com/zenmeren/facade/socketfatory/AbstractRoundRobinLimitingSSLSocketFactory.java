/*
 * Axis JSSE socket factory that, for DFe query services, picks the client certificate by rotating
 * a queue of A1 certificates, each throttled separately per UF by its own RateLimiter. The first
 * qualifying create call loads the certificates once (carregarCertificados), starts the
 * certificate-change consumer and sets up the shared Goias RET_RECEPCAO limiter. Every other
 * request uses the default context from CadastroEmpresaSocketFactoryUtil, possibly waiting on that
 * Goias limiter. The current facade and service come from
 * RoundRobinLimitingSSLSocketFactorySupport and are cleared at the end of each create.
 * clearSocketFactory swaps a company's queue entry when its certificate changes.
 */
package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.certificado.ConsumidorTopicoAlteracaoCertificado;
import br.com.zenmeren.commons.util.DatasourcePKCS;
import br.com.zenmeren.commons.util.ISocketFactoryCleanable;
import br.com.zenmeren.commons.util.InfoPKCS;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.NotFoundException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.CertificateExpiredException;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.JSSESocketFactory;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.log4j.Logger;

/**
 * SocketFactory SSL do Axis que faz rodizio entre os certificados A1 cadastrados,
 * limitando a quantidade de consultas por UF para cada certificado.
 */

public abstract class AbstractRoundRobinLimitingSSLSocketFactory extends JSSESocketFactory implements ISocketFactoryCleanable {

	private static final Logger LOG = Logger.getLogger(AbstractRoundRobinLimitingSSLSocketFactory.class);
	private static final Logger LOG_MONITORAMENTO = Logger.getLogger(AbstractRoundRobinLimitingSSLSocketFactory.class.getName() + "$monitoramento");

	/**
	 * Each entry pairs a certificate with a map from UF sigla to that certificate's own limiter.
	 * The head is taken, used and put back at the tail, which gives the rotation.
	 * getSocketFromRoundRobin and clearSocketFactory change it only while synchronized on the
	 * queue itself.
	 */
	private final Queue<MutablePair<InfoPKCS, Map<String, RateLimiter>>> roundRobin = new ArrayDeque<>();
	private final JSSeSocketFactoryDelegate socketFactoryDelegate;
	/**
	 * One limiter for all Goias RET_RECEPCAO connections; it stays null until a positive interval
	 * is configured.
	 */
	private RateLimiter contagemGo;
	/**
	 * Read from config once and then cached, so later config changes are not seen.
	 */
	private String[] siglas;
	private boolean limiteRetRecepcaoGoAtivo;

	private final DatasourcePKCS datasourcePkcs;
	private final CadastroEmpresaSocketFactoryUtil socketFactoryUtil;
	private final KeyedConfigAmbiente meconfig;
	/**
	 * Stays false when loading throws CertificadoNaoLocalizadoException, so the next qualifying
	 * request tries to load again.
	 */
	private boolean certificadosCarregados = false;

	public AbstractRoundRobinLimitingSSLSocketFactory(Hashtable attributes, DatasourcePKCS datasourcePkcs, KeyedConfigAmbiente meconfig) {
		super(attributes);
		this.datasourcePkcs = datasourcePkcs;
		this.meconfig = meconfig;
		this.socketFactoryUtil = new CadastroEmpresaSocketFactoryUtil(datasourcePkcs, meconfig);
		this.socketFactoryDelegate = new JSSeSocketFactoryDelegate(this);
	}

	/**
	 * Left empty because no shared sslFactory is built up front; each create picks its own
	 * SSLSocketFactory.
	 */
	@Override
	protected void initFactory() {
	}

	/**
	 * The HashSet drops duplicate InfoPKCS entries before loading. A listing failure or an empty
	 * list throws CertificadoNaoLocalizadoException. A failure for a single company is only logged
	 * and the other companies still load.
	 */
	protected void adicionarCertificadosA1Disponiveis() {
		final Set<InfoPKCS> empresasA1;
		try {
			empresasA1 = new HashSet<>(datasourcePkcs.listInfoPKCS(TipoCertificado.A1));
			LOG.info("Foram encontradas " + empresasA1.size() + " empresas com certificado A1.");
		}
		catch (final Exception e) {
			throw new CertificadoNaoLocalizadoException("Falha ao listar empresas com certificado A1", e);
		}
		if (empresasA1.isEmpty()) {
			throw new CertificadoNaoLocalizadoException("Nao ha empresas com certificado A1");
		}
		try {
			empresasA1.forEach(emp -> {
				try {
					adicionarCertificadoEvitandoDuplicacoes(emp);
				} catch (Exception e1) {
					LOG.warn(MessageFormat.format("Erro ao carregar certificado da empresa {0}: {1}", emp.getUserDescription(), e1.getMessage()), e1);
				}
			});
			// Set even when every certificate failed, so the queue can end up empty and no new
			// load is tried.
			certificadosCarregados = true;
		}
		catch (final Exception e) {
			LOG.error("Erro ao carregar certificados A1", e);
		}
	}

	/**
	 * The keystore only proves the certificate is usable; the queue stores the InfoPKCS. An
	 * expired certificate is logged and skipped, while other IO or security errors reach the
	 * caller's per-company catch.
	 */
	protected void adicionarCertificadoEvitandoDuplicacoes(InfoPKCS emp) throws IOException, GeneralSecurityException {
		try {
			final KeyStore pkcs12Keystore = getExtratorCertificadoA1(emp);
			if(pkcs12Keystore == null){
				return;
			}
			adicionarCertificadoRoundRobin(emp);
			LOG.info("VALIDO - Empresa " + emp.getUserDescription() + " tem certificado valido que sera utilizado no rodizio.");
		}
		catch (final CertificateExpiredException e) {
			final String msg = "EXPIRADO - Empresa " + emp.getUserDescription() + " tem certificado expirado que sera ignorado.";
			LOG.info(msg);
			LOG.trace(msg, e);
		}
	}

	/**
	 * Returns null for certificates owned by a CPF and for ones too small to hold a full chain. A
	 * null byte array skips the size check and goes straight to getPkcsKeystore.
	 */
	protected KeyStore getExtratorCertificadoA1(InfoPKCS emp) throws IOException, CertificateExpiredException, GeneralSecurityException {
		if(emp.getCnpjBase().isCpf()){
			LOG.info("Este certificado pertence a um CPF portanto não será adicionado ao rodizio");
			return null;
		}
		final byte[] a1 = emp.getBytesCertificadoA1();
		// certificados menores que o tamanho minimo nao devem conter a cadeia completa
		if(a1 != null && !datasourcePkcs.certificadoPossuiTamanhoMinimoCadeiaCompleta(a1)){
			LOG.warn("Certificado provavelmente nao possui cadeia completa pois nao tem o tamanho minimo para tal: " + emp.getUserDescription());
			return null;
		}
		LOG.debug("Certificado possui tamanho minimo necessario pro rodizio.");
		return socketFactoryUtil.getPkcsKeystore(emp);
	}

	/**
	 * The configured list is used if it is non-empty; otherwise the default is split on commas
	 * without trimming, so "X, Y" gives "X" and " Y".
	 */
	private String[] getSiglas() {
		if (siglas == null) {
			List<String> list = meconfig.getList(MEConfig.ME_KEYS.RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO);
			if (list != null && !list.isEmpty()) {
				siglas = new String[list.size()];
				list.toArray(siglas);
			}
			else {
				siglas = MEConfig.ME_KEYS.RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO.getValorDefault().split(",");
			}

			LOG.info("SEFAZ com intervalo de minimo de consulta ativo: " + Arrays.toString(siglas));
			LOG.info("Se houver alteracoes no parametro RECEBE_SIGLAS_INTERVALO_MINIMO_ATIVO o servico deve ser reiniciado");
		}
		return siglas;
	}

	/**
	 * Synchronized so that concurrent first requests load only once. The Goias limiter is set up
	 * even when no certificate was found.
	 */
	protected synchronized void carregarCertificados() {
		LOG.info("Validando se certificados para o rodizio ja foram carregado anteriormente.");
		if (certificadosCarregados) {
			LOG.info("Certificados do rodízio ja foram carregados anteriormente.");
			return;
		}
		LOG.info("Certificados ainda nao carregados. Iniciando carregamento de certificados para rodizio.");
		final long startTime = System.nanoTime();
		try {
			this.adicionarCertificadosA1Disponiveis();
			// Runs only after a successful load, because the exception skips it.
			ConsumidorTopicoAlteracaoCertificado.inicializarConsumidorAlteracaoCertificado();
		} catch (CertificadoNaoLocalizadoException e) {
			LOG.info("Nao localizei nenhum certificado para o rodizio.", e);
		}

		final long endTime = System.nanoTime();
		LOG.info("Carregamento de certificados para rodizio finalizado. Tempo decorrido: " + ((endTime - startTime) / 1000000) + "ms");
		inicializarLimiteRetRecepcaoGo();
	}

	/**
	 * Returns at once when the limiter exists. With an interval of zero or less the limiter stays
	 * null, so the config is read again on each call.
	 */
	private synchronized void inicializarLimiteRetRecepcaoGo() {
		if (contagemGo != null) {
			return;
		}
		final int intervaloMinimoGO = meconfig.getInt(MEConfig.ME_KEYS.MOTOR_INTERVALO_MINIMO_CONS_RET_RECEPCAO_SEFAZ_MS);
		if (intervaloMinimoGO > 0) {
			limiteRetRecepcaoGoAtivo = true;
			// Converts the minimum interval in milliseconds to permits per second: 1000 ms gives
			// 1000.0 / 1000 = 1.0.
			contagemGo = RateLimiter.create(1000.0 / intervaloMinimoGO);
		}
	}

	/**
	 * Each added certificate gets fresh limiters, so the throttling is per certificate and per UF.
	 */
	protected void adicionarCertificadoRoundRobin(InfoPKCS infoPKCS) {
		roundRobin.add(new MutablePair<>(infoPKCS, getRateLimiterPorUf()));
	}

	private Map<String, RateLimiter> getRateLimiterPorUf() {
		// Collectors.toMap throws IllegalStateException on a repeated sigla. For an interval of
		// 2000 ms: 60000.0 / 2000 = 30 per minute, and 30 / 60 = 0.5 permits per second.
		return Stream.of(getSiglas()).collect(Collectors.toMap(String::toString, key -> RateLimiter.create(getConsultasPorMinutos() / 60)));
	}

	private double getConsultasPorMinutos() {
		return 60000.0 / meconfig.getInt(MEConfig.ME_KEYS.RECEBE_INTERVALO_MINIMO_CONSULTAS_SEFAZ_MS);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Socket create(String host, int port, StringBuffer otherHeaders, BooleanHolder useFullURL) throws Exception {
		SSLSocketFactory sslSocketFactory;
		// Always 0 here; it only goes into the monitoring log.
		Integer indice = 0;

		try {
			final MEFacade facade = RoundRobinLimitingSSLSocketFactorySupport.getFacadeCorrente();
			final IServicoDFe servico = RoundRobinLimitingSSLSocketFactorySupport.getServicoCorrente();

			// Rotation applies only to DFe query services with a known facade; when a facade is
			// set, servico must be non-null.
			if (facade != null && Boolean.TRUE.equals(servico.isConsultaDFe())) {
				logarMonitoramento(facade.getAmbienteConfig().getSigla(), servico, "padrao", indice, "usandoRodizioDeCertificados");

				carregarCertificados();
				if (!roundRobin.isEmpty()) {
					LOG.info("Carregado " + roundRobin.size() + " certificado(s) para rodizio.");
					return getSocketFromRoundRobin(host, port, facade);
				}
				LOG.warn("Nao foi carregado nenhum certificado para rodizio. Usando certificado padrao.");
			}

			// Called on this path too, because carregarCertificados may never have run.
			inicializarLimiteRetRecepcaoGo();
			if (isRecepcaoGoiasELimiteAtivo(facade, servico)) {
				// Blocks until a permit is free, which spaces Goias requests by the configured
				// interval.
				contagemGo.acquire();
			}

			sslSocketFactory = getSocketFactoryPadrao();
			final String motivo = getMotivoLog(facade, servico);
			logarMonitoramento(facade == null ? "-" : facade.getAmbienteConfig().getSigla(), servico, null, indice, motivo);
		} finally {
			// Runs even on the early return or an exception, so a later call never sees this
			// call's facade.
			RoundRobinLimitingSSLSocketFactorySupport.clearFacadeCorrente();
		}

		return socketFactoryDelegate.create(host, port, sslSocketFactory);
	}

	protected String getMotivoLog(MEFacade facade, IServicoDFe servico) {
		if (facade == null) {
			return "facadeNaoEspecificado";
		}
		else if (isRecepcaoGoiasELimiteAtivo(facade, servico)) {
			return "recepcaoGO";
		}
		else {
			return "operacaoNaoAplicaRodizio";
		}
	}

	private boolean isRecepcaoGoiasELimiteAtivo(MEFacade facade, IServicoDFe servico) {
		// The service is compared first; a null facade is never treated as Goias.
		if (NFE2AmbienteConfig.SERVICOS.RET_RECEPCAO.equals(servico) && facade != null && UF.GOIAS.getSigla().equals(facade.getAmbienteConfig().getSigla()) && limiteRetRecepcaoGoAtivo) {
			return true;
		}
		return false;
	}

	/**
	 * Rotation applies only when the UF is in the sigla list and the default certificate is not
	 * forced. acquire runs while the queue lock is held, so other threads wait behind a throttled
	 * certificate.
	 */
	private Socket getSocketFromRoundRobin(String host, int port, MEFacade facade) throws GeneralSecurityException, IOException, CertificateExpiredException, NotFoundException {
		final SSLSocketFactory sslSocketFactory;
		SSLSocketFactory result = null;
		LOG.debug("Iniciando obtencao do certificado que sera utilizado.");
		final String sigla = facade.getAmbienteConfig().getSigla();

		LOG.debug("UF obtida a partir do facade: " + sigla);

		if (ArrayUtils.contains(getSiglas(), sigla) && !isForcarCertificadoPadrao()) {
			synchronized (roundRobin) {
				while (!roundRobin.isEmpty() && result == null) {
					LOG.debug("Obtendo certificado que sera utilizado no rodizio");
					// poll removes the head, and only a successful or non-expiry outcome puts it
					// back at the tail.
					final MutablePair<InfoPKCS, Map<String, RateLimiter>> infoPKCSMapMutablePair = roundRobin.poll();
					final InfoPKCS emp = infoPKCSMapMutablePair.getKey();
					LOG.debug("Certificado obtido: " + emp.getCnpjBase());

					try {
						LOG.info("UF '" + sigla + "' implementa rodizio de certificado");
						result = socketFactoryUtil.getContext(emp, attributes).getSocketFactory();
						LOG.debug(MessageFormat.format("Certificado da empresa ''{0}'' escolhido.", emp.getUserDescription()));
						// get(sigla) finds a limiter because each map was built from the same
						// sigla array that was just checked.
						infoPKCSMapMutablePair.getValue().get(sigla).acquire();
						roundRobin.add(infoPKCSMapMutablePair);
					} catch (CertificateExpiredException e) {
						LOG.trace(e);
						LOG.warn(MessageFormat.format("Empresa {0} esta com certificado expirado. Removendo certificado do cache e pegando o proximo.", emp.getUserDescription()));
					} catch (GeneralSecurityException | IOException e) {
						// Any other failure leaves the certificate in the rotation.
						roundRobin.add(infoPKCSMapMutablePair);
						throw e;
					}

				}
				// Reached only when expiry removed every entry in the queue.
				if (result == null) {
					throw new NotFoundException("Nenhum certificado valido encontrado!");
				}
			}
			sslSocketFactory = result;
		}
		else {
			if (!isForcarCertificadoPadrao()) {
				LOG.info("UF '" + sigla + "' nao implementa rodizio de certificado");
			}
			LOG.debug("Irei utilizar o socket padrao.");
			sslSocketFactory = getSocketFactoryPadrao();
		}

		return socketFactoryDelegate.create(host, port, sslSocketFactory);
	}

	/**
	 * The flag is a nullable Boolean; null counts as false.
	 */
	private boolean isForcarCertificadoPadrao() {
		return BooleanUtils.isTrue(RoundRobinLimitingSSLSocketFactorySupport.getConsultaCertificadoPadrao());
	}

	private SSLSocketFactory getSocketFactoryPadrao() throws GeneralSecurityException, IOException, CertificateExpiredException {
		return getContextPadrao().getSocketFactory();
	}

	private SSLContext getContextPadrao() throws GeneralSecurityException, IOException, CertificateExpiredException {
		return socketFactoryUtil.getContextPadrao(this.attributes);
	}

	/**
	 * Writes a semicolon-separated line; for example, null uf, servico and cnpj with indice 0 and
	 * motivo "m" give "-;-;padrao;0;m".
	 */
	private void logarMonitoramento(String uf, IServicoDFe servico, String cnpj, int indice, String motivo) {
		LOG_MONITORAMENTO.debug(MessageFormat.format("{0};{1};{2};{3};{4}", uf == null ? "-" : uf, servico == null ? "-" : servico.toString(), cnpj == null ? "padrao" : cnpj, indice, motivo));
	}

	/**
	 * Removes at most the first entry whose cnpjBase matches, together with its cached context. It
	 * then reloads the company and adds it again, at the tail with fresh limiters, even when no
	 * entry existed before.
	 */
	@Override
	public void clearSocketFactory(UCpfCnpj cnpjBase) {
		synchronized (roundRobin) {
			Optional<MutablePair<InfoPKCS, Map<String, RateLimiter>>> infoPkcs = roundRobin.stream().filter(mutablePair -> mutablePair.getKey().getCnpjBase().equals(cnpjBase)).findFirst();
			if (infoPkcs.isPresent()) {
				roundRobin.remove(infoPkcs.get());
				socketFactoryUtil.removeContext(cnpjBase);
			}
			adicionarCertificado(cnpjBase);
		}

	}

	/**
	 * A failure is only logged, which leaves the company out of the rotation.
	 */
	private void adicionarCertificado(UCpfCnpj cnpjBase) {
		try {
			final InfoPKCS infoPkcs = datasourcePkcs.getInfoPKCSByCnpjBase(cnpjBase);
			datasourcePkcs.refreshCache(infoPkcs);
			if (infoPkcs.getTipoCertificado() == TipoCertificado.A1 && getExtratorCertificadoA1(infoPkcs) != null) {
				adicionarCertificadoRoundRobin(infoPkcs);
			}
			else {
				LOG.info("Certificado não será adicionado no RoundRobin!");
			}
		} catch (Exception ex) {
			LOG.error("Ocorreu um erro ao atualizar certificado!", ex);
		}
	}
	
	@Override
	protected boolean isHostInNonProxyList(String host, String nonProxyHosts) {
		return super.isHostInNonProxyList(host, nonProxyHosts);
	}
	
}
