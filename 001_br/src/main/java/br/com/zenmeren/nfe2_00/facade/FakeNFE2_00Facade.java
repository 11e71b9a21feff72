/*
 * Implements the MEFacade contract by building canned NF-e 2.00 response objects in memory from
 * fixed constants instead of performing real calls. enviarLote parses the submitted lot only to
 * copy the first note's UF code and environment into a receipt. buscarRespostaLote(long, String)
 * and consultar return an authorized protocol built from the constants plus the current time. The
 * methods share no mutable state, only static constants, so they may be called in any order, and
 * the receipt given to buscarRespostaLote need not come from enviarLote. Every other method throws
 * NotImplementedException.
 */
package br.com.zenmeren.nfe2_00.facade;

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
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsReciNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsSitNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetEnviNFe_2_00;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe2_00.TNFe;
import br.inf.portalfiscal.nfe2_00.TProtNFe;
import br.inf.portalfiscal.nfe2_00.TRetConsReciNFe;
import br.inf.portalfiscal.nfe2_00.TRetConsSitNFe;
import br.inf.portalfiscal.nfe2_00.TRetEnviNFe;
import br.inf.portalfiscal.nfe2_00.TVerConsSitNFe;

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
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Holds no instance fields, so one instance can serve any number of calls.
 */
public class FakeNFE2_00Facade implements MEFacade {

	private static final Logger LOGGER = Logger.getLogger(FakeNFE2_00Facade.class);
	private static final String VER_APLIC = "FAKE-OOBJ-FACADE";
	private static final String VERSAO = "2.00";
	/**
	 * Stored in the protocol as the UTF-8 bytes of this text, not as base64-decoded bytes.
	 */
	private static final String DIG_VAL = "WoHv1w+4/jiu4IdHIWN1/BPa9Yo=";
	/**
	 * Used as chNFe in every buscarRespostaLote answer, whatever lot was actually submitted.
	 */
	private static final String CHAVE_ACESSO = "5213070000000000000055000000000000000000000000";
	/**
	 * Suffix appended to a UF code string to form both nRec and nProt, e.g. UF "52" gives
	 * "520000000000001".
	 */
	private static final String N_PROT = "0000000000001";

	@Override
	public RetEnvi enviarLote(String strLoteNFEs) throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException,
			RespostaInvalidaException {
		LOGGER.info("Iniciando um envio fake de NFe 2.00 de lote...");

		EnviNFeDocument envi;
		// A malformed lot is rethrown as an unchecked RuntimeException rather than as one of the
		// declared checked exceptions.
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(EnviNFeDocument.type);
			envi = EnviNFeDocument.Factory.parse(strLoteNFEs, xmlOpts);
			xmlOpts = null;
		} catch (XmlException e) {
			throw new RuntimeException(e);
		}
		// Only the first note of the lot is read and the rest are ignored; a lot with no notes
		// fails here with an ArrayIndexOutOfBoundsException.
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray()[0].getInfNFe().getIde();

