/*
 * Adapts an NFCE3_10Facade to the NFEFacade interface. Each supported operation passes its
 * arguments to the wrapped facade and wraps the returned 3.10 XML document in the matching entity
 * class, such as ERetEnviNFe_3_10 or EProcInutNFe_3_10. Cancellation, DFe distribution and
 * registry lookup throw NotImplementedException without calling the facade. Only consultar does
 * extra work: it registers this adapter with the socket factory support before delegating.
 */
package br.com.zenmeren.nfe3_10.facade;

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
import br.com.zenmeren.nfe3_10.entidade.xbean.EProcInutNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsReciNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsSitNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsStatServ_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetEnviNFe_3_10;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Adaptador para usar a facade de NFC-e 3_10 como facade da interface principal
 * 
 * @see NFCE3_10Facade
 * 
 */
public class NFCE3_10FacadeAdapter implements NFEFacade {
	
	/**
	 * The only state the adapter holds. It is set once in the constructor, and every delegating
	 * method and getFacade read it.
	 */
	private final NFCE3_10Facade facade;
	
	public NFCE3_10FacadeAdapter(NFCE3_10Facade facade) {
		super();
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		return new ERetEnviNFe_3_10(facade.enviarLote(strLote));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_3_10(facade.buscarRespostaLote(protReci));
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_3_10(facade.buscarRespostaLote(protReci, uf));
	}

	/**
	 * The versao argument is ignored. The call is the same as the two-argument overload with
	 * protReci and uf, so the version used is the one fixed by the wrapped facade.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciNFe_3_10(facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Registers this adapter and the CONSULTA_NF service with the socket factory support
		// before the request, so the registration is in place while facade.consultar runs. No
		// other method in the adapter does this.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
		// Unlike the other methods, this one unwraps the inner RetConsSitNFe element from the
		// returned document before wrapping it, because ERetConsSitNFe_3_10 is built from that
		// element.
		return new ERetConsSitNFe_3_10(facade.consultar(chaveAcesso).getRetConsSitNFe());
	}

	@Override
	@Deprecated
	public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws, whatever the arguments. The wrapped facade's cancelar is never reached
		// through this adapter.
		throw new NotImplementedException("Cancelamento de NFE n\u00e3o suportado na vers\u00e3o 3.10");
	}

	@Override
	@Deprecated
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Same as the other cancel method: it throws at once and leaves the XML unread.
		throw new NotImplementedException("Cancelamento de NFE n\u00e3o suportado na vers\u00e3o 3.10");
	}

	@Override
	public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Signing happens inside the facade with the given assinador. The adapter only wraps the
		// returned ProcInutNFe document.
		return new EProcInutNFe_3_10(facade.inutilizar(inutilizacao, assinador));
		
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new ERetConsStatServ_3_10(facade.consultarStatusServico(uf));
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcInutNFe_3_10(facade.inutilizarXmlPronto(xml));
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// An event that is not an EEventoNFe fails here with ClassCastException.
		return new EProcEventoNFe_2_00(facade.registrarEventoNFe((EEventoNFe) evento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The facade returns the 2.00 event document type even for this 3.10 layout, so the result
		// is wrapped in EProcEventoNFe_2_00.
		return new EProcEventoNFe_2_00(facade.registrarEventoNFeXmlPronto(xml));
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Distribution is not offered here. The message uses getClass().getSimpleName(), so a
		// subclass reports its own name.
		throw new NotImplementedException("Distribuicao DFe n\u00e3o dispon\u00edvel em " + getClass().getSimpleName());
	}
	
	@Override
	@Deprecated
	public RetDistDFe distribuicaoDFe(DistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Distribuicao DFe n\u00e3o dispon\u00edvel em " + getClass().getSimpleName());
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) 
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Registry lookup is likewise not offered, and the arguments are never examined.
		throw new NotImplementedException("Consulta Cadastro n\u00e3o dispon\u00edvel em " + getClass().getSimpleName());
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// The environment comes from the communication object, not from getAmbienteConfig. This is
		// the amb value given when the facade was built, for example PRODUCAO for the production
		// facades the static initializer builds for each UF.
		return facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public NFCE3_10Facade getFacade() {
		return facade;
	}
	
	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// Like the overload that takes versao and uf, this ignores versao and behaves exactly like
		// buscarRespostaLote(protReci).
		return new ERetConsReciNFe_3_10(facade.buscarRespostaLote(protReci));
	}

	@Override
	public MEFacade<?> getFacadeSVC() {
		// NFCE3_10Facade.getFacadeSVC always throws NotImplementedException, so this method always
		// throws too. The new adapter is never constructed.
		return new NFCE3_10FacadeAdapter(facade.getFacadeSVC());
	}
}
