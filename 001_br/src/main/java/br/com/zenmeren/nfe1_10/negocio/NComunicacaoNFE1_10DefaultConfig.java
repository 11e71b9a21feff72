/*
 * Holds the batch-processing timing settings for NF-e 1.10 communication. At class load,
 * class-wide defaults for the polling interval and the maximum processing time are read once from
 * the "envionfe" configuration, falling back to 3 and 180 with a warning when a property is absent
 * or not an integer. Each instance can override either value through its setter. Its getter
 * returns that override, or the class default while the override is null.
 */
package br.com.zenmeren.nfe1_10.negocio;

import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.ws.nfe.client.NFEClientDefaultConfig;

import org.apache.log4j.Logger;

public class NComunicacaoNFE1_10DefaultConfig extends NFEClientDefaultConfig implements INComunicacaoMEConfig {
    private static final int DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO;
    private static final int DEFAULT_INTERVALO_CONSULTAS;

    private static Logger log = Logger.getLogger( NComunicacaoNFE1_10DefaultConfig.class );

    private static final Config config = ConfigPool.getConfig( "envionfe" );

    static {
        int defaultTempoMaximoProcessamento;
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric property,
            // which the RuntimeException catch turns into the fallback. For example, "abc" or a
            // missing key yields 180.
            defaultTempoMaximoProcessamento = Integer.parseInt( config.getProperty( "tempo-max-processamento-nfe" ) );
        } catch (RuntimeException e) {
            log.trace( e );
            log.warn( "Propriedade 'tempo-max-processamento-nfe' invalida ou ausente, assumindo '180'" );
            defaultTempoMaximoProcessamento = 180;
        }

        // The final field is assigned only after the try/catch, so it receives exactly one value
        // on every path.
        DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO = defaultTempoMaximoProcessamento;

        int defaultIntervaloConsultas;
        try {
            defaultIntervaloConsultas = Integer.parseInt( config.getProperty( "intervalo-consultas" ) );
        } catch (RuntimeException e) {
            log.trace( e );
            log.warn( "Propriedade 'intervalo-consultas' invalida ou ausente, assumindo '3'" );
            defaultIntervaloConsultas = 3;
        }

        DEFAULT_INTERVALO_CONSULTAS = defaultIntervaloConsultas;
    }

    /**
     * Null means "use the class default"; setting either field back to null restores that default.
     */
    private Integer intervaloConsultasSeg;
    private Integer tempoMaximoProcessamentoSeg;

    @Override
    public int getIntervaloConsultasSeg() {
        // With no setter call and "intervalo-consultas" absent, this returns 3. After
        // setIntervaloConsultasSeg(10) it returns 10, whatever the property holds.
        return (intervaloConsultasSeg != null) ? intervaloConsultasSeg : DEFAULT_INTERVALO_CONSULTAS;
    }

    @Override
    public int getTempoMaximoProcessamentoSeg() {
        return (tempoMaximoProcessamentoSeg != null) ? tempoMaximoProcessamentoSeg : DEFAULT_TEMPO_MAXIMO_PROCESSAMENTO;
    }

    public void setIntervaloConsultasSeg(Integer intervaloConsultas) {
        this.intervaloConsultasSeg = intervaloConsultas;
    }

    public void setTempoMaximoProcessamentoSeg(Integer tempoMaximoProcessamento) {
        this.tempoMaximoProcessamentoSeg = tempoMaximoProcessamento;
    }

}
