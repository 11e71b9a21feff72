/*
 * Maps a document standard version to its singleton event XML factory. CT-e 3.00 and 4.00 each get
 * their own factory, both MDF-e versions share one, and any other value throws
 * NotImplementedException.
 */
package br.com.zenmeren.evento;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.evento.cte_300.CteXmlEventoFactory300;
import br.com.zenmeren.evento.cte_400.CteXmlEventoFactory400;
import br.com.zenmeren.evento.mdfe_300.MdfeXmlEventoFactory300;

import org.apache.commons.lang3.NotImplementedException;

public final class DfeXmlEventoFactory {

	private DfeXmlEventoFactory() {
		// nao permitir instancias de classes publicas
	}

	/**
	 * A null pPadrao fails at the switch with NullPointerException before any case is checked.
	 */
	public static AbstractXmlEventoFactory getFactory(final VERSAO_ME pPadrao) {
		AbstractXmlEventoFactory lFactory;
		switch (pPadrao) {
		case CTE_3_00:
			lFactory = CteXmlEventoFactory300.getInstance();
			break;
		case CTE_4_00:
			lFactory = CteXmlEventoFactory400.getInstance();
			break;
		case MDFE_1_00:
		case MDFE_3_00:
			lFactory = MdfeXmlEventoFactory300.getInstance();
			break;
		default:
			throw new NotImplementedException(String.format("Versao %s nao possui Factory implementado", pPadrao.name()));
		}
		return lFactory;
	}
}
