package br.com.zenmeren.me.entidade.evento;

import java.util.ArrayList;
import java.util.List;

/**
 * Corre&ccedil;&otilde;es de uma carta de corre&ccedil;&atilde;o de CT-e, na ordem em que v&atilde;o ao XML.
 */
public class EEventoCTeCC {

	/**
	 * Starts as an empty list, so corrections can be added without a setter. The setter keeps the
	 * list it is given.
	 */
	private List<EEventoDFeInfCorrecao> infCorrecaoCCEventos = new ArrayList<EEventoDFeInfCorrecao>();

	public List<EEventoDFeInfCorrecao> getInfCorrecaoCCEventos() {
		return infCorrecaoCCEventos;
	}

	public void setInfCorrecaoCCEventos(List<EEventoDFeInfCorrecao> infCorrecaoCCEventos) {
		this.infCorrecaoCCEventos = infCorrecaoCCEventos;
	}
}
