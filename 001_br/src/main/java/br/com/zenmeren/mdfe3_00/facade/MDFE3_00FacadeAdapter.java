/*
 * Adapts an MDF-e 3.00 facade to the shared MDFEFacade interface. Each supported operation
 * delegates to the wrapped facade and wraps its raw result in the matching version-specific
 * entity, such as ERetConsReciMDFe_3_00 or EProcEventoMDFe_3_00. Before receipt and status queries
 * the adapter registers itself and a service constant with
 * RoundRobinLimitingSSLSocketFactorySupport, and before sending it clears that registration. Parse
 * errors are rethrown as RespostaInvalidaException. The cancelar, inutilizar and consultaCadastro
 * operations throw NotImplementedException.
 */
package br.com.zenmeren.mdfe3_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.AbstractDfeFacadeAdapter;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.mdfe.facade.MDFEFacade;
import br.com.zenmeren.mdfe3_00.client.ambiente.MDFE3_00AmbienteConfig;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.RetConsMDFeNaoEnc;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcEventoMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsMDFeNaoEnc_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsReciMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsSitMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsStatServMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetEnviMDFe_3_00;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.dist.V100.XmlWrapperDistMDFeFactoryV100;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class MDFE3_00FacadeAdapter extends AbstractDfeFacadeAdapter implements MDFEFacade {
    
    /**
     * Typed reference to the same facade handed to the base class, kept so MDF-e-specific calls
     * and return types are reachable without casting.
     */
    private final MDFE3_00Facade facade;

    public MDFE3_00FacadeAdapter(MDFE3_00Facade facade) {
        super(facade);
        this.facade = facade;
    }

    @Override
    public RetEnvi enviarDfe(String strLote, IChaveAcesso modelo) 
            throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException {
        // Clears the registration (null, null) before delegating, so the send is not tagged with a
        // facade or service left by an earlier query.
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(null, null);
        return super.enviarDfe(strLote, modelo);
    }

    @Override
    public RetEnvi enviarLote(String xmlLote) 
            throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        // The facade's result is unwrapped with getRetEnviMDFe and then rewrapped as the generic
        // RetEnvi entity.
        return new ERetEnviMDFe_3_00(facade.enviarLote(xmlLote).getRetEnviMDFe());
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci) 
            throws 
            LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // The adapter and the receipt-return service are registered before the remote call is
        // made, so the registration is in place for that request.
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(
                this, 
                MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO);
        return new ERetConsReciMDFe_3_00(facade.buscarRespostaLote(protReci));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, UF uf) 
            throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(
                this, 
                MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO);
        return new ERetConsReciMDFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) 
            throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(
                this, 
                MDFE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO);
        // Uses the same two-argument facade call as the overload above, so the result depends only
        // on protReci and uf.
        return new ERetConsReciMDFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso) 
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // Registers the NFE2AmbienteConfig CONSULTA_NF constant as the current service for this
        // situation query.
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(
                this, 
                NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
        return new ERetConsSitMDFe_3_00(facade.consultar(chaveAcesso).getRetConsSitMDFe());
    }

    @Override
    public RetConsMDFeNaoEnc consultaMDFeNaoEnc(ConsMDFeNaoEnc consReciNfe) throws FalhaComunicacaoException, RespostaInvalidaException {
        try {
            // Parsing happens inside this wrapping, so an XbeanParseException is reported to
            // callers as an invalid response.
            return new ERetConsMDFeNaoEnc_3_00(facade.consultarNaoEncerradas(consReciNfe));
        } catch (XbeanParseException e) {
            throw new RespostaInvalidaException(e);
        }
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new ERetConsStatServMDFe_3_00(facade.consultarStatusServico(uf));
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcEventoMDFe_3_00(facade.registrarEvento(evento, assinador));
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xmlEventoString) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcEventoMDFe_3_00(facade.registrarEventoXmlPronto(xmlEventoString));
    }
    
    
    
    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return facade.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        // The environment is read from the facade's communication object on every call rather than
        // cached here.
        return facade.getNcomunicacao().getAmbiente();
    }

    @Override
    public MDFE3_00Facade getFacade() {
        return facade;
    }

    @Override
    public ProcCanc cancelar(ChaveAcesso chaveAcesso, long protocolo, String justificativa, AssinaturaME assinador) 
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // NotImplementedException is unchecked, so callers get a runtime exception instead of
        // either declared checked exception.
        throw new NotImplementedException("nao disponivel para MDF-e");
    }

    @Override
    public ProcCanc cancelarXmlPronto(String xml)  throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("nao disponivel para MDF-e");
    }

    @Override
    public ProcInut inutilizar(Inut inut, AssinaturaME assinador)  throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("nao disponivel para MDF-e");
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml)  throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException("nao disponivel para MDF-e");
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao) throws 
            LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // Delegates to the one-argument overload, so versao is dropped and the RET_RECEPCAO
        // registration still happens.
        return buscarRespostaLote(protReci);
    }

    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The facade returns the raw response XML, and the V100 distribution wrapper factory turns
        // it into the typed result for the requested document type.
        String xmlRet = facade.distribuicaoDFe(distDFe);
        try {
            return XmlWrapperDistMDFeFactoryV100.getInstance().getXmlRetDistDFe(distDFe.getDocumentoInteressadoType(), null , xmlRet);
        } catch (XmlWrapperException ex) {
            // A wrapping failure is rethrown as RespostaInvalidaException with the original
            // exception as its cause.
            throw new RespostaInvalidaException(ex);
        }
    }

    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipo, String argumento) throws 
            FalhaComunicacaoException, RespostaInvalidaException {
        // The message names the runtime class through getSimpleName, so a subclass would report
        // its own name.
        throw new NotImplementedException("Consulta Cadastro n\u00e3o dispon\u00edvel em " + getClass().getSimpleName());
    }

    @Override
    public MEFacade<?> getFacadeSVC() {
        // Returns null, so any caller that asks for this facade must handle a null result.
        return null;
    }
    
    


}
