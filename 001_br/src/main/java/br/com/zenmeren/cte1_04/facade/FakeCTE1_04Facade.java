/*
 * Builds a CT-e 1.04 situation-query answer in memory instead of calling a remote service, so
 * `MEFacade` callers get an authorized-looking result for any access key. Only `consultar`
 * produces data. It fills a `TRetConsSitCTe` envelope and one protocol entry from the access key
 * and a homologated-authorization message, then wraps the envelope in `ERetConsSitCTe_1_04`. Most
 * other operations throw `NotImplementedException`. No state is shared between calls except the
 * logger.
 */
package br.com.zenmeren.cte1_04.facade;

import br.com.zenmeren.cte1_04.entidade.xbean.ERetConsSitCTe_1_04;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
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
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetConsCadContribuinte;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlDistDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.dist.IXmlRetDistDFe;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte1_04.TAmb;
import br.inf.portalfiscal.cte1_04.TCodUfIBGE;
import br.inf.portalfiscal.cte1_04.TProtCTe;
import br.inf.portalfiscal.cte1_04.TRetConsSitCTe;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class FakeCTE1_04Facade implements MEFacade {

	/**
	 * Per-instance log4j logger. It is only used to trace the start of `consultar`.
	 */
	private final Logger LOGGER = Logger.getLogger(FakeCTE1_04Facade.class);
	
	@Override
	public RetEnvi enviarLote(String strLoteNFEs) throws FalhaComunicacaoException, FalhaTransmissaoException,
			LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException
	{
		throw new NotImplementedException("");
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		
		// `chaveAcesso` is dereferenced here first, so a null key fails with
		// `NullPointerException` before any XML is built.
		LOGGER.debug("Iniciando uma consulta fake para a chave de acesso "+chaveAcesso.getNoMask());
		// `setDocumentType` makes the new instance a `RetConsSitCTeDocument`, so
		// `addNewRetConsSitCTe` creates the root element of that schema.
		RetConsSitCTeDocument retDoc = RetConsSitCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsSitCTeDocument.type));
		TRetConsSitCTe tret = retDoc.addNewRetConsSitCTe();
		// One `Mensagem` supplies the status code and description for both the envelope and the
		// protocol, so the two always report the same `cStat` and `xMotivo`.
		Mensagem cstat = MensagemBuilder.mensagemAutorizacaoHomologada();
		tret.setCStat(cstat.getCodigoString());
		// `cUF` is the IBGE code string of the emitter's UF, as read from the access key.
		tret.setCUF(TCodUfIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
		// The envelope and the protocol below are given the same `TAmb` constant and the same
		// application version string.
		tret.setTpAmb(TAmb.X_1);
		tret.setVerAplic("FAKE-OOBJ-FACADE");
		tret.setVersao("1.04");
		tret.setXMotivo(cstat.getDescricao());
		
		// Exactly one protocol entry is added, and it is keyed by the same unmasked access key
		// that was queried.
		TProtCTe.InfProt inf = tret.addNewProtCTe().addNewInfProt();
		inf.setChCTe(chaveAcesso.getNoMask());
		inf.setCStat(cstat.getCodigoString());
		// The receipt time is the current time at each call, so two queries for the same key
		// return different `dhRecbto` values.
		inf.setDhRecbto(Calendar.getInstance());
		try {
			// The digest value is the UTF-8 bytes of a fixed string, identical for every key.
			// UTF-8 is always supported by the JVM, so the catch only satisfies the checked
			// exception and rethrows it unchecked.
			inf.setDigVal("WoHv1w+4/jiu4IdHIWN1/BPa9Yo=".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The protocol number is the emitter's IBGE code string followed by a fixed suffix. For a
		// code string `"35"` it becomes `"350000000000001"`.
		inf.setNProt(chaveAcesso.getUfEmitente().getCodIbgeString() + "0000000000001");
		inf.setTpAmb(TAmb.X_1);
		inf.setVerAplic("FAKE-OOBJ-FACADE");
		inf.setXMotivo(cstat.getDescricao());
		
		// The envelope element, not the enclosing document, is handed to the wrapper that serves
		// as the returned `RetConsSit`.
		return new ERetConsSitCTe_1_04(tret);
	}

	@Override
	public ProcCanc cancelar(ChaveAcesso chME, long prot,
			String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizar(Inut einut, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException{
		throw new NotImplementedException("");
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		throw new NotImplementedException("");
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		throw new NotImplementedException("");
	}

	@Override
	public Object getFacade() {
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
			throws LoteRejeitadoException, FalhaComunicacaoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		return null;
	}
	
	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The message uses the runtime class name, so a subclass reports its own name rather than
		// this one.
		throw new NotImplementedException("Distribuicao DFe não disponível em " + getClass().getSimpleName());
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Consulta Cadastro não disponível em " + getClass().getSimpleName());
	}

	@Override
	public MEFacade getFacadeSVC() {
		return null;
	}
}
