/*
 * Adapts an NFC-e 3.00 facade to the generic NFEFacade interface. Each supported call goes to the
 * wrapped NFCE3_00Facade, and the XMLBeans document it returns is wrapped in the matching entity
 * class, so callers see the generic return types. Cancellation, DFe distribution, the registry
 * lookup and the SVC facade all end in NotImplementedException. The only state is the wrapped
 * facade, so the environment and configuration come from it and its NComunicacao.
 */
package br.com.zenmeren.nfe3_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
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
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe3.entidade.xbean.EProcInutNFe_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.ERetConsReciNFe_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.ERetConsSitNFe_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.ERetConsStatServ_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.ERetEnviNFe_3_00;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Irá adaptar a API generica de NFE para a API específica do NFCE versão 3.00
 * Métodos não suportados, como cancelar e distribuicaoDFe, lançam NotImplementedException
 */
@Deprecated
public class NFCE3_00FacadeAdapter implements NFEFacade{
    /**
     * The wrapped facade receives every call this adapter forwards, and it also supplies the
     * environment and the object that getFacade returns.
     */
    private final NFCE3_00Facade facade;

    /**
     * Construtor que adapta o facade informado
     *
     * @param facade Facade NFC-e 3.00 a ser adaptado
     */
    public NFCE3_00FacadeAdapter(NFCE3_00Facade facade) {
        // Stored as given with no check, so a null facade only shows up when a method first
        // dereferences it.
        this.facade = facade;
    }

    @Override
    public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        // The SEFAZ response document is wrapped unchanged in the 3.00 entity, so callers get a
        // RetEnvi instead of the XMLBeans type.
        return new ERetEnviNFe_3_00(facade.enviarLote(strLote));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // The receipt number goes through as is, and the NComunicacao picks the endpoint from its
        // own environment config.
        return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // This is the same lookup as above, but the UF goes to the NComunicacao along with the
        // receipt number.
        return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // The versao argument is not forwarded, so the result is the same as
        // buscarRespostaLote(protReci, uf).
        return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
        // Before the request goes out, this records the adapter and the CONSULTA_NF service as
        // current in the round-robin SSL socket factory support. Only this method in the adapter
        // does that.
        RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
        // Unlike the other wrappers, this one takes the inner RetConsSitNFe element out of the
        // response document before wrapping it.
        return new ERetConsSitNFe_3_00(facade.consultar(chaveAcesso).getRetConsSitNFe());
    }

    @Override
    @Deprecated
    public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        // This always throws, whatever the arguments, so the wrapped facade's cancelar is never
        // reached through the adapter.
        throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.00");
    }

    @Override
    @Deprecated
    public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        // This always throws, so the wrapped facade's cancelarXmlPronto is never reached through
        // the adapter.
        throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.00");
    }

    @Override
    public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The signer goes to the NComunicacao, which builds and signs the request from the Inut
        // entity.
        return new EProcInutNFe_3_00(facade.inutilizar(inutilizacao, assinador));
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new ERetConsStatServ_3_00(facade.consultarStatusServico(uf));
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The XML is sent as given, with no signing step at this layer.
        return new EProcInutNFe_3_00(facade.inutilizarXmlPronto(xml));
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
        // Event responses come back as the 2.00 ProcEventoNFeDocument, so they are wrapped in the
        // 2.00 event entity and not in a 3.00 one.
        return new EProcEventoNFe_2_00(facade.registrarEventoNFe(evento, assinador));
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcEventoNFe_2_00(facade.registrarEventoNFeXmlPronto(xml));
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        // The facade reads this from its NComunicacao, which was built with the UF and environment
        // config.
        return facade.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        // This comes from the NComunicacao, so it matches the environment the facade was created
        // for.
        return facade.getNcomunicacao().getAmbiente();
    }

    /**
     * @see NFEFacade#getFacade()
     */
    @Override
    public NFCE3_00Facade getFacade() {
        // Returns the same instance that was passed to the constructor, not a copy.
        return facade;
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // The versao argument is not forwarded, so the result is the same as
        // buscarRespostaLote(protReci).
        return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci));
    }

    @Override
    public MEFacade<?> getFacadeSVC() {
        // facade.getFacadeSVC() throws NotImplementedException, so no adapter is ever built here
        // and the exception reaches the caller.
        return new NFCE3_00FacadeAdapter(facade.getFacadeSVC());
    }

    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The message uses getClass(), so a subclass reports its own simple name.
        throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }

    /**
     * @deprecated Usar {@link #distribuicaoDFe(IXmlDistDFe)}
     */
    @Override
    @Deprecated
    public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The deprecated overload also always throws, with the same message as the IXmlDistDFe
        // version.
        throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }

    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
        // Always throws, whatever the UF, argument type or value.
        throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
    }
}
