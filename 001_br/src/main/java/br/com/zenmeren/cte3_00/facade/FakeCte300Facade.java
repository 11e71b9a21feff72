/*
 * Builds a simulated processed-event response for version-3.00 CT-e without contacting any
 * service. The submitted event XML is parsed and copied in, and a return block with fixed values
 * is attached. Only the ready-XML event path is overridden; everything else is inherited from the
 * 1.04 fake.
 */
package br.com.zenmeren.cte3_00.facade;

import br.com.zenmeren.cte1_04.facade.FakeCTE1_04Facade;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcEventoCTe_3_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.TAmb;
import br.inf.portalfiscal.cte3_00.TEvento;
import br.inf.portalfiscal.cte3_00.TRetEvento;

import java.util.Date;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class FakeCte300Facade extends FakeCTE1_04Facade {

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        try {
            // An empty document is created first, and the parsed event and generated return are
            // then added under its root.
            ProcEventoCTeDocument procEventoCteDocument = ProcEventoCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
            ProcEventoCTeDocument.ProcEventoCTe procEventoCte = procEventoCteDocument.addNewProcEventoCTe();
            EventoCTeDocument eventoCteDocument = EventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EventoCTeDocument.type));
            TEvento eventoCte = eventoCteDocument.getEventoCTe();
            procEventoCte.setEventoCTe(eventoCte);

            TRetEvento retEvento = procEventoCte.addNewRetEventoCTe();
            TRetEvento.InfEvento infEvento = retEvento.addNewInfEvento();
            infEvento.setTpAmb(TAmb.X_2);
            infEvento.setVerAplic("RS20190308130150");
            // Success status; the protocol, application version and environment are constants as
            // well, so only the event data and time differ between calls.
            infEvento.setCStat("135");
            infEvento.setXMotivo("Evento registrado e vinculado a CT-e");
            infEvento.setChCTe(eventoCte.getInfEvento().getChCTe());
            String tpEvento = eventoCte.getInfEvento().getTpEvento();
            // Long.valueOf throws NumberFormatException on a non-numeric code, and the
            // XmlException handler does not catch it.
            TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(MODELO_ME.CTE, Long.valueOf(tpEvento));

            infEvento.setTpEvento(tpEvento);
            infEvento.setXEvento(tipoEvento.getDescricao());
            infEvento.setNSeqEvento(eventoCte.getInfEvento().getNSeqEvento());
            infEvento.setDhRegEvento(Data.formatar(new Date(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
            infEvento.setNProt("123456789");

            return new EProcEventoCTe_3_00(procEventoCteDocument);
        } catch (XmlException e) {
            // XML that does not parse yields null instead of an exception.
            return null;
        }
    }
}
