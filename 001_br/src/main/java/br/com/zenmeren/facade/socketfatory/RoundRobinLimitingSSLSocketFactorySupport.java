package br.com.zenmeren.facade.socketfatory;

import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.facade.MEFacade;

/**
 * Guarda, por thread, o facade e o servico da chamada em curso, que o
 * {@link AbstractRoundRobinLimitingSSLSocketFactory} le ao abrir o socket para escolher o certificado.
 */
public final class RoundRobinLimitingSSLSocketFactorySupport {

	/**
	 * The values are per thread, so a pooled thread keeps them for its next task unless
	 * clearFacadeCorrente runs.
	 */
	private static final ThreadLocal<MEFacade> FACADE = new ThreadLocal<MEFacade>();
	private static final ThreadLocal<IServicoDFe> SERVICO = new ThreadLocal<IServicoDFe>();
	private static final ThreadLocal<Boolean> CONSULTA_CERTIFICADO_PADRAO = new ThreadLocal<Boolean>();

	private RoundRobinLimitingSSLSocketFactorySupport() {
	}

	/**
	 * Leaves the certificate flag untouched, so a value from an earlier call on this thread still
	 * applies.
	 */
	public static void setFacadeCorrente(MEFacade facade, IServicoDFe servico) {
		FACADE.set(facade);
		SERVICO.set(servico);
	}

	/**
	 * @param consultaCertificadoPadrao ver {@link #getConsultaCertificadoPadrao()}
	 */
	public static void setFacadeCorrente(MEFacade facade, IServicoDFe servico, Boolean consultaCertificadoPadrao) {
		setFacadeCorrente(facade, servico);
		CONSULTA_CERTIFICADO_PADRAO.set(consultaCertificadoPadrao);
	}

	public static MEFacade getFacadeCorrente() {
		return FACADE.get();
	}

	public static IServicoDFe getServicoCorrente() {
		return SERVICO.get();
	}

	/**
	 * true obriga o certificado padrao mesmo nas consultas com rodizio; null (nada definido) nao obriga.
	 */
	public static Boolean getConsultaCertificadoPadrao() {
		return CONSULTA_CERTIFICADO_PADRAO.get();
	}

	/**
	 * Call this after the request, in a finally, so that the next task on this thread does not
	 * pick up this call's facade, service or flag.
	 */
	public static void clearFacadeCorrente() {
		FACADE.remove();
		SERVICO.remove();
		CONSULTA_CERTIFICADO_PADRAO.remove();
	}
}
