/*
 * Answers inutilization and event requests locally, with no network exchange, by parsing the
 * request XML and wrapping it in a processed-document envelope whose return part is filled in
 * here. Each return copies identifying fields from the request and takes its status code and text
 * from MensagemBuilder. It also gets a fixed protocol number and the current time, and comes back
 * as a ProcInut or ProcEventoDFe wrapper. Inutilization uses the 4.00 schema, while events still
 * use the 2.00 event schema. Malformed XML surfaces as the unchecked FalhaParseXmlRuntimeException
 * rather than the declared checked exceptions.
 */
package br.com.zenmeren.nfe4_00.facade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.exception.FalhaParseXmlRuntimeException;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe3_10.facade.FakeNFE3_10Facade;
import br.com.zenmeren.nfe4_00.entidade.xbean.EProcInutNFe_4_00;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe2_00.eventos.DetEvento;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TProcEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TInutNFe;
import br.inf.portalfiscal.nfe4_00.TProcInutNFe;
import br.inf.portalfiscal.nfe4_00.TRetInutNFe;

import java.util.Date;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class FakeNFE400Facade extends FakeNFE3_10Facade {
    
    @Override
    public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        try {
            // The document type tells XmlBeans to parse the string as an inutNFe document before
            // its inner element is taken.
            TInutNFe inut = InutNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(InutNFeDocument.type)).getInutNFe();
            // The request element goes into a new procInutNFe, so the reply carries both the
            // original request and the generated return.
            TProcInutNFe procInut = ProcInutNFeDocument.Factory.newInstance().addNewProcInutNFe();
            procInut.setInutNFe(inut);
            TRetInutNFe.InfInut retInfInut = procInut.addNewRetInutNFe().addNewInfInut();
            TInutNFe.InfInut infInutNfe = inut.getInfInut();
            // Environment type is echoed from the request, so a homologation request gets a
            // homologation return.
            retInfInut.setTpAmb(infInutNfe.getTpAmb());
            retInfInut.setVerAplic("FAKE-OOBJ-FACADE");
            
            // Status code and reason text come from the message catalogue entry for an approved
            // inutilization of model NFE, so downstream status checks read an approved result.
            Mensagem mensagem = MensagemBuilder.mensagemInutilizacaoHomologada(null, MODELO_ME.NFE);
            retInfInut.setCStat(mensagem.getCodigoString());
            retInfInut.setXMotivo(mensagem.getDescricao());
            // UF, year, CNPJ, model, series and number range are copied one to one, so the return
            // describes exactly the range that was requested.
            retInfInut.setCUF(infInutNfe.getCUF());
            retInfInut.setAno(infInutNfe.getAno());
            retInfInut.setCNPJ(infInutNfe.getCNPJ());
            retInfInut.setMod(infInutNfe.getMod());
            retInfInut.setSerie(infInutNfe.getSerie());
            retInfInut.setNNFIni(infInutNfe.getNNFIni());
            retInfInut.setNNFFin(infInutNfe.getNNFFin());
            // Every call gets this same fixed protocol number.
            retInfInut.setNProt("0000000000001");

            // Receipt time is the current instant, set through the shared helper, which takes the
            // return class as an argument.
            DataRecebimentoSetterUtil.setDhRecebimento(retInfInut, TRetInutNFe.InfInut.class, new Date());

            return new EProcInutNFe_4_00(procInut);
        } catch (XmlException e) {
            throw new FalhaParseXmlRuntimeException(e);
        }
    }
        
    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xmlEventoString) throws FalhaComunicacaoException, RespostaInvalidaException {
        try {
            // Only the first event of the envEvento batch is parsed into the reply; any further
            // events in the same batch are ignored.
            TEvento evento = EnvEventoDocument.Factory.parse(xmlEventoString, new XmlOptions().setDocumentType(EnvEventoDocument.type)).getEnvEvento().getEventoArray(0);
            
            TProcEvento procEvento = ProcEventoNFeDocument.Factory.newInstance().addNewProcEventoNFe();
            procEvento.setEvento(evento);
            
            // The return starts from the request's environment and receiving body (cOrgao), so it
            // matches where the event was addressed.
            TRetEvento.InfEvento retInfEvento = procEvento.addNewRetEvento().addNewInfEvento();
            TEvento.InfEvento infEvento = evento.getInfEvento();
            retInfEvento.setTpAmb(infEvento.getTpAmb());
            retInfEvento.setVerAplic("FAKE-OOBJ-FACADE");
            retInfEvento.setCOrgao(infEvento.getCOrgao());
            
            // Status comes from the catalogue entry for an event registered and linked to the NFe.
            Mensagem mensagem = MensagemBuilder.mensagemEventoRegistradoVinculado(MODELO_ME.NFE);
            retInfEvento.setCStat(mensagem.getCodigoString());
            retInfEvento.setXMotivo(mensagem.getDescricao());
            retInfEvento.setChNFe(infEvento.getChNFe());
            retInfEvento.setTpEvento(infEvento.getTpEvento().toString());
            retInfEvento.setNSeqEvento(infEvento.getNSeqEvento());
            
            DetEvento detEvento = infEvento.getDetEvento();
            
            // The author body is optional in detEvento; when present it is carried over by its
            // string form into the TCOrgaoIBGE enum that the return field uses.
            if (detEvento.isSetCOrgaoAutor()) {
                retInfEvento.setCOrgaoAutor(TCOrgaoIBGE.Enum.forString(detEvento.getCOrgaoAutor().toString()));
            }
            
            // The recipient is copied only when present, with CNPJ taking precedence over CPF; a
            // dest with neither leaves both return fields unset.
            if (detEvento.isSetDest()) {
                DetEvento.Dest dest = detEvento.getDest();
                if (dest.isSetCNPJ()) {
                    retInfEvento.setCNPJDest(dest.getCNPJ());
                } else if (dest.isSetCPF()) {
                    retInfEvento.setCPFDest(dest.getCPF());
                }
            }
            // Registration time is formatted as ISO-8601 with a colon-separated offset such as
            // -03:00.
            retInfEvento.setDhRegEvento(Data.formatar(new Date(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
            // Same fixed protocol number as inutilizarXmlPronto uses.
            retInfEvento.setNProt("0000000000001");
            
            return new EProcEventoNFe_2_00(procEvento);
        } catch (XmlException e) {
            throw new FalhaParseXmlRuntimeException(e);
        }
    }
}
