package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.evento.cte_300.CteXmlEventoFactory300;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;

import org.apache.xmlbeans.XmlException;

/**
 * Evento de CT-e 3.00 (eventoCTe) montado a partir da entidade, pelo montador de eventos da vers&atilde;o.
 */
public final class EEventoCTe3XmlBeansFactory {

	private EEventoCTe3XmlBeansFactory() {
	}

	/**
	 * @param tpEventoId c&oacute;digo do tipo do evento, o mesmo de {@link EEventoDFe#getTipoEvento()}
	 * @return o evento com o detalhamento do tipo; o ambiente (tpAmb) fica o de homologa&ccedil;&atilde;o at&eacute; quem
	 *         chama escrever o seu
	 */
	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEventoId, EEventoDFe evento) throws XmlException {
		// tpEventoId is not read here. "2" is the placeholder ambiente that the doc comment
		// describes. A null versaoEvento throws NullPointerException.
		return CteXmlEventoFactory300.getInstance().montarXmlEvento(evento, evento.getVersaoEvento().getVersao(), "2");
	}
}
