/*
 * Supplies the NFe facade timings from the default values of MEConfig keys and converts them to
 * the units each getter returns.
 */
package oobj.nfe.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe1_10.negocio.NFE1_10FacadeDefaultConfig;

/**
 * Configuracoes compartilhadas entre todas as facades
 */
public class FacadeConfigME extends NFE1_10FacadeDefaultConfig {

	@Override
	public int getTempoMaximoProcessamentoSeg() {
		// Minutes to seconds: a default of "2.5" gives 150, and the int cast drops any fraction.
		return (int) (60.0 * Double.valueOf(MEConfig.ME_KEYS.TIMEOUT_PROCESSAMENTO_LOTE_MIN.getValorDefault()));
	}

	@Override
	public int getTimeoutServicosSincronosMs() {
		// Seconds to milliseconds; a default that is not an integer makes Integer.valueOf throw
		// NumberFormatException.
		return 1000 * Integer.valueOf(MEConfig.ME_KEYS.TIMEOUT_SERVICOS_SINCRONOS_SEG.getValorDefault());
	}

	@Override
	public int getRetriesServicosSincronos() {
		return Integer.valueOf(MEConfig.ME_KEYS.TENTATIVAS_ENVIO_SERVICO_SINCRONO.getValorDefault());
	}

	/**
	 * Not an override; seconds times 1000, so 30 gives 30000.
	 */
	public int getTimeoutRecepcaoMs() {
		return Integer.valueOf(MEConfig.ME_KEYS.TIMEOUT_ENVIO_LOTE_SEG.getValorDefault()) * 1000;
	}

	@Override
	public int getIntervaloConsultasSeg() {
		return Integer.valueOf(MEConfig.ME_KEYS.INTERVALO_CONSULTAS_LOTE_SEG.getValorDefault());
	}
}