		RetEnviNFeDocument ret = RetEnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetEnviNFeDocument.type));
		// Status code and reason text come from the lot-received message, so this receipt always
		// reports success.
		Mensagem mensagem = MensagemBuilder.mensagemLoteRecebido(null, MODELO_ME.NFE);
		TRetEnviNFe tret = ret.addNewRetEnviNFe();
		tret.setCStat(mensagem.getCodigoString());
		tret.setCUF(ide.getCUF());
		// The receipt time is the moment of this call, not a value taken from the lot.
		tret.setDhRecbto(Calendar.getInstance());
		tret.setTpAmb(ide.getTpAmb());
		tret.setVerAplic(VER_APLIC);
		tret.setXMotivo(mensagem.getDescricao());
		TRetEnviNFe.InfRec inf = tret.addNewInfRec();
		// The receipt number is the first note's cUF followed by N_PROT, so every lot from the
		// same UF gets the same number.
		inf.setNRec(ide.getCUF().toString() + N_PROT);
		// The average processing time is always reported as "1".
		inf.setTMed("1");

		return new ERetEnviNFe_2_00(tret);
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		// versao appears only in this log line; the response version is always VERSAO.
		LOGGER.info("Iniciando uma busca fake de NFe " + versao + " por resposta de lote para o protocolo " + protReci);

		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));
		TRetConsReciNFe tret = retDoc.addNewRetConsReciNFe();
		// Two messages are needed: the lot-level status uses the lot-processed message, and the
		// note-level protocol uses the homologated-authorization message.
		Mensagem mensagem = MensagemBuilder.mensagemLoteProcessado(null, MODELO_ME.NFE);
		Mensagem mensagemAutorizacaoHomologada = MensagemBuilder.mensagemAutorizacaoHomologada(null, MODELO_ME.NFE);
		tret.setCStat(mensagem.getCodigoString());
		// UF and environment are fixed and do not depend on protReci.
		tret.setCUF(TCodUfIBGE.X_52);
		// The receipt number is echoed back as its decimal text.
		tret.setNRec(new StringBuilder().append(protReci).toString());
		tret.setTpAmb(TAmb.X_1);
		tret.setVerAplic(VER_APLIC);
		tret.setVersao(VERSAO);
		tret.setXMotivo(mensagem.getDescricao());
		// Exactly one protocol is added, and it always carries CHAVE_ACESSO instead of a key from
		// the lot.
		TProtNFe tprot = tret.addNewProtNFe();
		tprot.setVersao(VERSAO);
		TProtNFe.InfProt inf = tprot.addNewInfProt();
		inf.setChNFe(CHAVE_ACESSO);
		inf.setCStat(mensagemAutorizacaoHomologada.getCodigoString());
		inf.setDhRecbto(Calendar.getInstance());
		// UTF-8 is a charset every JVM must support, so this catch branch does not run in
		// practice.
		try {
			inf.setDigVal(DIG_VAL.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// The protocol number is the fixed UF code followed by N_PROT, the same string enviarLote
		// builds for that UF.
		inf.setNProt(TCodUfIBGE.X_52.toString() + N_PROT);
		inf.setTpAmb(TAmb.X_1);
		inf.setVerAplic(VER_APLIC);
		inf.setXMotivo(mensagemAutorizacaoHomologada.getDescricao());

		// Unlike the other two answers, this wrapper receives the whole document and not the inner
		// element.
		return new ERetConsReciNFe_2_00(retDoc);
	}

	@Override
	public RetConsSit consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		// chaveAcesso must be non-null, because its version, unmasked key and emitter UF are all
		// read.
		LOGGER.info("Iniciando uma consulta fake de NFe " + chaveAcesso.getVersao().toString() + " para a chave de acesso " + chaveAcesso.getNoMask());

		RetConsSitNFeDocument retDoc = RetConsSitNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsSitNFeDocument.type));
		TRetConsSitNFe tret = retDoc.addNewRetConsSitNFe();
		Mensagem mensagem = MensagemBuilder.mensagemAutorizacaoHomologada(null, MODELO_ME.NFE);
		tret.setChNFe(chaveAcesso.getNoMask());
		tret.setCStat(mensagem.getCodigoString());
		// The response UF is taken from the emitter UF in the key via its IBGE code string.
		tret.setCUF(TCodUfIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
		tret.setTpAmb(TAmb.X_1);
		tret.setVerAplic(VER_APLIC);
		// The consult version is always X_2_01, independent of VERSAO and of the key's version.
		tret.setVersao(TVerConsSitNFe.X_2_01);
		tret.setXMotivo(mensagem.getDescricao());

		// The same authorization message fills both the outer status and the protocol status.
		TProtNFe.InfProt inf = tret.addNewProtNFe().addNewInfProt();
		inf.setChNFe(chaveAcesso.getNoMask());
		inf.setCStat(mensagem.getCodigoString());
		inf.setDhRecbto(Calendar.getInstance());
		try {
			inf.setDigVal(DIG_VAL.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// nProt is the key's emitter UF code followed by N_PROT, e.g. UF code "35" gives
		// "350000000000001".
		inf.setNProt(chaveAcesso.getUfEmitente().getCodIbgeString() + N_PROT);
		inf.setTpAmb(TAmb.X_1);
		inf.setVerAplic(VER_APLIC);
		inf.setXMotivo(mensagem.getDescricao());

		return new ERetConsSitNFe_2_00(tret);
	}

	@Override
	public ProcCanc cancelar(ChaveAcesso chME, long prot, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// This and all later operations are unsupported and throw at once, so callers may only use
		// enviarLote, buscarRespostaLote(long, String) and consultar.
		throw new NotImplementedException("");
	}

	@Override
	public ProcCanc cancelarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizar(Inut einut, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcInut inutilizarXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public ProcEventoDFe registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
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
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("");
	}

	@Override
	public IAmbienteConfig getAmbienteConfig() {
		throw new NotImplementedException("");
	}

	/**
	 * Only the (long, String) overload of buscarRespostaLote answers; this overload and the two
	 * others below throw.
	 */
	@Override
	public RetConsReci buscarRespostaLote(long protReci) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		throw new NotImplementedException("");
	}

	@Override
	public RetConsReci buscarRespostaLote(long protReci, String versao, UF uf) throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
			TimeoutProcessamentoLoteException {
		throw new NotImplementedException("");
	}

	@Override
	public IXmlRetDistDFe distribuicaoDFe(IXmlDistDFe distDFe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The message names the runtime class, so a subclass would report its own simple name.
		throw new NotImplementedException("Distribuicao DFe não disponível em " + this.getClass().getSimpleName());
	}

	@Override
	public IXmlRetConsCadContribuinte consultaCadastro(UF uf, ARGS_CONS_CAD tipoArg, String argumento) throws FalhaComunicacaoException, RespostaInvalidaException {
		throw new NotImplementedException("Consulta Cadastro não disponível em " + this.getClass().getSimpleName());
	}

	@Override
	public MEFacade getFacadeSVC() {
		throw new NotImplementedException("");
	}

}
