package br.com.zenmeren.mdfe.facade;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.RetConsMDFeNaoEnc;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

/**
 * Version-neutral view of an MDF-e service; the type parameter ties the inherited MEFacade
 * operations to this interface. Callers get instances from MDFEFacadeFactory rather than choosing
 * a version adapter themselves.
 */
public interface MDFEFacade extends MEFacade<MDFEFacade> {

    /**
     * Consulta de MDFe nao encerrados no webservice
     *
     * @param cons - seta os campos necessários a serem consultados
     * @return tipo di de retorno de consulta
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     */
    RetConsMDFeNaoEnc consultaMDFeNaoEnc(ConsMDFeNaoEnc cons) throws FalhaComunicacaoException, RespostaInvalidaException;

}
