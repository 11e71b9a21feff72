/*
 * Adapts an NFE1_10Facade to the NFEFacade interface. Each supported operation calls the wrapped
 * facade, then wraps the XML result it gets back in an NF-e 1.10 entity (ERetEnviNFe_1_10,
 * EProcCancNFe_1_10 and so on), so callers receive the version-neutral types the interface
 * declares. Operations the 1.10 layout lacks (event registration, contingency facade, DFe
 * distribution, taxpayer lookup) throw NotImplementedException. The static helpers do not build an
 * adapter themselves. They ask NFEFacadeFactory for a facade with the version fixed to NFE_1_10.
 * The wrapped facade is the only state, set once in the constructor and shared by every call.
 */
package br.com.zenmeren.nfe1_10.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe.facade.NFEFacadeFactory;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcCancNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcInutNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.ERetConsReciNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.ERetConsSitNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.ERetConsStatServ_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.ERetEnviNFe_1_10;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe.RetEnviNFeDocument;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

@Deprecated
public class NFE1_10FacadeAdapter implements NFEFacade {
    /**
     * Target of every delegating call. It is not checked for null, so a null passed to the
     * constructor fails only when an operation is first invoked.
     */
    final NFE1_10Facade facade;

    public NFE1_10FacadeAdapter(NFE1_10Facade facade) {
        this.facade = facade;
    }

    @Deprecated
    public static NFEFacade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
        return NFEFacadeFactory.getFacade(VERSAO_ME.NFE_1_10, uf, ambiente);
    }

    @Deprecated
    public static NFEFacade getFacadeAmbienteNacional(TIPO_AMBIENTE tpAmbiente) {
        return NFEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.NFE_1_10, tpAmbiente);
    }

    @Override
    public RetEnvi enviarLote(String strLoteNFEs) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        // The result is unwrapped to its RetEnviNFe element before wrapping. buscarRespostaLote,
        // by contrast, hands the whole document to its wrapper, because the two entity
        // constructors take different shapes.
        RetEnviNFeDocument ret = facade.enviarLote(strLoteNFEs);
        return new ERetEnviNFe_1_10(ret.getRetEnviNFe());
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        RetConsReciNFeDocument retConsReciNFeDocument = facade.buscarRespostaLote(protReci);
        return new ERetConsReciNFe_1_10(retConsReciNFeDocument);
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
        // Unwrapped to the RetConsSitNFe element, the form the ERetConsSitNFe_1_10 constructor
        // takes.
        RetConsSitNFeDocument xmlret = facade.consultarNFE(chaveAcesso);
        return new ERetConsSitNFe_1_10(xmlret.getRetConsSitNFe());
    }

    @Override
    public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcCancNFe_1_10(facade.cancelar(chME, prot, justificativa, assinador));
    }

    @Override
    public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcCancNFe_1_10(facade.cancelarXmlPronto(xml));
    }

    @Override
    public ProcInut inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcInutNFe_1_10(facade.inutilizar(einut, assinador));
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new ERetConsStatServ_1_10(facade.consultarStatusUF(uf));
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcInutNFe_1_10(facade.inutilizarXmlPronto(xml));
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Registro de Evento de NF-e não implementado para NF-e 1.10.");
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return facade.getAmbienteConfig();
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Registro de Evento de NF-e não implementado para NF-e 1.10.");
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        return facade.getNcom().getTipoAmbiente();
    }

    @Override
    public NFE1_10Facade getFacade() {
        return facade;
    }

    @Override
    public RetConsReci buscarRespostaLote(long nRec) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return null;
    }

    @Override
    public RetConsReci buscarRespostaLote(long nRec, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return null;
    }

    @Override
    public RetConsReci buscarRespostaLote(long nRec, String versao, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return null;
    }

    @Override
    public NFEFacade getFacadeSVC() {
        throw new NotImplementedException("Não disponível para versão NFE 1.10");
    }

    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe xmlDist) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Distribuicao DFe não disponível em " + getClass().getSimpleName());
    }

    @Deprecated
    @Override
    public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Distribuicao DFe não disponível em " + getClass().getSimpleName());
    }

    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("Consulta Cadastro não disponível em " + getClass().getSimpleName());
    }
}
