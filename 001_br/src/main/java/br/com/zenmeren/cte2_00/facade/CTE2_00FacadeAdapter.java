/*
 * Adapts a CT-e 2.00 facade to the version-neutral CTEFacade contract. Each supported operation
 * passes its arguments to the wrapped CTE2_00Facade. It then wraps the typed response in a
 * matching 2.00 entity, such as ERetEnviCTe, ERetConsReciCTe or EProcInutCTe, so callers only see
 * the shared entity types. Operations the 2.00 layer lacks either return null or, for the
 * taxpayer-registry query, throw. The consultation call also records this adapter and its service
 * on the round-robin socket factory support before delegating.
 */
package br.com.zenmeren.cte2_00.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcEventoCTe_2_00;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcInutCTe;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetConsReciCTe;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetConsSitCTe;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetConsStatServ;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetEnviCTe;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.cte.dist.V100.XmlWrapperDistCTeFactoryV100;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.RetConsSitCTeDocument;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Holds no state beyond the wrapped facade, so an adapter is cheap to create; getFacadeSVC builds
 * a fresh one on each call.
 */
@SuppressWarnings("deprecation")
public class CTE2_00FacadeAdapter implements CTEFacade {

    /**
     * Set once by the constructor and never checked for null; every delegating method and
     * environment getter dereferences it.
     */
    private final br.com.zenmeren.cte2_00.facade.CTE2_00Facade facade;


    public CTE2_00FacadeAdapter(CTE2_00Facade facade) {
        this.facade = facade;
    }

    @Override
    public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
    LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
        // The raw batch-submission response from the 2.00 facade is wrapped so callers receive it
        // through the common RetEnvi type.
        return new ERetEnviCTe(facade.enviarLote(strLote));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException,
    FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // Only the overloads that take a receipt and a version, with or without a UF, reach the
        // facade; the overloads without a version return null.
        return new ERetConsReciCTe(facade.buscarRespostaLote(protReci, versao));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException,
    FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // NÃO IMPLEMENTADO PARA 2.00.
        // -> Chamadas para esse método retornarão null.
        return null;
    }

    /**
     * Buscar a resposta de um lote de nota.
     * @param protReci protocolo de envio de lote.
     * @param versao versão do envio de lote.
     * @param uf objeto para definir ambiente da comunicação.
     * @return Objeto de resposta da chamada.
     * @throws LoteRejeitadoException
     * @throws FalhaComunicacaoException
     * @throws RespostaInvalidaException
     */
    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException,
    FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        return new ERetConsReciCTe(facade.buscarRespostaLote(protReci, versao, uf));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
    FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // NÃO IMPLEMENTADO PARA 2.00.
        // -> Chamadas para esse método retornarão null.
        return null;
    }

    @Override
    public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa, AssinaturaME assinador)
    throws FalhaComunicacaoException, RespostaInvalidaException {
        // NÃO IMPLEMENTADO PARA 2.00.
        // -> Chamadas para esse método retornarão null.
        return null;
    }

    @Override
    public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
        // NÃO IMPLEMENTADO PARA 2.00.
        // -> Chamadas para esse método retornarão null.
        return null;
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
        // Records this adapter and the CONSULTA_CT service on the shared socket-factory support
        // before the request is made, so state read there during the call refers to the
        // consultation service; no other method in this adapter sets it.
        RoundRobinLimitingSSLSocketFactorySupport
        .setFacadeCorrente(this, CTeAmbienteConfig.SERVICOS.CONSULTA_CT);
        RetConsSitCTeDocument ret = facade.consultar(chaveAcesso);
        // Unlike the other calls, the facade returns the document wrapper here, so its inner
        // RetConsSitCTe element is extracted before wrapping; a null document from the facade
        // would fail at this line.
        return new ERetConsSitCTe(ret.getRetConsSitCTe());
    }

    @Override
    public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        // Both inutilization paths, from an entity with a signer or from ready XML, produce the
        // same EProcInutCTe wrapper.
        return new EProcInutCTe(facade.inutilizar(inutilizacao, assinador));
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
        // The status query is routed by the given UF through the facade, and the reply is wrapped
        // for the common RetConsStatServ type.
        return new ERetConsStatServ(facade.consultarStatusServico(uf));
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        return new EProcInutCTe(facade.inutilizarXmlPronto(xml));
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
    throws FalhaComunicacaoException, RespostaInvalidaException {
        // The shared registrarEvento maps onto the facade's registrarEventoNFe method, and the
        // result is wrapped as a 2.00 CT-e event process.
        return new EProcEventoCTe_2_00(facade.registrarEventoNFe(evento, assinador));
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException,
    RespostaInvalidaException {
        return new EProcEventoCTe_2_00(facade.registrarEventoNFeXmlPronto(xml));
    }

    @Override
    public CTE2_00FacadeAdapter getFacadeSVC() {
        br.com.zenmeren.cte2_00.facade.CTE2_00Facade facadeSVC = facade.getFacadeSVC();
        // Null when the 2.00 facade has no SVC facade; otherwise a new adapter wraps it, so two
        // calls return distinct adapter objects over the same facade.
        return facadeSVC == null ? null : new CTE2_00FacadeAdapter(facadeSVC);
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return facade.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        // The environment type comes from the facade's communication object rather than from its
        // environment configuration.
        return facade.getNcomunicacao().getAmbiente();
    }

    @Override
    public CTE2_00Facade getFacade() {
        return facade;
    }

    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The 2.00 facade returns the distribution response as raw XML text, which is parsed
        // below.
        String xmlRet = facade.distribuicaoDFe(distDFe);
        try {
            // Parsing uses the version 1.00 distribution wrapper factory, keyed by the
            // interested-document type taken from the request, with null as the second argument.
            return XmlWrapperDistCTeFactoryV100.getInstance()
                    .getXmlRetDistDFe(distDFe.getDocumentoInteressadoType(), null, xmlRet);
        } catch (XmlWrapperException ex) {
            // Parse failures are rethrown as RespostaInvalidaException, so callers handle a
            // malformed reply like any other invalid response.
            throw new RespostaInvalidaException(ex);
        }
    }

    /**
     * Unlike the other unsupported operations, this one throws the unchecked
     * NotImplementedException instead of returning null; the message carries the runtime class's
     * simple name, e.g. CTE2_00FacadeAdapter.
     */
    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // NÃO IMPLEMENTADO PARA 2.00.
        throw new NotImplementedException(
                "Consulta Cadastro não disponível em " + getClass().getSimpleName());
    }
}
