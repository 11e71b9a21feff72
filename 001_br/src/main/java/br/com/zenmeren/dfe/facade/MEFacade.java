/*
 * Full ME facade contract, generic over the XML interface type. On top of the synchronous send it
 * adds asynchronous lot sending, receipt lookups, status queries by access key, cancellation,
 * number invalidation, event registration, service status, DFe distribution and taxpayer registry
 * lookup. Cancellation, invalidation and events each come in two forms: one builds the request
 * from entities with an AssinaturaME, and one takes ready XML. Getters expose the environment
 * config, the environment type, the SVC facade and the underlying facade object.
 */
package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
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

/**
 * @param <I> tipo de interface do XML
 *
 */
public interface MEFacade<I> extends IMEFacadeSinc {
	
	// ____________________________________ Envio de Lote
	RetEnvi enviarLote(String strLote)
			throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException;
	
	// ____________________________________ Busca do Lote
	RetConsReci buscarRespostaLote(final long numeroRecibo) 
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException;
	/**
	 * The overloads differ only in whether a UF, a version string or both are passed along with
	 * the receipt number.
	 */
	RetConsReci buscarRespostaLote(final long numeroRecibo, final UF uf) 
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException;
	RetConsReci buscarRespostaLote(final long numeroRecibo, String versao) 
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException;
	RetConsReci buscarRespostaLote(final long numeroRecibo, final String versao, final UF uf) 
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, TimeoutProcessamentoLoteException;

	// ____________________________________ Consultar
	RetConsSit consultar(ChaveAcesso chaveAcesso) 
			throws FalhaComunicacaoException, RespostaInvalidaException;
	
	// ____________________________________ Cancelamento
	ProcCanc cancelar(ChaveAcesso chaveAcesso, long sequencia, String motivo, AssinaturaME assinatura)
			throws FalhaComunicacaoException, RespostaInvalidaException;
	/**
	 * Takes finished XML instead of the access key, sequence, reason and AssinaturaME, so no
	 * entity is built by the caller.
	 */
	ProcCanc cancelarXmlPronto(String xml) 
			throws FalhaComunicacaoException, RespostaInvalidaException;
	
	// ____________________________________ Inutilizacao
	ProcInut inutilizar(Inut inut, AssinaturaME assinatura)
			throws FalhaComunicacaoException, RespostaInvalidaException;
	/**
	 * Same split as cancellation: a ready XML string replaces the Inut entity and AssinaturaME.
	 */
	ProcInut inutilizarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException;
	
	// ____________________________________ Registrar Evento	
	ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinatura) 
			throws FalhaComunicacaoException, RespostaInvalidaException;
	/**
	 * A ready XML string replaces the EEventoDFe entity and AssinaturaME.
	 */
	ProcEventoDFe registrarEventoXmlPronto(String xml) 
			throws FalhaComunicacaoException, RespostaInvalidaException;

	
	// ____________________________________ Consultar Status
	RetConsStatServ consultarStatusServico(UF uf)
			throws FalhaComunicacaoException, RespostaInvalidaException;
	
	// ____________________________________ Distribuicao DFe e Consulta Cadastro
	IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe xmlDistDFe) 
			throws FalhaComunicacaoException, RespostaInvalidaException;

	/**
	 * The lookup is selected by UF plus an ARGS_CONS_CAD argument, with conteudoConsulta as the
	 * value searched for.
	 */
	IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD consCad, String conteudoConsulta) 
			throws FalhaComunicacaoException, RespostaInvalidaException;
	
	// ____________________________________ Getters
	IAmbienteConfig getAmbienteConfig();
	
	/**
	 * Typed with a wildcard, so the SVC facade's XML interface type need not match this facade's.
	 */
	MEFacade<?> getFacadeSVC();
	
	TIPO_AMBIENTE getTipoAmbiente();
	
	/**
	 * Typed as Object, so callers must cast to use the wrapped facade.
	 */
	Object getFacade();

}
