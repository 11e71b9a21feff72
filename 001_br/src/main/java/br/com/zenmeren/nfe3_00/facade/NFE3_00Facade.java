package br.com.zenmeren.nfe3_00.facade;

import br.com.zenmeren.dfe.AbstractFacade;
import br.com.zenmeren.dfe.NComunicacao;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteConfig;
import br.com.zenmeren.nfe3.client.ambiente.NFE3AmbienteFactory;
import br.com.zenmeren.nfe3_00.negocio.NComunicacaoNFE3_00;
import br.com.zenmeren.nfe3_00.negocio.NFE3_00FacadeDefaultConfig;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe3_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_00.RetEnviNFeDocument;

import java.util.HashMap;
import java.util.Map;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Facade for the NF-e 3.00 services of a Sefaz, such as sending one or more invoices.<br>
 * <p>Note: This class is deprecated; see {@link NFE3_00FacadeAdapter}
 *
 */
@Deprecated
public class NFE3_00Facade extends AbstractFacade {
    /**
     * Keyed by montarChave(UF sigla, ambiente). Filled once in the static initializer and never
     * changed afterwards, so reads through getFacade need no locking.
     */
    private static Map<String, NFE3_00Facade> facades;
    private static NFE3_00Facade facadeAmbiNacionalHom;
    private static NFE3_00Facade facadeAmbiNacionalProd;
    private final NComunicacaoNFE3_00 ncomunicacao;
    private IMEFacadeConfig meFacadeConfig;
    /**
     * Only the per-UF production facades built in inicializaFacades get this config. Changing it
     * through setDefaultConfig after the class has loaded has no effect on facades already built.
     */
    private static IMEFacadeConfig defaultConfig = new NFE3_00FacadeDefaultConfig();

    static {
	// This runs inside the static initializer, which the JVM already runs once under its own
	// class-init lock. The null checks and the lock therefore only guard against facades already
	// being set.
	if (facades == null) { // - 1a checcagem
	    synchronized(NFE3_00Facade.class) {
		if (facades == null) { // - 2a checcagem (sincronizada)
		    inicializaFacades();
		}
	    }
	}
    }

    private static void inicializaFacades() {
	// The initial capacity of 30 gives room for a production and a homologation entry per UF. If
	// the factory returns null for a pair, that entry is just absent.
	facades= new HashMap<String, NFE3_00Facade>(30);
	// Fabricas representando os ambientes por UF e ambiente
	NFE3_00Facade facade = null;
	TIPO_AMBIENTE amb = null;
	NFE3AmbienteConfig ambienteConfig = null;
	for (int i = 0; i < UF.values().length; i++) {
	    // - Produção
	    amb = TIPO_AMBIENTE.PRODUCAO;
	    // A null config means this UF has no production endpoint. The key is then left out, and
	    // getFacade returns null for it.
	    ambienteConfig = NFE3AmbienteFactory.getAmbiente(UF.values()[i], amb);
	    if (ambienteConfig != null)  {
		// Production facades get the static defaultConfig as it stands right now.
		facade = new NFE3_00Facade(amb, ambienteConfig, defaultConfig);
		facades.put(montarChave(UF.values()[i].getSigla(), amb), facade);
	    }
	    // - Homologação
	    amb = TIPO_AMBIENTE.HOMOLOGACAO;
	    ambienteConfig = NFE3AmbienteFactory.getAmbiente(UF.values()[i], TIPO_AMBIENTE.HOMOLOGACAO);
	    if (ambienteConfig != null) {
		// Homologation uses the two-argument constructor, so it gets a fresh
		// NFE3_00FacadeDefaultConfig rather than defaultConfig.
		facade = new NFE3_00Facade(amb, ambienteConfig);
		facades.put(montarChave(UF.values()[i].getSigla(), TIPO_AMBIENTE.HOMOLOGACAO), facade);
	    }
	}
	// Fabricas representando os ambientes nacionais
	facadeAmbiNacionalHom = new NFE3_00Facade(TIPO_AMBIENTE.HOMOLOGACAO, NFE3AmbienteFactory.getAmbienteNacional(TIPO_AMBIENTE.HOMOLOGACAO));
	// The national facades are built even if getAmbienteNacional returns null. No null check is
	// done here, unlike for the per-UF entries.
	facadeAmbiNacionalProd = new NFE3_00Facade(TIPO_AMBIENTE.PRODUCAO, NFE3AmbienteFactory.getAmbienteNacional(TIPO_AMBIENTE.PRODUCAO));
    }

