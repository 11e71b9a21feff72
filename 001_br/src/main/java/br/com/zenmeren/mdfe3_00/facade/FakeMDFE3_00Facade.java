/*
 * Implements MEFacade for MDF-e 3.00 without contacting any service. consultar and
 * registrarEventoXmlPronto build responses from fixed constants; every other operation throws
 * NotImplementedException. consultar builds an XmlBeans retConsSitMDFe whose protocol part is
 * first assembled as a dom4j tree and then copied in through XmlCursor. registrarEventoXmlPronto
 * builds a typed procEventoMDFe that holds both the event and its return. Both results are wrapped
 * in the 3.00 entity classes, and no state is kept between calls, so each call yields a fresh
 * document.
 */
package br.com.zenmeren.mdfe3_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcEventoMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsSitMDFe_3_00;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.inf.portalfiscal.mdfe3_00.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TCOrgaoIBGE;
import br.inf.portalfiscal.mdfe3_00.TCodUfIBGE;
import br.inf.portalfiscal.mdfe3_00.TEvento;
import br.inf.portalfiscal.mdfe3_00.TProcEvento;
import br.inf.portalfiscal.mdfe3_00.TRetConsSitMDFe;
import br.inf.portalfiscal.mdfe3_00.TRetEvento;

import java.io.IOException;
import java.util.Calendar;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * {@link MEFacade} que retorna sistematicamente os mesmos dados fixos.
 * 
 */
public class FakeMDFE3_00Facade implements MEFacade {

    /**
     * Used only in consultar, to log a failure while the protocol fragment is built.
     */
    private static final Logger LOGGER = Logger.getLogger(FakeMDFE3_00Facade.class);
    /**
     * These fixed values are shared by both response builders. VER_APLIC fills verAplic in each
     * return, and VERSAO is the layout version of the consultation return. DIG_VAL, CHAVE_ACESSO
     * and N_PROT fill the protocol fields, so every response names the same access key and
     * protocol number whatever input is given.
     */
    private static final String VER_APLIC = "FAKE-OOBJ-FACADE";
    private static final String VERSAO = "3.00";
    private static final String DIG_VAL = "WoHv1w+4/jiu4IdHIWN1/BPa9Yo=";
    private static final String CHAVE_ACESSO = "43170307385111000102585020000084941162619648";
    private static final String N_PROT = "943170000021668";

    /**
     * Batch sending, receipt lookup, cancellation, disabling, signed event registration, status
     * consultation and the configuration getters are not simulated. Each of these overrides throws
     * NotImplementedException with an empty message.
     */
    @Override
    public RetEnvi enviarLote(String strLoteNFEs)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    /**
     * Returns the same positive consultation for any key. Only the emitter UF of chaveAcesso is
     * read, to set cUF, and a null chaveAcesso throws NullPointerException there. cStat and
     * xMotivo come from the message built by mensagemAutorizacaoHomologada, and the protocol
     * carries the fixed CHAVE_ACESSO rather than the queried key.
     */
    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The document type option ties the new instance to the retConsSitMDFe schema type, so the
        // root added next is a typed TRetConsSitMDFe.
        RetConsSitMDFeDocument retConsSitMDFeDocument = RetConsSitMDFeDocument.Factory.newInstance(
                new XmlOptions().setDocumentType(RetConsSitMDFeDocument.type));

        TRetConsSitMDFe tRetConsSitMDFe = retConsSitMDFeDocument.addNewRetConsSitMDFe();
        Mensagem cstat = MensagemBuilder.mensagemAutorizacaoHomologada();
        tRetConsSitMDFe.setCStat(cstat.getCodigoString());
        // The IBGE code string of the emitter UF is mapped to the schema's cUF enumeration value.
        tRetConsSitMDFe.setCUF(TCodUfIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
        tRetConsSitMDFe.setTpAmb(TAmb.X_2);
        tRetConsSitMDFe.setVerAplic(VER_APLIC);
        tRetConsSitMDFe.setVersao(VERSAO);
        tRetConsSitMDFe.setXMotivo(cstat.getDescricao());
        TRetConsSitMDFe.ProtMDFe protMdfe = tRetConsSitMDFe.addNewProtMDFe();
        // The protocol content is parsed from XML and copied to the end of protMDFe rather than
        // built as typed children.
        XmlCursor cursor = protMdfe.newCursor();
        // Positions the cursor at the end of the protMDFe fragment so the copied XML lands inside
        // that element.
        cursor.toEndToken();

        // The dom4j document only serves to build the protocol children. A root named prot gets
        // one child per field in the order chMdfe, cStat, dhRecebimento, nProt, tpAmb, verAplic,
        // xMotivo, digValue, and that order is what ends up inside protMDFe.
        Document inf = null;
        try {
            inf = Dom4JUtil.createDocument("prot");
            Element rootElement = inf.getRootElement();
            Dom4JUtil.createElement(rootElement, "chMdfe", CHAVE_ACESSO);
            Dom4JUtil.createElement(rootElement, "cStat", cstat.getCodigoString());
            Dom4JUtil.createElement(rootElement, "dhRecebimento", Calendar.getInstance().toString());
            Dom4JUtil.createElement(rootElement, "nProt", N_PROT);
            Dom4JUtil.createElement(rootElement, "tpAmb", TAmb.X_2.toString());
            Dom4JUtil.createElement(rootElement, "verAplic", VER_APLIC);
            Dom4JUtil.createElement(rootElement, "xMotivo", cstat.getDescricao());
            Dom4JUtil.createElement(rootElement, "digValue", DIG_VAL);
            // The compact XML is parsed and copied in as elements.
            XmlCursor source = XmlObject.Factory.parse(Dom4JUtil.asXMLCompactFormat(rootElement)).newCursor();
            // toFirstChild moves from the document start onto the prot root. copyXml then inserts
            // prot, with all its children, at the cursor inside protMDFe, so protMDFe holds a
            // single prot element. The source cursor is disposed afterwards.
            source.toFirstChild();
            source.copyXml(cursor);
            source.dispose();
        } catch (DocumentException | IOException | XmlException e) {
            LOGGER.error("Ocorreu um erro inesperado ao gerar a consulta", e);
        }

        // The wrapper receives the inner TRetConsSitMDFe, not the enclosing
        // RetConsSitMDFeDocument.
        return new ERetConsSitMDFe_3_00(tRetConsSitMDFe);
    }

