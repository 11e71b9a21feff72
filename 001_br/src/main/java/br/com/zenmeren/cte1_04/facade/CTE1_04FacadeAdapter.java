/*
 * Adapts the deprecated CT-e 1.04 facade to the version-independent CTEFacade interface. Most
 * operations forward to the wrapped CTE1_04Facade and wrap the returned 1.04 document in the
 * matching _1_04 entity. Callers therefore see the common RetEnvi, RetConsReci, ProcCanc and
 * similar types. Distribution, registry lookup and event registration from ready XML throw
 * NotImplementedException.
 */
package br.com.zenmeren.cte1_04.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte1_04.entidade.xbean.EProcCancCTe_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.EProcInutCTe_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.ERetConsReciCTe_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.ERetConsSitCTe_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.ERetConsStatServ_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.ERetEnviCTe_1_04;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.me.entidade.ECancelamento;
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
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.RetConsSitCTeDocument;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

@Deprecated
public class CTE1_04FacadeAdapter implements CTEFacade
{
    /**
     * Set once at construction. A null facade is accepted here and fails only when an operation
     * first uses it.
     */
    private final CTE1_04Facade facade;

    public CTE1_04FacadeAdapter(CTE1_04Facade facade)
    {
        this.facade = facade;
    }


    @Override
    public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException,
        ErroNaoCatalogadoException, RespostaInvalidaException
    {
        return new ERetEnviCTe_1_04(facade.enviarLote(strLote));
    }
    
    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException,
        RespostaInvalidaException, TimeoutProcessamentoLoteException
    {
        // versao is not forwarded; the reply is always the 1.04 type, wrapped in
        // ERetConsReciCTe_1_04.
        return new ERetConsReciCTe_1_04(facade.buscarRespostaLote(protReci));
    }
    
    @Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
    	return new ERetConsReciCTe_1_04(facade.buscarRespostaLote(protReci));
	}


	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
        RespostaInvalidaException
    {
    	// Records this adapter and the CONSULTA_CT service with the socket factory support before
    	// the request goes out. Among the operations here only consultar does this, and the
    	// registration has to come before facade.consultar.
    	RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, CTeAmbienteConfig.SERVICOS.CONSULTA_CT);
        RetConsSitCTeDocument ret = facade.consultar(chaveAcesso);
        // Unlike the other wrappers, this one receives the inner RetConsSitCTe element rather than
        // the whole document.
        return new ERetConsSitCTe_1_04(ret.getRetConsSitCTe());
    }

    
    @Override
    public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot,
        String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException,
        RespostaInvalidaException
    {
        // The interface passes the cancellation fields separately, so they are packed into the
        // ECancelamento that the 1.04 facade takes along with the signer.
        ECancelamento cancelamento = new ECancelamento();
        cancelamento.setChaveAcesso(chaveAcesso);
        cancelamento.setNProt(prot);
        cancelamento.setJustificativa(justificativa);
        
        return new EProcCancCTe_1_04(facade.cancelar(cancelamento, assinador));
    }


	@Override
    public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return new EProcCancCTe_1_04(facade.cancelarXmlPronto(xml));
    }


    @Override
    public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException,
        RespostaInvalidaException
    {
        return new EProcInutCTe_1_04(facade.inutilizar(inutilizacao, assinador));
    }


    @Override
    public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        // The UF is passed straight through, and the status reply is wrapped in
        // ERetConsStatServ_1_04.
        return new ERetConsStatServ_1_04(facade.consultarStatusServico(uf));
    }


	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException
	{
		return new EProcInutCTe_1_04(facade.inutilizarXmlPronto(xml));
	}


    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        return null;
    }


    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        // Event registration from ready XML is not supported by this adapter, so callers get an
        // unchecked NotImplementedException.
        throw new NotImplementedException("Registro de Evento de NF-e não implementado para modelo CT-e v1.04");
    }


    @Override
    public CTE1_04FacadeAdapter getFacadeSVC()
    {
        // Builds a new adapter on every call around the registry facade returned by
        // CTE1_04Facade.getFacadeSVC. Two calls therefore give distinct adapter objects over the
        // same facade.
        return new CTE1_04FacadeAdapter(facade.getFacadeSVC());
    }


    @Override
    public IAmbienteConfig getAmbienteConfig()
    {
        return facade.getAmbienteConfig();
    }


    @Override
    public TIPO_AMBIENTE getTipoAmbiente()
    {
        // The environment comes from the communication object, the same source
        // CTE1_04Facade.getFacadeSVC uses for its registry lookup.
        return facade.getNcomunicacao().getAmbiente();
    }


    @Override
    public CTE1_04Facade getFacade()
    {
        // Exposes the wrapped facade for callers that need 1.04-only members such as
        // setCTeFacadeConfig.
        return facade;
    }


	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
		return null;
	}


	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
		return null;
	}

    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        // getSimpleName is evaluated at run time, so a subclass reports its own name in the
        // message.
        throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }


    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException
    {
        // Registry lookup is not offered by this adapter either; callers get the same unchecked
        // exception, naming the runtime class.
        throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
    }

}
