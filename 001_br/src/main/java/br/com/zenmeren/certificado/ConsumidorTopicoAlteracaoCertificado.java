package br.com.zenmeren.certificado;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Consumidor do topico de alteracao de certificado das empresas. O servidor de mensagens do topico nao
 * faz parte deste build: o consumidor so e marcado como iniciado, uma vez, e nenhuma alteracao chega por
 * ele.
 */
public final class ConsumidorTopicoAlteracaoCertificado {

	private static final Logger LOG = Logger.getLogger(ConsumidorTopicoAlteracaoCertificado.class);

	private static final AtomicBoolean INICIADO = new AtomicBoolean();

	private ConsumidorTopicoAlteracaoCertificado() {
	}

	/**
	 * Pode ser chamado a cada carga de certificados: so a primeira chamada inicia o consumidor.
	 */
	public static void inicializarConsumidorAlteracaoCertificado() {
		// Only one caller can win the compareAndSet, even when calls run at the same time. Later
		// calls do nothing and log nothing.
		if (INICIADO.compareAndSet(false, true)) {
			LOG.info("Consumidor do topico de alteracao de certificado iniciado (sem servidor de mensagens configurado).");
		}
	}
}