    public RetConsSit consultarComCancelamentoHomologado(ChaveAcesso chaveAcesso)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public ProcCanc cancelarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public ProcInut inutilizar(Inut einut, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    /**
     * Monta sempre o mesmo procEventoMDFe de encerramento; o XML recebido nao e usado.
     */
    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xmlEventoString)
            throws FalhaComunicacaoException, RespostaInvalidaException {


        XmlOptions xmlOptions = new XmlOptions();
        xmlOptions.setDocumentType(
                ProcEventoMDFeDocument.type);
        // The document is filled from the top down. procEventoMDFe receives an eventoMDFe, whose
        // versao comes from VERSAO_ME.MDFE_3_00, and a retEventoMDFe. Each of these then gets its
        // own infEvento populated with fixed values.
        ProcEventoMDFeDocument proc = ProcEventoMDFeDocument.Factory.newInstance();
        TProcEvento tProcEvento = proc.addNewProcEventoMDFe();

        TEvento tEvento = tProcEvento.addNewEventoMDFe();
        tEvento.setVersao(VERSAO_ME.MDFE_3_00.getVersao());
        TRetEvento tRetEvento = tProcEvento.addNewRetEventoMDFe();

        // The request side holds a fixed organ, environment, CNPJ, access key, event time, event
        // type and sequence number. The access key literal equals CHAVE_ACESSO, so this method and
        // consultar refer to the same key.
        TEvento.InfEvento infEvento = tEvento.addNewInfEvento();
        infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString("43"));
        infEvento.setTpAmb(TAmb.X_2);
        infEvento.setCNPJ("07385111000102");
        infEvento.setChMDFe("43170307385111000102585020000084941162619648");
        infEvento.setDhEvento("2020-02-10T16:04:05-02:00");
        infEvento.setTpEvento("110112");
        infEvento.setNSeqEvento("1");
        // The return side copies cOrgao, chMDFe and tpEvento from the request infEvento, so
        // changing those request values keeps both halves consistent. Its Id is the literal prefix
        // ID followed by N_PROT, the same protocol number that is set in nProt.
        TRetEvento.InfEvento infEventoRet = tRetEvento.addNewInfEvento();
        infEventoRet.setId("ID" + N_PROT);
        infEventoRet.setTpAmb(TAmb.X_2);
        infEventoRet.setVerAplic(VER_APLIC);
        infEventoRet.setCOrgao(infEvento.getCOrgao());
        // cStat and xMotivo are literals here, whereas consultar takes them from MensagemBuilder.
        infEventoRet.setCStat("135");
        infEventoRet.setXMotivo("Evento registrado e vinculado ao MDF-e");
        infEventoRet.setChMDFe(infEvento.getChMDFe());
        infEventoRet.setTpEvento(infEvento.getTpEvento());
        infEventoRet.setXEvento("Encerramento");
        infEventoRet.setNSeqEvento("1");
        infEventoRet.setDhRegEvento("2020-02-10T15:11:27-03:00");
        infEventoRet.setNProt(N_PROT);

        // Unlike consultar, the wrapper here receives the whole document rather than its root
        // element.
        return new EProcEventoMDFe_3_00(proc);


    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("");
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        throw new NotImplementedException("");
    }

    @Override
    public MEFacade getFacadeSVC() {
        throw new NotImplementedException("");
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        throw new NotImplementedException("");
    }

    @Override
    public Object getFacade() {
        throw new NotImplementedException("");
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        throw new NotImplementedException("");
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, UF uf)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        throw new NotImplementedException("");
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        throw new NotImplementedException("");
    }

    /**
     * Unlike the other unsupported operations, this one and consultaCadastro name the runtime
     * class in the exception message, so a subclass would report its own simple name.
     */
    @Override
    public IXmlRetDistDFe distribuicaoDFe( IXmlDistDFe distDFe ) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
	}



}
