/*
 * Adapts a CT-e 4.00 facade to the generic CTEFacade contract, so callers get the shared entity
 * types (RetConsSit, RetConsStatServ, ProcEventoDFe) back. Supported calls delegate to the wrapped
 * Cte4_00Facade and wrap its raw result in a 4.00-specific entity class. Before the call, some of
 * them set what RoundRobinLimitingSSLSocketFactorySupport records as the current facade and
 * service. Batch sending, batch-receipt lookup, cancelling, number voiding, DFe distribution and
 * registry lookup all throw NotImplementedException, so only the synchronous path works here.
 */
package br.com.zenmeren.cte4_00.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcEventoCte_4_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ERetConsSitCte_4_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ERetConsStatServ_4_00;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.AbstractDfeFacadeAdapter;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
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
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Keeps a typed reference to the facade it also passes to the abstract base, so methods can call
 * 4.00-specific operations without casting.
 */
public class Cte4_00FacadeAdapter extends AbstractDfeFacadeAdapter implements CTEFacade {
	/**
	 * Same instance given to super, held with its concrete type for calls such as consultar and
	 * registrarEventoCTe.
	 */
	private final Cte4_00Facade facade;

	/**
	 * The facade is shared with the base class, which handles the generic parts of sending.
	 */
	public Cte4_00FacadeAdapter(Cte4_00Facade facade) {
		super(facade);
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarDfe(String strLote, IChaveAcesso chaveAcessoDfe)
			throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException,
			ErroNaoCatalogadoException {
		// Sets the socket factory's current facade and service to null before the inherited send
		// runs. The call that queries a CT-e registers this adapter with a service, so without
		// this reset a send could still carry the facade left over from an earlier query.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(null, null);
		return super.enviarDfe(strLote, chaveAcessoDfe);
	}

	@Override
	public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		// Only the synchronous enviarDfe path is offered, so a batch send fails at once rather
		// than reaching the service.
		throw new NotImplementedException("Envio de DFe para o serviço assíncrono não disponível neste modelo/versão: "
				+ getClass().getName());
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chAcessoME) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Registers this adapter and the CT-e query service with the socket factory support before
		// the request is made, so the connection is tied to that service. Nothing here clears it
		// afterwards; the next enviarDfe call does.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, CTeAmbienteConfig.SERVICOS.CONSULTA_CT);
		// The facade's response is unwrapped to its retConsSitCTe element before it is wrapped in
		// the 4.00 result type.
		return new ERetConsSitCte_4_00(facade.consultar(chAcessoME).getRetConsSitCTe());
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF ufStatusServico)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Unlike consultar, no socket-factory registration is made before this call.
		return new ERetConsStatServ_4_00(facade.consultarStatusServico(ufStatusServico));
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe einfEvento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcEventoCte_4_00(facade.registrarEventoCTe(einfEvento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xmlPronto)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Delegates the already built and signed event XML to the facade's ready-XML event method
		// and wraps the processed event.
		return new EProcEventoCte_4_00(facade.registrarEventoNFeXmlPronto(xmlPronto));
	}

	@Override
	public Cte4_00FacadeAdapter getFacadeSVC() {
		Cte4_00Facade facadeSVC = facade.getFacadeSVC();
		// Returns null when the facade has no contingency (SVC) facade. Otherwise each call builds
		// a new adapter around it, so callers should not rely on getting the same instance back.
		return facadeSVC == null ? null : new Cte4_00FacadeAdapter(facadeSVC);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return facade.getAmbienteConfig();
	}

	@Override
	public Cte4_00Facade getFacade() {
		return facade;
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// The environment is read from the facade's communication settings, not from
		// getAmbienteConfig.
		return facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Every unsupported operation below throws NotImplementedException naming the concrete
		// class, so the message shows which adapter was used.
		throw new NotImplementedException("Cancelar não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xmlPronto) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Cancelar não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public ProcInut inutilizar(Inut einut, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException(
				"Inutilização não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xmlPronto)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException(
				"Inutilização  não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public RetConsReci buscarRespostaLote(long numeroRecibo)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// All four overloads of the batch-receipt lookup are unsupported, whatever UF or
		// application version is passed.
		throw new NotImplementedException(
				"Busca da resposta do lote não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public RetConsReci buscarRespostaLote(long numeroRecibo, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		throw new NotImplementedException(
				"Busca da resposta do lote não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public RetConsReci buscarRespostaLote(long numeroRecibo, String versaoAplic)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		throw new NotImplementedException(
				"Busca da resposta do lote não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public RetConsReci buscarRespostaLote(long numeroRecibo, String versaoAplic, UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		throw new NotImplementedException(
				"Busca da resposta do lote não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// DFe distribution is unsupported for this model and version.
		throw new NotImplementedException(
				"Distribuição DFe não disponível neste modelo/versão: " + getClass().getName());
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String arg)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Unlike the other messages, this one uses the simple class name.
		throw new NotImplementedException("Consulta Cadastro não disponível em " + getClass().getSimpleName());
	}
}
