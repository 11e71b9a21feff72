/*
 * Lookups a client needs per environment; several are keyed by the DFe service, such as the URL,
 * header version and SSL protocol.
 */
package br.com.zenmeren.dfe.client;

public interface IAmbienteConfig {
    String getSvc();

    String getURL(IServicoDFe servico);

    String getSigla();

    String getVersaoCabecalho(IServicoDFe servico);

    String getSSLProtocol(IServicoDFe servico);

    String getVersaoStubConsCad(IServicoDFe servico);

    boolean isSefazVirtual();
}
