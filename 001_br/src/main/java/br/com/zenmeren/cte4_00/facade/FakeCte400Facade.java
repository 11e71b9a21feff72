/*
 * Stands in for the CT-e 4.00 event service by building a processed-event document locally instead
 * of calling a remote service. The incoming event XML is parsed, placed inside a new procEventoCTe
 * element, and paired with a made-up return block marked as registered. Fields such as key, event
 * type and sequence number are copied from the event, while environment, status, application
 * version and protocol are fixed.
 */
package br.com.zenmeren.cte4_00.facade;

import br.com.zenmeren.cte1_04.facade.FakeCTE1_04Facade;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcEventoCte_4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte4_00.EventoCTeDocument;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.TAmb;
import br.inf.portalfiscal.cte4_00.TEvento;
import br.inf.portalfiscal.cte4_00.TRetEvento;

import java.util.Date;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * The only override is for events sent as ready XML; every other behaviour comes from the 1.04
 * fake parent.
 */
public class FakeCte400Facade extends FakeCTE1_04Facade {

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xmlProcEvento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		try {
			// Docto proc evento
			ProcEventoCTeDocument procEventoCteDocument = ProcEventoCTeDocument.Factory.newInstance(
					new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
			ProcEventoCTeDocument.ProcEventoCTe procEventoCte = procEventoCteDocument.addNewProcEventoCTe();
	
			// Param
			EventoCTeDocument eventoCteDocument = EventoCTeDocument.Factory.parse(xmlProcEvento, new XmlOptions().setDocumentType(EventoCTeDocument.type));
			TEvento eventoCte = eventoCteDocument.getEventoCTe();
			procEventoCte.setEventoCTe(eventoCte);
	
			// Retorno
			TRetEvento retEvento = procEventoCte.addNewRetEventoCTe();
			TRetEvento.InfEvento infEvento = retEvento.addNewInfEvento();
			// The return block's environment, status 135 with its message, application version and
			// protocol number are constants and do not depend on the input.
			infEvento.setTpAmb(TAmb.X_2);
			infEvento.setVerAplic("RS20190308130150");
			infEvento.setCStat("135");
			infEvento.setXMotivo("Evento registrado e vinculado a CT-e");
			infEvento.setChCTe(eventoCte.getInfEvento().getChCTe());
			final String tpEvento = eventoCte.getInfEvento().getTpEvento();
			// The event type code must be numeric, because Long.valueOf throws
			// NumberFormatException otherwise, and that exception is not caught here. The code is
			// mapped through the CT-e model to get the description written into xEvento.
			final TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(MODELO_ME.CTE, Long.valueOf(tpEvento));
			infEvento.setTpEvento(tpEvento);
			infEvento.setXEvento(tipoEvento.getDescricao());
			infEvento.setNSeqEvento(eventoCte.getInfEvento().getNSeqEvento());
			// The registration time is the current time with an ISO offset pattern, so the output
			// changes on each call.
			infEvento.setDhRegEvento(Data.formatar(new Date(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
			infEvento.setNProt("123456789");
			return new EProcEventoCte_4_00(procEventoCteDocument);
		} catch (XmlException e) {
			return null;
		}
	}
	
}
