/*
 * Checked exception with no message or cause that only carries a STATUS_ARQUIVO, which callers
 * read through getStatus to see the resulting file status.
 */
package br.com.zenmeren.me.consulta;

import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;

public class FacadeException extends Exception {

    private static final long serialVersionUID = 1L;
    private final STATUS_ARQUIVO status;

    public FacadeException(STATUS_ARQUIVO status) {
        super();
        this.status = status;
    }
    
    public STATUS_ARQUIVO getStatus() {
        return status;
    }
    
}
