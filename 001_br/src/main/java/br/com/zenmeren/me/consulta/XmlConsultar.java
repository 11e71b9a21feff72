/*
 * Contract for querying a document's status at the authority by access key, version, environment
 * and issuer UF, reporting every failure as ConsultarException.
 */
package br.com.zenmeren.me.consulta;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.util.UF;

public interface XmlConsultar {

    RetConsSit consultar(IChaveAcesso nfe, VERSAO_ME versao, TIPO_AMBIENTE tipoAmbiente, UF ufEmitenteDfe)
            throws ConsultarException;

}
