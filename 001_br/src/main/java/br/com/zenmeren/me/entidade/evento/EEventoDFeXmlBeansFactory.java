/*
 * Builds an XMLBeans eventoCTe 2.00 document in which only detEvento is filled.
 * createEvCTeDocumentV200Sefaz creates the document and the eventoCTe, infEvento and detEvento
 * chain, then puts into detEvento the body that montarDetalhamento picks by the event's tipo. A
 * cancellation body carries the status protocol number and the justification. A correction-letter
 * body carries one InfCorrecao per correction plus the conditions-of-use value. Any other tipo
 * throws IllegalArgumentException before anything is set.
 */
package br.com.zenmeren.me.entidade.evento;

import br.inf.portalfiscal.cte2_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte2_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte2_00.EventoCTeDocument;
import br.inf.portalfiscal.cte2_00.TEvento;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Evento de CT-e 2.00 (eventoCTe) com o detalhamento do tipo (cancelamento ou carta de corre&ccedil;&atilde;o); quem
 * chama escreve a vers&atilde;o, o Id e os demais campos do infEvento.
 */
public final class EEventoDFeXmlBeansFactory {

	private EEventoDFeXmlBeansFactory() {
	}

	/**
	 * @param tpEventoId c&oacute;digo do tipo do evento, o mesmo de {@link EEventoDFe#getTipoEvento()}
	 */
	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEventoId, EEventoDFe evento) {
		// The document-type option ties the new instance to the eventoCTe schema type.
		EventoCTeDocument doc = EventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EventoCTeDocument.type));
		TEvento.InfEvento.DetEvento detEvento = doc.addNewEventoCTe().addNewInfEvento().addNewDetEvento();
		// set replaces detEvento's content with a copy of the body built from the event.
		detEvento.set(montarDetalhamento(evento));
		return doc;
	}

	private static XmlObject montarDetalhamento(EEventoDFe evento) {
		switch (evento.getTipoEvento()) {
		case CANCELAMENTO:
			EvCancCTeDocument canc = EvCancCTeDocument.Factory.newInstance();
			EvCancCTeDocument.EvCancCTe evCanc = canc.addNewEvCancCTe();
			evCanc.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);
			// getNProtStatusDFe must not be null here, or toString throws NullPointerException.
			evCanc.setNProt(evento.getNProtStatusDFe().toString());
			evCanc.setXJust(evento.getJustificativa());
			return canc;
		case CARTA_CORRECAO:
			EvCCeCTeDocument cce = EvCCeCTeDocument.Factory.newInstance();
			EvCCeCTeDocument.EvCCeCTe evCce = cce.addNewEvCCeCTe();
			evCce.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
			// The cast means a CARTA_CORRECAO event must be an EEventoCTe, or ClassCastException
			// is thrown. An empty correction list yields a body with no InfCorrecao.
			for (EEventoDFeInfCorrecao correcao : ((EEventoCTe) evento).getEvCC().getInfCorrecaoCCEventos()) {
				EvCCeCTeDocument.EvCCeCTe.InfCorrecao inf = evCce.addNewInfCorrecao();
				inf.setGrupoAlterado(correcao.getGrupoAlterado());
				inf.setCampoAlterado(correcao.getCampoAlterado());
				inf.setValorAlterado(correcao.getValorAlterado());
				if (StringUtils.isNotBlank(correcao.getNrItemAlterado())) {
					inf.setNroItemAlterado(correcao.getNrItemAlterado());
				}
			}
			// forInt(1) selects the first value of the xCondUso enumeration, so every correction
			// letter gets the same conditions-of-use text.
			evCce.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.Enum.forInt(1));
			return cce;
		default:
			// Thrown before detEvento is touched, so the caller never receives a half-built
			// document.
			throw new IllegalArgumentException("Nao implementado para tipo evento: " + evento.getTipoEvento());
		}
	}
}
