package br.com.zenmeren.cte.facade;

import br.com.zenmeren.dfe.facade.MEFacade;

/**
 * Interface base para todas as facades de manipulação de CT-e
 *
 */
public interface CTEFacade extends MEFacade<CTEFacade> {

}
