/*
 * Adapts one NFE2_00Facade to the NFEFacade interface by wrapping each XMLBeans document it
 * returns in the matching version 2.00 entity class. Most methods forward directly. consultar
 * first registers this adapter with the round-robin SSL socket support, cancelar builds an
 * ECancelamento from loose arguments, and both distribution methods always throw. The versao
 * parameter of the receipt queries is ignored, and getFacadeSVC wraps whatever SVC facade the
 * wrapped facade finds.
 */
package br.com.zenmeren.nfe2_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe2.entidade.xbean.EProcCancNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.EProcInutNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsReciNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsSitNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsStatServ_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetEnviNFe_2_00;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

@Deprecated
public class NFE2_00FacadeAdapter implements NFEFacade {

	/**
	 * This field is the adapter's only state, and most methods read through it, so a null facade
	 * given to the constructor shows up as a NullPointerException on first use.
	 */
	private final NFE2_00Facade facade;

	public NFE2_00FacadeAdapter(final NFE2_00Facade facade) {
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		// Only the inner RetEnviNFe element goes to the wrapper; the receipt, status and
		// cancellation wrappers take the whole document.
		return new ERetEnviNFe_2_00(facade.enviarLote(strLote).getRetEnviNFe());
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// versao is dropped, and the lookup without a UF is used.
		return buscarRespostaLote(protReci);
	}
	@Override
	public RetConsReci buscarRespostaLote(long protReci, final UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_2_00(facade.buscarRespostaLote(protReci, uf));
	}
	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// versao is ignored, so this behaves exactly like the two-argument UF variant.
		return new ERetConsReciNFe_2_00(facade.buscarRespostaLote(protReci, uf));
	}
	@Override
	public RetConsSit consultar(final ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Registers this adapter and the CONSULTA_NF service with the socket factory support
		// before the request is sent; no other method in this class makes that call.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
		return new ERetConsSitNFe_2_00(this.facade.consultar(chaveAcesso).getRetConsSitNFe());
	}

	@Override
	public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Builds the cancellation entity from the access key, the protocol number and the
		// justification, and the assinador goes to the facade with it.
		final ECancelamento cancelamento = new ECancelamento();
		cancelamento.setChaveAcesso(chaveAcesso);
		cancelamento.setNProt(prot);
		cancelamento.setJustificativa(justificativa);
		return new EProcCancNFe_2_00(facade.cancelar(cancelamento, assinador));
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcCancNFe_2_00(facade.cancelarXmlPronto(xml));
	}

	@Override
	public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_2_00(facade.inutilizar(inutilizacao, assinador));
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new ERetConsStatServ_2_00(facade.consultarStatusServico(uf));
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_2_00(facade.inutilizarXmlPronto(xml));
	}

	@Override
	public ProcEventoDFe registrarEvento(final EEventoDFe evento, final AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The cast throws ClassCastException at runtime unless the event is an EEventoNFe.
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFe((EEventoNFe) evento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFeXmlPronto(xml));
	}


	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws NotImplementedException, so the wrapped facade's own distribuicaoDFe is
		// never reached through this adapter.
		throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
	}
	
	@Override
	@Deprecated
	public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
	}
	

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(final UF uf, final ARGS_CONS_CAD tipoArg, final String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The facade's result already has the interface type, so it is returned without wrapping.
		return this.facade.consultarCadastro(uf, tipoArg, argumento);
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// The environment comes from the communication layer, which is the same value the facade's
		// getFacadeSVC uses for its registry lookup.
		return this.facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public NFE2_00Facade getFacade() {
		return this.facade;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Receipt query without a UF; the overload that takes only protReci and versao ends up
		// here as well.
		return new ERetConsReciNFe_2_00(this.facade.buscarRespostaLote(protReci));
	}

	@Override
	public NFE2_00FacadeAdapter getFacadeSVC() {
		// A new adapter is created on every call; when no SVC facade is registered, null is
		// returned.
		NFE2_00Facade facadeSVC = this.facade.getFacadeSVC();
		return facadeSVC == null ? null : new NFE2_00FacadeAdapter(facadeSVC);
	}

}
