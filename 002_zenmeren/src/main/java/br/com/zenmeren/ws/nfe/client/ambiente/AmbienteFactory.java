package br.com.zenmeren.ws.nfe.client.ambiente;

/**
 * @deprecated Para utilizar a nova abordagem com urls reduzidas de SEFAZes não oficiais, use a classe
 *             {@link NFE1_10AmbienteFactory}
 */
@Deprecated
public class AmbienteFactory extends NFE1_10AmbienteFactory {}
