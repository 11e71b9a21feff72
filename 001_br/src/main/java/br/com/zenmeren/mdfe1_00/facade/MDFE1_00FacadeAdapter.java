/*
 * Adapts MDFE1_00Facade to the MDFEFacade interface: each method calls the facade and wraps the
 * raw result in the matching 1.00 entity class. Parse errors from the wrappers become
 * RespostaInvalidaException, so callers only see the exceptions the interface declares. Overloads
 * that take a version string ignore it. Cancellation, invalidation and registry lookup throw
 * NotImplementedException, while getFacadeSVC returns null.
 */
package br.com.zenmeren.mdfe1_00.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.facade.socketfatory.RoundRobinLimitingSSLSocketFactorySupport;
import br.com.zenmeren.mdfe.facade.MDFEFacade;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcEventoMDFe_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsMDFeNaoEnc_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsReciMDFe_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsSitMDFe_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsStatServMDFe_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetEnviMDFe_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.RetConsMDFeNaoEnc;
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
import br.com.zenmeren.model.xml.wrapper.mdfe.dist.V100.XmlWrapperDistMDFeFactoryV100;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.nfe2.client.ambiente.NFE2AmbienteConfig;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

public class MDFE1_00FacadeAdapter implements MDFEFacade {

	/**
	 * Every call goes through this one facade, so the adapter serves whichever state and
	 * environment that facade was built for.
	 */
	private final MDFE1_00Facade facade;

	public MDFE1_00FacadeAdapter(final MDFE1_00Facade facade) {
		this.facade = facade;
	}

	@Override
	public RetEnvi enviarLote(final String strLote)
			throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		// Unwraps the inner RetEnviMDFe element before wrapping it, whereas the receipt and status
		// methods hand the whole document to their wrappers.
		return new ERetEnviMDFe_1_00(this.facade.enviarLote(strLote).getRetEnviMDFe());
	}

	@Override
	public RetConsReci buscarRespostaLote(final long protReci)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciMDFe_1_00(this.facade.buscarRespostaLote(protReci));
	}

	@Override
	public RetConsReci buscarRespostaLote(final long protReci, final UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return new ERetConsReciMDFe_1_00(this.facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsReci buscarRespostaLote(final long protReci, final String versao, final UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// versao is ignored; only protReci and uf reach the facade.
		return new ERetConsReciMDFe_1_00(this.facade.buscarRespostaLote(protReci, uf));
	}

	@Override
	public RetConsSit consultar(final ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Calls setFacadeCorrente with this adapter and the CONSULTA_NF service just before the
		// query; no other method here makes that call.
		RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this, NFE2AmbienteConfig.SERVICOS.CONSULTA_NF);
		return new ERetConsSitMDFe_1_00(this.facade.consultar(chaveAcesso).getRetConsSitMDFe());
	}

	@Override
	public RetConsMDFeNaoEnc consultaMDFeNaoEnc(final ConsMDFeNaoEnc consMDFeNaoEnc) throws FalhaComunicacaoException, RespostaInvalidaException {
		try {
			// Here the facade returns raw XML text. The wrapper constructor parses it, and any
			// XbeanParseException is rethrown as RespostaInvalidaException with the cause kept.
			return new ERetConsMDFeNaoEnc_1_00(this.facade.consultarNaoEncerradas(consMDFeNaoEnc));
		} catch (final XbeanParseException e) {
			throw new RespostaInvalidaException(e);
		}
	}

	@Override
	public RetConsStatServ consultarStatusServico(final UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		return new ERetConsStatServMDFe_1_00(this.facade.consultarStatusServico(uf));
	}

	@Override
	public ProcEventoDFe registrarEvento(final EEventoDFe evento, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcEventoMDFe_1_00(this.facade.registrarEvento(evento, assinador));
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(final String xmlEventoString)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return new EProcEventoMDFe_1_00(this.facade.registrarEventoXmlPronto(xmlEventoString));
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return this.facade.getAmbienteConfig();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// Read from the communication object rather than from the environment config.
		return this.facade.getNcomunicacao().getAmbiente();
	}

	@Override
	public MDFE1_00Facade getFacade() {
		return this.facade;
	}

	@Override
	public MEFacade<?> getFacadeSVC() {
		// Returns null instead of throwing, unlike MDFE1_00Facade.getFacadeSVC, so callers must
		// check for null.
		return null;
	}

	@Override
	public ProcCanc cancelar(final ChaveAcesso chME, final long prot, final String justificativa, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// This and the next three methods always throw: this adapter offers neither cancellation
		// nor invalidation for MDF-e.
		throw new NotImplementedException("nao disponivel para MDF-e");
	}

	@Override
	public ProcCanc cancelarXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("nao disponivel para MDF-e");
	}

	@Override
	public ProcInut inutilizar(final Inut einut, final AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("nao disponivel para MDF-e");
	}

	@Override
	public ProcInut inutilizarXmlPronto(final String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("nao disponivel para MDF-e");
	}

	@Override
	public RetConsReci buscarRespostaLote(final long protReci, final String versao)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// versao is dropped, and the call goes to the overload that takes no UF.
		return buscarRespostaLote(protReci);
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(final IXmlDistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// The reply text is fetched first, so communication failures surface before any parsing.
		// The factory then picks the return wrapper from the request's document type, with null as
		// its second argument, and any wrapper error becomes RespostaInvalidaException.
		final String xmlRet = this.facade.distribuicaoDFe(distDFe);
		try {
			return XmlWrapperDistMDFeFactoryV100.getInstance()
					.getXmlRetDistDFe(distDFe.getDocumentoInteressadoType(), null, xmlRet);
		} catch (final XmlWrapperException ex) {
			throw new RespostaInvalidaException(ex);
		}
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(final UF uf, final ARGS_CONS_CAD tipoArg, final String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws; the message uses the runtime class name, so a subclass reports its own
		// name.
		throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
	}

}