    /**
     * Returns the facade for the place and environment specified.
     *
     * @param uf
     *            specifies the state that will be communicated.
     * @param ambiente
     *            specifies the environment.
     */
    public static NFE3_00Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
	// Returns null when no environment config existed for this UF and ambiente at load time. A
	// null uf throws NullPointerException.
	return facades.get(montarChave(uf.getSigla(), ambiente));
    }

    /**
     * Returns the national environment facade for the environment specified.
     *
     * @param ambiente
     *            specifies the environment.
     * @exception IllegalArgumentException
     *                if environment is unacceptable.
     */
    public static NFE3_00Facade getFacadeAmbienteNacional(TIPO_AMBIENTE ambiente) {
	// Identity comparison on enum constants. Any other value, including null, reaches the
	// exception below.
	if (ambiente == TIPO_AMBIENTE.HOMOLOGACAO) {
	    return facadeAmbiNacionalHom;
	} else if (ambiente == TIPO_AMBIENTE.PRODUCAO) {
	    return facadeAmbiNacionalProd;
	} else {
	    throw new IllegalArgumentException("Ambiente nao reconhecido: " + ambiente);
	}
    }

    /**
     * The constructor to be used when the default config will be used.
     *
     * @param amb
     *            production/homologation environment to be used.
     *
     * @param ambConfig
     *            environment configuration according to the location that will receive the XML.
     */
    public NFE3_00Facade(TIPO_AMBIENTE amb, NFE3AmbienteConfig ambConfig) {
	// Passing null makes the four-argument constructor use a new NFE3_00FacadeDefaultConfig for
	// the facade. The communication object receives null as its config.
	this(amb, ambConfig, null);
    }

    /**
     * The constructor to be used with a given config.
     *
     * @param amb
     *            production/homologation environment to be used.
     *
     * @param ambienteConfig
     *            environment configuration according to the location that will receive the XML.
     *
     * @param conf
     *            the configuration of the facade. May be null.
     */
    public NFE3_00Facade(TIPO_AMBIENTE amb, NFE3AmbienteConfig ambienteConfig, IMEFacadeConfig conf) {
	// The communication object is given conf as passed, which may be null. Only the facade field
	// falls back to the default config.
	this(new NComunicacaoNFE3_00(amb, ambienteConfig, conf), conf);
    }

    /**
     * The constructor to be used with a previous defined ncommunication.
     *
     * @param ncom
     *            the built communication object.
     */
    public NFE3_00Facade(NComunicacaoNFE3_00 ncom) {
	this(ncom, null);
    }

    /**
     * The constructor to be used with a previous defined ncommunication and the config.
     *
     * @param ncom
     *            the built communication object.
     * @param meFacadeConfig
     *            the configuration of the facade. May be null.
     */
    public NFE3_00Facade(NComunicacaoNFE3_00 ncom, IMEFacadeConfig meFacadeConfig) {
	// super(false) is passed to AbstractFacade; what the flag controls is decided there.
	super(false);
	this.ncomunicacao = ncom;
	// meFacadeConfig is never null after construction.
	this.meFacadeConfig = meFacadeConfig != null ? meFacadeConfig : new NFE3_00FacadeDefaultConfig();
    }

    public RetEnviNFeDocument enviarLote(String strLote) throws FalhaComunicacaoException,
	    FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException,
	    RespostaInvalidaException {
	return this.ncomunicacao.enviarLote(strLote);
    }

    public RetConsReciNFeDocument buscarRespostaLote(long protReci)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {

	return this.ncomunicacao.buscarRespostaLote(protReci);
    }

    public RetConsReciNFeDocument buscarRespostaLote(long protReci, UF uf)
	    throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException,
	    TimeoutProcessamentoLoteException {

	return this.ncomunicacao.buscarRespostaLote(protReci, uf);
    }

    public RetConsSitNFeDocument consultar(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
	return ncomunicacao.consultar(chaveAcesso);
    }

    public ProcEventoNFeDocument registrarEventoNFe(EEventoDFe eEvento,
	    AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
	return this.ncomunicacao.registrarEventoNFe(eEvento, assinador);
    }

    public ProcEventoNFeDocument registrarEventoNFeXmlPronto(String xml)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	return this.ncomunicacao.registrarEventoNFeXmlPronto(xml);
    }

    public ProcCancNFeDocument cancelar(ECancelamento cancelamento, AssinaturaME assinador)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	return this.ncomunicacao.cancelar(cancelamento, assinador);
    }

    public ProcCancNFeDocument cancelarXmlPronto(String xml) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
	return this.ncomunicacao.cancelarXmlPronto(xml);
    }

    public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	return this.ncomunicacao.inutilizar(einut, assinador);
    }

    public ProcInutNFeDocument inutilizarXmlPronto(String xml) throws FalhaComunicacaoException,
	    RespostaInvalidaException {
	return this.ncomunicacao.inutilizarXmlPronto(xml);
    }

    public RetConsStatServDocument consultarStatusServico(UF uf)
	    throws FalhaComunicacaoException, RespostaInvalidaException {
	return this.ncomunicacao.consultarStatusServico(uf);
    }

    /**
     * Changes the FacadeConfig.<br>
     * If the passed object is null, a new NFE3_00FacadeDefaultConfig will be set as the FacadeConfig<br>
     * This config change also sets the NComunicacaoConfig with the new FacadeConfig
     *
     * @param meFacadeConfig
     *            The new Config to be used by this Facade.
     *
     * @see IMEFacadeConfig
     * @see NFE3_00FacadeDefaultConfig
     */
    public void setFacadeConfig(IMEFacadeConfig meFacadeConfig) {
	// Same null fallback as the constructor. The chosen config is also pushed to the communication
	// object, so the two stay in step.
	this.meFacadeConfig = meFacadeConfig != null ? meFacadeConfig : new NFE3_00FacadeDefaultConfig();
	if (this.ncomunicacao != null) {
	    this.ncomunicacao.setNComunicacaoConfig(this.meFacadeConfig);
	}
    }

    /**
     * Sets the default config used when building the per-UF production facades.
     *
     * @param meFacadeConfig
     *            The new default Config.
     * @see IMEFacadeConfig
     * @see NFE3_00FacadeDefaultConfig
     */
    public static void setDefaultConfig(IMEFacadeConfig meFacadeConfig) {
	// This accepts null, and it only affects facades built after the call. Once the class is
	// loaded, inicializaFacades does not run again.
	defaultConfig = meFacadeConfig;
    }

    @Override
    public IAmbienteConfig getAmbienteConfig() {
	return this.ncomunicacao.getAmbienteConfig();
    }

    @Override
    public NFE3_00Facade getFacadeSVC() {
	// Any caller of getFacadeSVC gets this exception; there is no contingency facade for this
	// version.
	throw new NotImplementedException("SVC não implementado para esta versão do NF-e");
    }

    @Override
    public NComunicacao getNcomunicacao() {
	return this.ncomunicacao;
    }

}
