/*
 * Combines the CT-e communication defaults with the facade configuration interface and adds no
 * members of its own.
 */
package br.com.zenmeren.cte1_02.negocio;

import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;

public class CTEFacadeDefaultConfig extends NComunicacaoCTEDefaultConfig implements IMEFacadeConfig
{
}
