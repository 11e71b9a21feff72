/*
 * Adapts a version 4.00 consumer-invoice facade to the NFEFacade interface. Each supported
 * operation is forwarded to the wrapped facade, and the raw XML document it returns is wrapped in
 * a 4.00 entity such as ERetEnviNFe_4_00 or ERetConsReciNFe_4_00 that the interface's return types
 * accept. Cancellation, DFe distribution and taxpayer-registry lookup throw
 * NotImplementedException instead of forwarding. Environment queries are read from the wrapped
 * facade. The contingency facade is also taken from it and rewrapped in a new adapter, so callers
 * keep getting the interface.
 */
package br.com.zenmeren.nfe4_00.facade;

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
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.nfe.facade.NFEFacade;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.nfe4_00.entidade.xbean.EProcInutNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsReciNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsSitNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsStatServ_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetEnviNFe_4_00;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class NFCE4_00FacadeAdapter  implements NFEFacade 
{
	/**
	 * Does all the real work; set once in the constructor and handed out unchanged by getFacade.
	 */
	private final NFCE4_00Facade facade;

	public NFCE4_00FacadeAdapter(NFCE4_00Facade facade) 
	{
		this.facade = facade;
	}
	
	@Override
	public RetEnvi enviarLote(String strLote) 
		throws FalhaComunicacaoException, FalhaTransmissaoException,
		LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException
	{
		// Wrapping turns the wrapped facade's raw response into the RetEnvi type the interface
		// requires; every exception from the send passes through unchanged, since nothing here
		// catches.
		return new ERetEnviNFe_4_00(this.facade.enviarLote(strLote));		
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) 
		throws LoteRejeitadoException, FalhaComunicacaoException,
		RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
		return new ERetConsReciNFe_4_00(this.facade.buscarRespostaLote(protReci));
	}
	
	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) 
		throws LoteRejeitadoException, FalhaComunicacaoException,
		RespostaInvalidaException, TimeoutProcessamentoLoteException 
	{
		return new ERetConsReciNFe_4_00(this.facade.buscarRespostaLote(protReci,uf));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) 
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException 
	{
		// The versao argument is not passed on; the lookup uses only the receipt number and state,
		// exactly as the two-argument overload does.
		return new ERetConsReciNFe_4_00(this.facade.buscarRespostaLote(protReci,uf));
	}
	
	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) 
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		// Registers this adapter with the CONSULTA_NF service on the socket-factory support before
		// the request is made; no other method in this adapter makes this call.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);	
		// Only the RetConsSitNFe element of the returned document is wrapped, not the whole
		// document.
		return new ERetConsSitNFe_4_00(this.facade.consultar(chaveAcesso).getRetConsSitNFe());
	}

	@Deprecated
	@Override
	public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa,
			AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws, whatever the arguments, without contacting any service; the same holds
		// for cancelarXmlPronto below.
		throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.10");
	}

	@Deprecated
	@Override
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException{
		throw new NotImplementedException("Cancelamento de NFE não suportado na versão 3.10");
	}

	@Override
	public ProcInut inutilizar(Inut einut, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_4_00(this.facade.inutilizar(einut, assinador));
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new ERetConsStatServ_4_00(this.facade.consultarStatusServico(uf));
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException{
		return new EProcInutNFe_4_00(this.facade.inutilizarXmlPronto(xml));
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException 
	{				
		// The cast requires an EEventoNFe; any other EEventoDFe subtype fails with
		// ClassCastException before anything reaches the wrapped facade.
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFe((EEventoNFe)evento, assinador));
	}
	


	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcEventoNFe_2_00(this.facade.registrarEventoNFeXmlPronto(xml));
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Both distribution overloads and consultaCadastro throw at once, with the runtime class's
		// simple name in the message, so a subclass reports its own name.
		throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
	}	
	
	@Deprecated
	@Override
	public RetDistDFe distribuicaoDFe(DistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf,
			ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException { 
		throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// Read from the wrapped facade's communication object rather than from its ambiente
		// config.
		return this.facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public NFCE4_00Facade getFacade() {
		return this.facade;
	}

	@Override
	public RetConsReci buscarRespostaLote(long clienteNroReciDfe, String versao)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// As in the three-argument overload, versao is ignored and only the receipt number goes to
		// the wrapped facade.
		return new ERetConsReciNFe_4_00(this.facade.buscarRespostaLote(clienteNroReciDfe));
	}

	@Override
	public MEFacade<?> getFacadeSVC() 
	{		
		// A new adapter is created on every call, wrapping whatever contingency facade the wrapped
		// facade returns.
		return new NFCE4_00FacadeAdapter(this.facade.getFacadeSVC());
	}
}
