/*
 * Supplies the polling interval and maximum processing time for CT-e communication. Both defaults
 * are read from the enviocte configuration once, at class initialisation. Each instance can
 * override either value through its setters. A null override, which is the initial state, makes
 * the getter fall back to the class-wide default.
 */
package br.com.zenmeren.cte1_02.negocio;

import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.ws.nfe.client.NFEClientDefaultConfig;

import org.apache.log4j.Logger;

public class NComunicacaoCTEDefaultConfig extends NFEClientDefaultConfig implements INComunicacaoMEConfig
{
    private static Logger LOGGER = Logger.getLogger(NComunicacaoCTEDefaultConfig.class);
    
	/**
	 * This must stay declared above the static blocks, because they read it during class
	 * initialisation in textual order.
	 */
	private static final Config config = ConfigPool.getConfig("enviocte");
    
    private static final int DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO;
    static
    {
        int defaultTempoMaximoProcessamento;
        try
        {
            // If getProperty yields null, parseInt throws NumberFormatException, and so does a
            // value such as "abc". That is a RuntimeException, so both cases land in the fallback
            // below. Zero and negative numbers parse and are kept as they are.
            defaultTempoMaximoProcessamento = Integer.parseInt(config.getProperty("tempo-max-processamento-cte"));
        }
        catch (RuntimeException e)
        {
            LOGGER.warn("Propriedade 'tempo-max-processamento-cte' invalida ou ausente, assumindo '180'");
            // The stack trace goes only to trace level, so the warning above stays a single line.
            LOGGER.trace("Propriedade 'tempo-max-processamento-cte' invalida ou ausente, assumindo '180'", e);
            defaultTempoMaximoProcessamento = 180;
        }
        
        DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO = defaultTempoMaximoProcessamento;
    }
    
    private static final int DEFAULT_INTERVALO_CONSULTAS;
    static
    {
        int defaultIntervaloConsultas;
        try
        {
            defaultIntervaloConsultas = Integer.parseInt(config.getProperty("intervalo-consultas"));
        }
        catch (RuntimeException e)
        {
            LOGGER.warn("Propriedade 'intervalo-consultas' invalida ou ausente, assumindo '3'");
            LOGGER.trace("Propriedade 'intervalo-consultas' invalida ou ausente, assumindo '3'", e);
            defaultIntervaloConsultas = 3;
        }
        
        DEFAULT_INTERVALO_CONSULTAS = defaultIntervaloConsultas;
    }
    
    /**
     * Per-instance overrides: null means the static default is used, and setting null again
     * restores it.
     */
    private Integer intervaloConsultasSeg;
    private Integer tempoMaximoProcessamentoSeg;
    
	@Override
	public int getIntervaloConsultasSeg()
	{
	    return intervaloConsultasSeg != null ? intervaloConsultasSeg : DEFAULT_INTERVALO_CONSULTAS;
	}
	@Override
	public int getTempoMaximoProcessamentoSeg()
	{
		return tempoMaximoProcessamentoSeg != null ? tempoMaximoProcessamentoSeg : DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO;
	}
	
    public void setIntervaloConsultasSeg(Integer intervaloConsultas)
    {
        this.intervaloConsultasSeg = intervaloConsultas;
    }

    public void setTempoMaximoProcessamentoSeg(Integer tempoMaximoProcessamento)
    {
        this.tempoMaximoProcessamentoSeg = tempoMaximoProcessamento;
    }

}
