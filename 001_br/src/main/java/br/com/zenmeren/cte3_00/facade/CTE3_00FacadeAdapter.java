/*
 * Adapts a version-3.00 CT-e facade to the generic CTEFacade interface. Each call is forwarded to
 * the wrapped CTE3_00Facade, and the raw response is wrapped in the matching version-3.00 entity
 * type. The receipt and situation queries first register this adapter and the service with
 * RoundRobinLimitingSSLSocketFactorySupport, then make the forwarded call. Environment,
 * configuration and contingency lookups are read straight from the wrapped facade.
 */
package br.com.zenmeren.cte3_00.facade;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte.facade.CTEFacade;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteConfig;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcEventoCTe_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcInutCTe_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ERetConsReciCTe_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ERetConsSitCTe_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ERetConsStatServ_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ERetEnviCTe_3_00;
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

public class CTE3_00FacadeAdapter implements CTEFacade {

  /**
   * Every forwarding method and getter reads this field, and getFacade returns it unwrapped.
   */
  private final CTE3_00Facade facade;

  /**
   * There is no null check, so a null facade only fails on the first forwarded call.
   */
  public CTE3_00FacadeAdapter(CTE3_00Facade facade) {
    this.facade = facade;
  }

  @Override
  public RetEnvi enviarLote(String strLote) throws FalhaComunicacaoException,
      FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException,
      RespostaInvalidaException {
    // The lot goes to the wrapped facade without any socket-factory registration, unlike the
    // receipt and situation queries below.
    return new ERetEnviCTe_3_00(facade.enviarLote(strLote));
  }

  @Override
  public RetConsReci buscarRespostaLote(long protReci, String versao)
      throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
      TimeoutProcessamentoLoteException {

    // Marks this adapter and the receipt-return service as current in the socket-factory support
    // before the request is made, so the registration is in place when the forwarded call runs.
    RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this,
        CTE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO);

    return new ERetConsReciCTe_3_00(facade.buscarRespostaLote(protReci, versao));
  }

  @Override
  public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
      throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
      TimeoutProcessamentoLoteException {

    // Same registration as the two-argument overload, plus an extra true flag; the UF is passed on
    // unchanged.
    RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this,
        CTE3_00AmbienteConfig.SERVICOS.RET_RECEPCAO, Boolean.valueOf(true));

    return new ERetConsReciCTe_3_00(facade.buscarRespostaLote(protReci, versao, uf));
  }

  @Override
  public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
      RespostaInvalidaException {

    RoundRobinLimitingSSLSocketFactorySupport.setFacadeCorrente(this,
        CTeAmbienteConfig.SERVICOS.CONSULTA_CT);

    // The wrapped facade returns a document, and only its inner retConsSitCTe element goes into
    // the entity; the service constant here comes from the generic CTeAmbienteConfig.
    return new ERetConsSitCTe_3_00(facade.consultar(chaveAcesso).getRetConsSitCTe());
  }


  @Override
  public ProcInut inutilizar(Inut inutilizacao, AssinaturaME assinador)
      throws FalhaComunicacaoException, RespostaInvalidaException {
    return new EProcInutCTe_3_00(facade.inutilizar(inutilizacao, assinador));
  }

  @Override
  public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException,
      RespostaInvalidaException {
    return new ERetConsStatServ_3_00(facade.consultarStatusServico(uf));
  }

  @Override
  public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
      RespostaInvalidaException {
    return new EProcInutCTe_3_00(facade.inutilizarXmlPronto(xml));
  }

  @Override
  public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador)
      throws FalhaComunicacaoException, RespostaInvalidaException {
    // Goes to the CT-e-specific event method, so any per-event adjustment is made by the wrapped
    // facade.
    return new EProcEventoCTe_3_00(facade.registrarEventoCTe(evento, assinador));
  }

  @Override
  public ProcEventoDFe registrarEventoXmlPronto(String xml)
      throws FalhaComunicacaoException, RespostaInvalidaException {
    // An already-built event XML string is forwarded to the wrapped facade's ready-XML method, and
    // the processed-event document it returns is wrapped.
    return new EProcEventoCTe_3_00(facade.registrarEventoNFeXmlPronto(xml));
  }

  @Override
  public CTE3_00FacadeAdapter getFacadeSVC() {
    // The wrapped facade chooses the contingency counterpart. A null result stays null; otherwise
    // each call creates a new adapter, so two calls never return the same instance.
    CTE3_00Facade facadeSVC = facade.getFacadeSVC();
    return facadeSVC == null ? null : new CTE3_00FacadeAdapter(facadeSVC);
  }

  @Override
  public IAmbienteConfig getAmbienteConfig() {
    return facade.getAmbienteConfig();
  }

  @Override
  public TIPO_AMBIENTE getTipoAmbiente() {
    // The environment is read from the wrapped facade's communication layer, not from its ambiente
    // config.
    return facade.getNcomunicacao().getAmbiente();
  }

  @Override
  public CTE3_00Facade getFacade() {
    return facade;
  }
  
	@Override
	public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa,
			AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return null;
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		return null;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException,
			FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		return null;
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Always throws, so registry queries cannot be served through this adapter; the message
		// names the runtime class.
		throw new NotImplementedException("Consulta Cadastro não disponível em " + getClass().getSimpleName());
	}
}
