/*
 * Presents the deprecated CTE1_02Facade through the version-neutral CTEFacade interface. Each
 * supported call is forwarded to the wrapped facade, and the typed document it returns is wrapped
 * in the matching 1.02 entity so callers see the generic return types. The versao and UF arguments
 * are dropped, because the wrapped facade already belongs to one UF and environment. Operations
 * with no 1.02 counterpart either throw NotImplementedException or return null.
 */
package br.com.zenmeren.cte1_02.facade;

import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte1_02.entidade.xbean.EProcCancCTe_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.EProcInutCTe_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.ERetConsReciCTe_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.ERetConsSitCTe_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.ERetConsStatServ_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.ERetEnviCTe_1_02;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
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
import br.inf.portalfiscal.cte.RetConsSitCTeDocument;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

@Deprecated
public class CTE1_02FacadeAdapter implements CTEFacade {

    /**
     * Every delegating method dereferences this field without a check, so a null facade makes each
     * call throw NullPointerException.
     */
    private final CTE1_02Facade facade;

    public CTE1_02FacadeAdapter(CTE1_02Facade facade) {
        this.facade = facade;
    }

    @Override
    public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException,
            FalhaTransmissaoException, LoteRejeitadoException,
            ErroNaoCatalogadoException, RespostaInvalidaException {
        return new ERetEnviCTe_1_02(facade.enviarLote(strLote));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // versao is ignored because the wrapped facade speaks only version 1.02.
        return new ERetConsReciCTe_1_02(facade.buscarRespostaLote(protReci));
    }

    @Override
    public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
            throws LoteRejeitadoException, FalhaComunicacaoException,
            RespostaInvalidaException, TimeoutProcessamentoLoteException {
        // The uf argument is dropped as well; the receipt is looked up in the UF and environment
        // of the wrapped facade.
        return new ERetConsReciCTe_1_02(facade.buscarRespostaLote(protReci));
    }

    @Override
    public RetConsSit consultar(ChaveAcesso chaveAcesso)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        RetConsSitCTeDocument ret = facade.consultar(chaveAcesso);
        // Unlike the other methods, this one unwraps the inner RetConsSitCTe element before
        // wrapping it. A null document would throw NullPointerException here.
        return new ERetConsSitCTe_1_02(ret.getRetConsSitCTe());
    }

    @Override
    public ProcCanc cancelar(ChaveAcesso chaveAcesso, long prot,
            String justificativa, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // Builds the entity from the separate arguments so that the facade's ECancelamento-based
        // cancelar can be reused. Only the key, protocol and justification are set.
        ECancelamento cancelamento = new ECancelamento();
        cancelamento.setChaveAcesso(chaveAcesso);
        cancelamento.setNProt(prot);
        cancelamento.setJustificativa(justificativa);
        return new EProcCancCTe_1_02(facade.cancelar(cancelamento, assinador));
    }

    @Override
    public ProcCanc cancelarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        return new EProcCancCTe_1_02(facade.cancelarXmlPronto(xml));
    }

    @Override
    public ProcInut inutilizar(Inut inut, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The signer is passed through unchanged; the facade decides how to use it.
        return new EProcInutCTe_1_02(facade.inutilizar(inut, assinador));
    }

    @Override
    public RetConsStatServ consultarStatusServico(UF uf)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // The uf argument is forwarded, not dropped, because the wrapped facade accepts it.
        return new ERetConsStatServ_1_02(facade.consultarStatusServico(uf));
    }

    @Override
    public ProcInut inutilizarXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // Throws instead of returning null, so a caller cannot mistake the missing feature for an
        // empty result.
        throw new NotImplementedException(
                "Inutilizacao de cte nao implementada no bureau");
    }

    @Override
    public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        // Events are not part of this version, so both event methods fail the same way.
        throw new NotImplementedException(
                "Registro de Evento de NF-e não implementado para modelo CT-e");
    }

    @Override
    public ProcEventoDFe registrarEventoXmlPronto(String xml)
            throws FalhaComunicacaoException, RespostaInvalidaException {
        throw new NotImplementedException(
                "Registro de Evento de NF-e não implementado para modelo CT-e");
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
        return facade.getAmbienteConfig();
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        // The environment is read from the communication layer that sends the requests, not from
        // the environment config.
        return facade.getNcomunicacao().getAmbiente();
    }

    @Override
    public CTE1_02Facade getFacade() {
        return facade;
    }

	/**
	 * Unlike the overloads that take versao, this one returns null without calling the facade.
	 * Callers that need a result must use those overloads.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	/**
	 * Same null result as the overload above. Only the versao-bearing variants reach the service.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	@Override
	public MEFacade<?> getFacadeSVC() {
		// Returns null, whereas CTE1_02Facade.getFacadeSVC throws. Through the interface, the
		// absence of SVC shows up as a null return.
		return null;
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// getSimpleName reports the runtime class, so a subclass's name appears in the message.
		throw new NotImplementedException(String.format("Distribuicao DFe não disponível em %s", this.getClass().getSimpleName()));
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		// Fails the same way as distribuicaoDFe, naming the runtime class in the message.
		throw new NotImplementedException(String.format("Consulta Cadastro não disponível em %s", this.getClass().getSimpleName()));
	}

}
