/*
 * Presents a deprecated NFE3_00Facade through the NFEFacade interface so callers can treat this
 * NF-e 3.00 path like the other versions. Each supported call is passed straight to the wrapped
 * facade, and the returned XML document is wrapped in the matching 3.00 entity class, so callers
 * get version-neutral types such as RetEnvi or ProcInut. Cancellation, DF-e distribution and
 * taxpayer registry lookup throw NotImplementedException instead. The static getters don't use the
 * wrapped instance at all and go to NFEFacadeFactory with VERSAO_ME.NFE_3_00.
 */
package br.com.zenmeren.nfe3_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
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
import br.com.zenmeren.nfe.facade.NFEFacadeFactory;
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
 * Adapts a {@link NFE3_00Facade} to the {@link NFEFacade} interface.<br>
 *
 */
@Deprecated
public class NFE3_00FacadeAdapter implements NFEFacade {

    /**
     * Every instance method except the unsupported ones reads this field, and it is set only in
     * the constructor.
     */
    private final NFE3_00Facade facade;

    /**
     * The argument is stored without a null check, so a null facade only fails, with a
     * NullPointerException, on the first delegating call.
     */
    public NFE3_00FacadeAdapter(NFE3_00Facade facade) {
	this.facade = facade;
    }

    /**
     * Returns a facade according to place and environment specified.
     *
     * @param uf
     *            specifies the state that will be communicated.
     * @param ambiente
     *            specifies the environment.
     * @deprecated Em detrimente de {@link NFEFacadeFactory#getFacade(VERSAO_ME, UF, TIPO_AMBIENTE)};
     */
    @Deprecated
    public static NFEFacade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
	// Returns whatever the factory builds for NF-e 3.00, which may be a different object from the
	// static per-UF map in NFE3_00Facade.
	return NFEFacadeFactory.getFacade(VERSAO_ME.NFE_3_00, uf, ambiente);
    }

    /**
     * Returns a facade according to environment specified.
     *
     * @param ambiente
     *            specifies the environment.
     * @deprecated Em detrimente de {@link NFEFacadeFactory#getFacadeAmbienteNacional(VERSAO_ME, TIPO_AMBIENTE)};
     */
    @Deprecated
    public static NFEFacade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
	return NFEFacadeFactory.getFacadeAmbienteNacional(VERSAO_ME.NFE_3_00, ambiente);
    }

    @Override
    public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException,
	    FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException,
	    RespostaInvalidaException {
	// The raw response document is handed to the entity whole; the entity does no further work on
	// it here.
	return new ERetEnviNFe_3_00(facade.enviarLote(strLote));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {
	// No UF is passed, so the wrapped communication object chooses the endpoint on its own.
	return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, UF uf)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {
	return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    /**
     * O parâmetro versao é ignorado.
     */
    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {
	// The versao argument is dropped, so a call with ("2.00", SP) behaves exactly like
	// buscarRespostaLote(protReci, SP).
	return new ERetConsReciNFe_3_00(facade.buscarRespostaLote(protReci, uf));
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
	// Registers this adapter and the query service as the current facade before the request, so
	// the round-robin socket factory can see which facade and service the connection belongs to;
	// move this and the call goes out without that record.
	RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
	// Unlike the other methods, the inner RetConsSitNFe element is taken out of the returned
	// document before it is wrapped.
	return new ERetConsSitNFe_3_00(facade.consultar(chaveAcesso).getRetConsSitNFe());
    }

    /**
     * Cancelar a NFe nao é suportado pelo NFe_3_00
     *
     * @throws NotImplementedException sempre.
     */
    @Override
    @Deprecated
    public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa,
	    AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
	// Throws without contacting the wrapped facade, even though NFE3_00Facade has its own cancelar
	// method.
	throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.00");
    }

    /**
     * Cancelar a NFe nao é suportado pelo NFe_3_00
     *
     * @throws NotImplementedException sempre.
     */
    @Override
    @Deprecated
    public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
	throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.00");
    }

    @Override
    public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	// The inutilization request and signer go through unchanged, and the processed response is
	// wrapped as a 3.00 ProcInut.
	return new EProcInutNFe_3_00(facade.inutilizar(inutilizacao, assinador));
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	return new ERetConsStatServ_3_00(facade.consultarStatusServico(uf));
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
		RespostaInvalidaException {
	    // The XML string goes through as is, with no parsing or signing here.
	    return new EProcInutNFe_3_00(facade.inutilizarXmlPronto(xml));

	}

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
	throws FalhaComunicacaoException, RespostaInvalidaException {
	// The event response type comes from the NF-e 2.00 event schema package, so it is wrapped in
	// the 2.00 event entity even though this adapter is for 3.00.
	return new EProcEventoNFe_2_00(facade.registrarEventoNFe(evento, assinador));
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml)
	throws FalhaComunicacaoException, RespostaInvalidaException {
	return new EProcEventoNFe_2_00(facade.registrarEventoNFeXmlPronto(xml));
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
	return facade.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
	// The environment is read from the wrapped facade's communication object, not from the
	// ambiente config returned by getAmbienteConfig.
	return facade.getNcomunicacao().getAmbiente();
    }

    @Override
    public NFE3_00Facade getFacade() {
	return this.facade;
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {
	// The versao argument is ignored, and the call drops to the single-argument overload, which
	// sends no UF.
	return buscarRespostaLote(protReci);
    }

    @Override
    public MEFacade<?> getFacadeSVC() {
	// NFE3_00Facade.getFacadeSVC throws NotImplementedException, so unless the wrapped object is a
	// subclass that overrides it, no adapter is built and the exception reaches the caller.
	return new NFE3_00FacadeAdapter(facade.getFacadeSVC());
    }

    /**
     *  <b>Opção não possível, NF-e ainda não tem distribuicao. </b>
     *
     * @throws NotImplementedException sempre.
     */
    @Override
    public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	// Uses the runtime simple class name in the message, so a subclass's name appears if this is
	// inherited.
	throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }

    /**
     *  Opção não possível, NF-e ainda não tem distribuicao.
     *
     * @throws NotImplementedException sempre.
     */
    @Override
    @Deprecated
    public RetDistDFe distribuicaoDFe(DistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
	throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
    }

    /**
     * Consulta de cadastro não disponível nesta versão.
     *
     * @throws NotImplementedException sempre.
     */
    @Override
    public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg,
	    String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
	// None of the arguments are checked before the exception is thrown.
	throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
    }

}
