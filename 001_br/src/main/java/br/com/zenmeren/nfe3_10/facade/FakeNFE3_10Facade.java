/*
 * Answers NFe 3.10 webservice calls with canned replies built locally as XmlBeans documents,
 * without contacting any service. enviarLote parses the submitted batch and echoes the cUF and
 * tpAmb of its first NFe in a batch-received reply. buscarRespostaLote and the two consultar
 * methods build processed or authorized replies from the class constants and the given key. Each
 * reply pairs cStat with xMotivo from the same MensagemBuilder message. No lote is stored between
 * calls, so calls may come in any order and each builds a fresh document. The remaining interface
 * methods throw NotImplementedException.
 */
package br.com.zenmeren.nfe3_10.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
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
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsReciNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsSitNFe_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetEnviNFe_3_10;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TProtNFe;
import br.inf.portalfiscal.nfe3_10.TRetCancNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsReciNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsSitNFe;
import br.inf.portalfiscal.nfe3_10.TRetEnviNFe;
import br.inf.portalfiscal.nfe3_10.TVerConsSitNFe;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Implementacao "falsa" da fachada do webservice de NFE.
 */
public class FakeNFE3_10Facade 
	implements MEFacade
{
	/**
	 * Written into the verAplic element of every reply this class builds, at both return and
	 * protocol level.
	 */
	public static final String VER_APLIC = "FAKE-OOBJ-FACADE";
	/**
	 * Versao attribute used only by buscarRespostaLote; consultar sets its version through the
	 * schema enum instead.
	 */
	public static final String VERSAO = "3.10";

	/**
	 * Fixed digVal for every protocol; it is not derived from any NFe content.
	 */
	public static final String DIG_VAL = "WoHv1w+4/jiu4IdHIWN1/BPa9Yo=";
	
	/**
	 * Key reported by buscarRespostaLote whatever lote was sent, since enviarLote keeps nothing to
	 * look up.
	 */
	public static final String CHAVE_ACESSO = "5213070000000000000055000000000000000000000000";
	/**
	 * Suffix appended to a UF code to form nRec and nProt, e.g. "52" + this value gives
	 * "520000000000001", 15 characters.
	 */
	public static final String N_PROT = "0000000000001";
	
	private static final Logger LOGGER =
		Logger.getLogger( FakeNFE3_10Facade.class );

	private static final String METODO_SETDHRECBTO = "setDhRecbto";
	
	/**
	 * Only the Ide of the first NFe is read; the batch is parsed and then discarded. None of the
	 * declared checked exceptions is thrown here.
	 */
	@Override
	public RetEnvi enviarLote(String strLoteNFEs)
		throws FalhaComunicacaoException,
			FalhaTransmissaoException,
			LoteRejeitadoException,
			ErroNaoCatalogadoException,
			RespostaInvalidaException
	{
		LOGGER.info( "Iniciando um envio fake para NFe 3.10 de lote..." );

		EnviNFeDocument envi;
		try {
			
			XmlOptions xmlOpts = new XmlOptions();
			// Sets the document type so the text is parsed as an EnviNFe document.
			xmlOpts.setDocumentType( EnviNFeDocument.type );
			
			envi = EnviNFeDocument.Factory.parse(strLoteNFEs, xmlOpts);

			xmlOpts = null;
			
		} catch (XmlException e) {
			// Malformed XML surfaces as an unchecked RuntimeException rather than as
			// RespostaInvalidaException or another declared type.
			throw new RuntimeException(e);
		}

		// An EnviNFe with no NFe makes the [0] access throw ArrayIndexOutOfBoundsException.
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray()[0].getInfNFe().getIde();
		
		RetEnviNFeDocument ret = RetEnviNFeDocument.Factory.newInstance(
			new XmlOptions()
			.setDocumentType( RetEnviNFeDocument.type ) );

		// Both cStat and xMotivo below come from this one message, so code and text always match.
		Mensagem mensagem = MensagemBuilder.mensagemLoteRecebido(
			null, MODELO_ME.NFE );
			
		TRetEnviNFe tret =
			ret.addNewRetEnviNFe();
		tret.setCStat(
			mensagem.getCodigoString() );
		tret.setCUF(ide.getCUF());
		// Uses Date.toString() of the current time, unlike the other replies, which set the
		// receipt time through DataRecebimentoSetterUtil.
		tret.setDhRecbto(
			Calendar.getInstance().getTime().toString() );
		tret.setTpAmb(
			ide.getTpAmb() );
		tret.setVerAplic(
			VER_APLIC );
		tret.setXMotivo(
			mensagem.getDescricao() );

		// InfRec
		br.inf.portalfiscal.nfe3_10.TRetEnviNFe.InfRec inf =
			tret.addNewInfRec();
		// Receipt number is the NFe's cUF plus N_PROT; cUF 52 gives "520000000000001". tMed is
		// always "1".
		inf.setNRec(ide.getCUF().toString() + N_PROT);
		inf.setTMed("1");

		return new ERetEnviNFe_3_10(ret);
	}

	private static Method metodoSetDhRecbto = null;
	/**
	 * protReci is only echoed in nRec and the log, and versao is only logged. Every call returns a
	 * processed lote holding one authorized protocol for CHAVE_ACESSO.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao)
		throws LoteRejeitadoException,
			FalhaComunicacaoException,
			RespostaInvalidaException,
			TimeoutProcessamentoLoteException
	{
		LOGGER.info( "Iniciando uma busca fake de NFe " + versao + " por resposta de lote para o protocolo " + protReci );

		RetConsReciNFeDocument retDoc =
			RetConsReciNFeDocument.Factory.newInstance(
				new XmlOptions()
				.setDocumentType(
					br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument.type ) );
		TRetConsReciNFe tret =
			retDoc.addNewRetConsReciNFe();

		Mensagem mensagem =
			MensagemBuilder.mensagemLoteProcessado(
				null, MODELO_ME.NFE );
		
		// A second message because the lote-level status and the protocol-level status carry
		// different codes.
		Mensagem mensagemAutorizacaoHomologada =
			MensagemBuilder.mensagemAutorizacaoHomologada(
				null, MODELO_ME.NFE );
		
		tret.setCStat(
			mensagem.getCodigoString() );
		tret.setCUF(
			TCodUfIBGE.X_52 );
		// Concatenating with "" turns the long into its decimal text, e.g. 123 becomes "123".
		tret.setNRec(
			protReci + "" );
		tret.setTpAmb(
			TAmb.X_1 );
		tret.setVerAplic(
			VER_APLIC );
		tret.setVersao(
			VERSAO );
		tret.setXMotivo(
			mensagem.getDescricao() );

		TProtNFe tprot = tret.addNewProtNFe();
		tprot.setVersao(VERSAO);

		// InfoProt
		TProtNFe.InfProt inf = tprot.addNewInfProt();
		inf.setChNFe(CHAVE_ACESSO);
		inf.setCStat( mensagemAutorizacaoHomologada.getCodigoString() );
		// Takes inf's runtime class along with the current time and the system time zone to fill
		// the protocol's receipt time.
		DataRecebimentoSetterUtil.setDhRecebimento(
			inf, inf.getClass(), new Date(),
			Timezone.getTimezoneSistema() );
		// Stores the UTF-8 bytes of the DIG_VAL text as they are.
		inf.setDigVal( DIG_VAL.getBytes(StandardCharsets.UTF_8) );
		// Fixed UF prefix here, unlike consultar, which takes the prefix from the key's UF.
		inf.setNProt(TCodUfIBGE.X_52.toString() + N_PROT);
		inf.setTpAmb(TAmb.X_1);
		inf.setVerAplic(VER_APLIC);
		inf.setXMotivo( mensagemAutorizacaoHomologada.getDescricao() );

		return new ERetConsReciNFe_3_10(retDoc);
	}

	/**
	 * Reports any key as authorized, taking cUF and the nProt prefix from the key's emitente UF. A
	 * null chaveAcesso throws NullPointerException at the log call.
	 */
	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso)
		throws FalhaComunicacaoException,
			RespostaInvalidaException
	{
		LOGGER.info( "Iniciando uma consulta fake de NFe " + chaveAcesso.getVersao().toString() + " para a chave de acesso " + chaveAcesso.getNoMask() );
		
		RetConsSitNFeDocument retDoc =
			RetConsSitNFeDocument.Factory.newInstance(
				new XmlOptions()
				.setDocumentType(
					RetConsSitNFeDocument.type ) );
		
		TRetConsSitNFe tret = retDoc.addNewRetConsSitNFe();

		Mensagem mensagem =
			MensagemBuilder.mensagemAutorizacaoHomologada(
				null, MODELO_ME.NFE );
		
		tret.setChNFe(
			chaveAcesso.getNoMask() );
		tret.setCStat(
			mensagem.getCodigoString() );
		tret.setCUF(
			TCodUfIBGE.Enum.forString(
				chaveAcesso.getUfEmitente().getCodIbgeString() ) );
		tret.setTpAmb(
			TAmb.X_1 );
		tret.setVerAplic(
			VER_APLIC );
		// The version field is typed by the schema, so it takes the enum constant rather than the
		// VERSAO string.
		tret.setVersao(
			TVerConsSitNFe.X_3_10 );
		tret.setXMotivo(
			mensagem.getDescricao() );

		// ProtoNFe
		TProtNFe.InfProt inf = tret.addNewProtNFe().addNewInfProt();
		inf.setChNFe(    chaveAcesso.getNoMask() );
		inf.setCStat(    mensagem.getCodigoString() );
		DataRecebimentoSetterUtil.setDhRecebimento(
			inf, inf.getClass(), new Date(),
			Timezone.getTimezoneSistema() );
		inf.setDigVal(   DIG_VAL.getBytes(StandardCharsets.UTF_8) );
		inf.setNProt(    chaveAcesso.getUfEmitente().getCodIbgeString() + N_PROT);
		inf.setTpAmb(    TAmb.X_1 );
		inf.setVerAplic( VER_APLIC );
		inf.setXMotivo(  mensagem.getDescricao() );
		
		// Wraps the TRetConsSitNFe element, whereas enviarLote and buscarRespostaLote wrap the
		// whole document.
		return new ERetConsSitNFe_3_10(tret);
	}

	/**
	 * Not part of MEFacade, so only callers holding this concrete type can reach it. The reply is
	 * the same as consultar's plus a retCancNFe block.
	 */
	public RetConsSit consultarComCancelamentoHomologado(ChaveAcesso chaveAcesso)
		throws FalhaComunicacaoException,
			RespostaInvalidaException
	{
		LOGGER.info( "Iniciando uma consulta fake de NFe " + chaveAcesso.getVersao().toString() + " para a chave de acesso " + chaveAcesso.getNoMask() );
		
		RetConsSitNFeDocument retDoc =
			RetConsSitNFeDocument.Factory.newInstance(
				new XmlOptions()
				.setDocumentType(
					RetConsSitNFeDocument.type ) );
		
		TRetConsSitNFe tret = retDoc.addNewRetConsSitNFe();
		
		// Cancelamento
		TRetCancNFe tretCanc = tret.addNewRetCancNFe();
		TRetCancNFe.InfCanc informacaoCanc = tretCanc.addNewInfCanc();

		Mensagem mensagem =
			MensagemBuilder.mensagemAutorizacaoHomologada(
				null, MODELO_ME.NFE );
		Mensagem mensagemCancelamento = 
			MensagemBuilder.mensagemCancelamentoHomologado();
		
		tret.setChNFe(
			chaveAcesso.getNoMask() );
		tret.setCStat(
			mensagem.getCodigoString() );
		tret.setCUF(
			TCodUfIBGE.Enum.forString(
				chaveAcesso.getUfEmitente().getCodIbgeString() ) );
		tret.setTpAmb(
			TAmb.X_1 );
		tret.setVerAplic(
			VER_APLIC );
		tret.setVersao(
			TVerConsSitNFe.X_3_10 );
		tret.setXMotivo(
			mensagem.getDescricao() );

		informacaoCanc.setChNFe(
			chaveAcesso.getNoMask() );
		// Only the cancellation block carries the cancellation-homologated code and text.
		informacaoCanc.setCStat(
			mensagemCancelamento.getCodigoString() );
		informacaoCanc.setCUF(
			TCodUfIBGE.Enum.forString(
				chaveAcesso.getUfEmitente().getCodIbgeString() ) );
		informacaoCanc.setTpAmb(
			TAmb.X_1 );
		informacaoCanc.setVerAplic(
			VER_APLIC );
		informacaoCanc.setXMotivo(
			mensagemCancelamento.getDescricao() );
		
		// ProtoNFe
		TProtNFe.InfProt inf = tret.addNewProtNFe().addNewInfProt();
		inf.setChNFe(    chaveAcesso.getNoMask() );
		inf.setCStat(    mensagem.getCodigoString() );
		DataRecebimentoSetterUtil.setDhRecebimento(
			inf, inf.getClass(), new Date(),
			Timezone.getTimezoneSistema() );
		inf.setDigVal(   DIG_VAL.getBytes(StandardCharsets.UTF_8) );
		inf.setNProt(    chaveAcesso.getUfEmitente().getCodIbgeString() + N_PROT);
		inf.setTpAmb(    TAmb.X_1 );
		inf.setVerAplic( VER_APLIC );
		inf.setXMotivo(  mensagem.getDescricao() );
		
		return new ERetConsSitNFe_3_10(tret);
	}

	/**
	 * Like the overrides that follow, this method fails at runtime with an empty-message
	 * NotImplementedException.
	 */
	@Override
	public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa,
			AssinaturaME assinador)
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizar(Inut einut, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento,
			AssinaturaME assinador)
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xmlEventoString)
		throws FalhaComunicacaoException, RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	@Override
	public RetConsStatServ consultarStatusServico(UF uf)
		throws FalhaComunicacaoException,
			RespostaInvalidaException
	{
		throw new NotImplementedException("");
	}

	/**
	 * Has no environment config, so callers that read the ambiente through the facade cannot use
	 * this class.
	 */
	@Override
	public IAmbienteConfig getAmbienteConfig()
	{
		throw new NotImplementedException("");
	}

	@Override
	public MEFacade getFacadeSVC()
	{
		throw new NotImplementedException("");
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente()
	{
		throw new NotImplementedException("");
	}

	@Override
	public Object getFacade()
	{
		throw new NotImplementedException("");
	}

	/**
	 * Of the buscarRespostaLote overloads, only (long, String) returns a fake reply; this one and
	 * the two below throw.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci)
		throws LoteRejeitadoException,
			FalhaComunicacaoException,
			RespostaInvalidaException,
			TimeoutProcessamentoLoteException
	{
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf)
		throws LoteRejeitadoException,
			FalhaComunicacaoException,
			RespostaInvalidaException,
			TimeoutProcessamentoLoteException
	{
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf)
		throws LoteRejeitadoException,
			FalhaComunicacaoException,
			RespostaInvalidaException,
			TimeoutProcessamentoLoteException
	{
		throw new NotImplementedException("");
	}

	/**
	 * The message names the runtime class, so a subclass's name shows in the error.
	 */
	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException(
				"Distribuicao DFe não disponível em " + getClass().getSimpleName() );
	}

	/**
	 * As above, the thrown message includes the simple name of the actual class.
	 */
	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf,
			ARGS_CONS_CAD tipoArg, String argumento)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException(
				"Consulta Cadastro não disponível em " + getClass().getSimpleName() );
	}
}
