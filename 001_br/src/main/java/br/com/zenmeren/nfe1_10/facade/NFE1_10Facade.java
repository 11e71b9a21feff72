package br.com.zenmeren.nfe1_10.facade;

import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.negocio.IMEFacadeConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.AssinaturaNFE;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.negocio.NComunicacaoNFE1_10;
import br.com.zenmeren.nfe1_10.negocio.NFE1_10FacadeDefaultConfig;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteConfig;
import br.com.zenmeren.ws.nfe.client.ambiente.AmbienteFactory;
import br.inf.portalfiscal.nfe.InutNFeDocument;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe.RetConsStatServDocument;
import br.inf.portalfiscal.nfe.RetEnviNFeDocument;
import br.inf.portalfiscal.nfe.RetInutNFeDocument;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetCancNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe.TRetConsSitNFe;
import br.inf.portalfiscal.nfe.TRetInutNFe;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import oobj.nfe.entidade.IEComplNFE;
import oobj.nfe.entidade.IEInutilizacao;
import oobj.nfe.entidade.IELote;
import oobj.nfe.negocio.envionfe.AssinaturaInvalidaException;
import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FaixaNaoInutilizadaException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.NotaDivergenteConsultaException;
import oobj.nfe.negocio.envionfe.NotaNaoAutorizadaException;
import oobj.nfe.negocio.envionfe.NotaNaoCanceladaException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fachada que facilita a execução das operações com  o <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>
 * na versão 1.10 do leiaute.
 * <p>
 * De acordo com o tipo de <ins>ambiente de integração</ins> e o <ins>Estado</ins>
 * os processos e serviços envolvidos na comunicação com o <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>
 * podem variar. Esta fachada pode ser parametrizada com configurações específicas ou configurações padrões para um
 * ambiente e Estado específicos. As configurações são acessadas através da interface {@link IMEFacadeConfig}.
 * </p>
 *
 * @see IAmbienteConfig
 */
@Deprecated
public class NFE1_10Facade {

	/**
	 * Log shared by all facades; unexpected errors are written here before being rethrown as
	 * RuntimeException.
	 */
	private static final Logger LOG = Logger.getLogger(NFE1_10Facade.class);

	/**
	 * Cache of ready facades keyed by UF sigla plus environment value (see montarChave). It is
	 * filled once, when the class loads.
	 */
	private static Map<String, NFE1_10Facade> facades;
	private final NComunicacaoNFE1_10 ncom;
	private IMEFacadeConfig conf;
	/**
	 * This must stay declared above the static block. Static initializers run in textual order, so
	 * inicializaNfeFacades already finds defaultConfig set when it builds the production facades.
	 */
	private static IMEFacadeConfig defaultConfig = new NFE1_10FacadeDefaultConfig();

	static {
		// Runs at class load, so facades is never null once any static method can be called. The
		// check in init() is a second guard.
		inicializaNfeFacades();
	}

	/**
	 * Builds two facades for every UF, one for production and one for homology. The map size is 2
	 * × UF.values().length.
	 */
	private static void inicializaNfeFacades() {
		facades = new HashMap<String, NFE1_10Facade>(30);
		UF[] ufs = UF.values();
		for (int i = 0; i < ufs.length; i++) {

			// ambiente de produção
			TIPO_AMBIENTE amb = TIPO_AMBIENTE.PRODUCAO;
			// The endpoint settings come from AmbienteFactory for this UF and environment. Callers
			// of getFacade never choose an accessLocation themselves.
			AmbienteConfig ambiente = AmbienteFactory.getAmbiente(ufs[i], amb);
			NFE1_10Facade facade = new NFE1_10Facade(amb, ambiente, defaultConfig);
			facades.put(montarChave(ufs[i].getSigla(), amb), facade);

			// ambiente de homologação
			amb = TIPO_AMBIENTE.HOMOLOGACAO;
			ambiente = AmbienteFactory.getAmbiente(ufs[i], TIPO_AMBIENTE.HOMOLOGACAO);
			// The homology facade passes no explicit config. The delegating constructor turns the
			// null into defaultConfig for this.conf, but NComunicacaoNFE1_10 itself receives the
			// null.
			facade = new NFE1_10Facade(amb, ambiente);
			facades.put(montarChave(ufs[i].getSigla(), TIPO_AMBIENTE.HOMOLOGACAO), facade);

		}
	}

	/**
	 * Double-checked initialization. The unsynchronized outer test avoids taking the lock on every
	 * getFacade call. The inner test stops two threads from both rebuilding the map.
	 */
	private static void init() {
		if (facades == null) { // nao pede synch qdo n for necessario
			synchronized (NFE1_10Facade.class) {
				if (facades == null) { // double checked locking
					inicializaNfeFacades();
				}
			}

		}
	}

	/**
	 * Define a classe de configuração a ser usada por padrão pelas facades criadas e já criadas.
	 */
	public static void setDefaultNFEFacadeConfig(IMEFacadeConfig config) {
		// Later constructors that receive a null config pick up this value.
		defaultConfig = config;
		// Applies the new config to every cached facade, both production and homology, for all
		// UFs. Facades built directly with a constructor are not in the map and keep their own
		// config.
		Set<Map.Entry<String, NFE1_10Facade>> entries = facades.entrySet();
		for (Map.Entry<String, NFE1_10Facade> entry : entries) {
			entry.getValue().setNFEFacadeConfig(config);
		}
	}

	/**
	 * The key is the sigla followed by ambiente.getValue(). The initial capacity of 3 is only a
	 * hint; the builder grows if the parts are longer.
	 */
	private static String montarChave(String uf, TIPO_AMBIENTE ambiente) {
		return new StringBuilder(3).append(uf).append(ambiente.getValue()).toString();
	}

	/**
	 * Obtem uma fachada já configurada e adequada para este ambiente. Mostra-se
	 * adequado pois evita o usuario desta classe configurar uma accessLocation incorreta.
	 */
	public static NFE1_10Facade getFacade(UF uf, TIPO_AMBIENTE ambiente) {
		init();
		// Returns null if no facade was cached for that UF and environment pair.
		return facades.get(montarChave(uf.getSigla(), ambiente));
	}

	/**
	 * Constrói uma fachada com a configuração <b>default</b> e com o objeto que faz a comunicação com o sistema da <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>.
	 */
	public NFE1_10Facade(NComunicacaoNFE1_10 ncom) {
		this(ncom, null);
	}

	/**
	 * Constrói uma fachada com a configuração especificada e com o objeto que faz a comunicação com o sistema da <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>.
	 */
	public NFE1_10Facade(NComunicacaoNFE1_10 ncom, IMEFacadeConfig conf) {
		this.ncom = ncom;
		// A null config always falls back to the current defaultConfig. This.conf is therefore
		// never null while defaultConfig is not null.
		this.conf = conf == null ? defaultConfig : conf;
	}

	/**
	 * Constrói uma fachada configurada com as configs adequadas ao ambiente e ao Estado indicados.
	 */
	public NFE1_10Facade(TIPO_AMBIENTE amb, AmbienteConfig ambConfig) {
		this(amb, ambConfig, null);
	}

	/**
	 * Constrói uma fachada configurada com as configs adequadas ao ambiente e ao Estado indicados
	 * seguindo as configurações específicas de NFE da fachada.
	 */
	public NFE1_10Facade(TIPO_AMBIENTE amb, AmbienteConfig ambConfig, IMEFacadeConfig conf) {
		// The communication object receives the config exactly as given, even null. Only the
		// facade's own field applies the default fallback.
		this(new NComunicacaoNFE1_10(amb, ambConfig, conf), conf);
	}

	/**
	 * Configura as opções específicas de conexão com a <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>
	 * para o Estado a que esta fachada se refere.
	 */
	public void setNFEFacadeConfig(IMEFacadeConfig conf) {
		// Uses the same null fallback as the constructor. The resolved config is then pushed into
		// ncom, so both stay in sync.
		this.conf = conf == null ? defaultConfig : conf;
		if (ncom != null) {
			ncom.setNComunicacaoNFEConfig(this.conf);
		}
	}

	public RetConsReciNFeDocument autorizarLoteNFE(String strLoteNFEs)
			throws FalhaComunicacaoException, // aguarde para tentar novamente
			FalhaTransmissaoException, RespostaInvalidaException, LoteRejeitadoException, ErroNaoCatalogadoException, // leia a msg no schema para saber o que fazer
			TimeoutProcessamentoLoteException // pode-se tentar novamente para obter a autorizacao
	{
		// Sends the lot and waits for the processing result in one call.
		// TimeoutProcessamentoLoteException means the lot may still be processed later.
		return ncom.enviarBuscarLote(strLoteNFEs);
	}

	/**
	 * Envia uma N Lotes NFEs para o sistema da <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>.
	 * Cada nota foi assinada antes, enviada pronta e, se necessário, foi compactado. O método <b>não espera</b>
	 * o NFE retornar a resposta do processamento do lote, daí a necessidade de outra chamada para obter os resultados.
	 *
	 * @param strLoteNFEs Xml a ser enviado ao sistema do NFE. Um lote pode conter uma ou várias NF-es.
	 * @return Recibo para requisição da resposta do processamento deste lote enviado. Use-o nas consultas à resposta do processamento.
	 */
	public RetEnviNFeDocument enviarLote(String strLoteNFEs)
			throws FalhaComunicacaoException, FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, // leia a msg no schema para saber o que fazer
			RespostaInvalidaException // pode-se tentar novamente
	{
		RetEnviNFeDocument retEnvi = ncom.enviarLote(strLoteNFEs);
		return retEnvi;
	}

	/**
	 * Verifica o resultado do processamento de um lote de NF-e. A requisição deve
	 * conter o recibo pertencente ao lote enviado.
	 *
	 * @param protReci Número do recibo do Lote que se deseja verificar o resultado. Use o valor do atributo numrRecibo do IELote para isto.
	 * @return Resposta do NFE para o lote indicado. A resposta pode ser diferente dependendo do estado do NFE.
	 */
	public RetConsReciNFeDocument buscarRespostaLote(long protReci)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, // resposta inesperada para sua seguranca
			TimeoutProcessamentoLoteException {
		return ncom.buscarRespostaLote(protReci);
	}

	/**
	 * Assina um lote de nota fiscal eletronica (nfe) e devolve a versao assinada em forma de string.
	 * Facilita a assinatura de um lote de nota fiscal eletronica com a dependencia de apenas converter
	 * uma string para DOM e vice versa.
	 */
	public static String assinar(String strLoteNFe, AssinaturaNFE ass) throws SAXException {
		try {
			// Parse, sign and serialize all work on the same DOM. The signer changes doc in place,
			// and the returned string reflects those changes.
			Document doc = DOMUtil.parse(strLoteNFe);
			ass.setDocument(doc);
			ass.substituirAssinaturas();
			return DOMUtil.documentToString(doc);
		} catch (XMLSecurityException e) {
			// Security and transformer failures are not declared by this method. They are logged
			// and rethrown unchecked; only SAXException from the parse reaches the caller as
			// checked.
			throw excecaoInesperada(e);
		} catch (TransformerFactoryConfigurationError e) {
			throw excecaoInesperada(e);
		} catch (TransformerException e) {
			throw excecaoInesperada(e);
		}
	}

	/**
	 * Autoriza uma única nota. Um lote de nota contendo apenas esta nota deve ser montado, enviado e o resultado
	 * da requisicao obtido. Se o resultado da requisicao for uma nota rejeitada desconsidera-se o protocolo de
	 * rejeicao, dataHoraRejeicao e numrRecibo, leia a msg no schema para saber o que fazer e torne a enviar
	 * o mesmo lote
	 *
	 * @param loteUnitarioNFE String contendo lote com uma unica NF pronto, ou seja, ja assinado
	 *                        o aplicado a compactacao (dependendo da versao do NFE)
	 * @return Protocolo de autorizacao do sefaz, nunca null
	 * @throws NotaNaoAutorizadaException exception da rejeicao da nota
	 */
	public TProtNFe autorizarNFEUnica(String loteUnitarioNFE)
			throws FalhaComunicacaoException, // aguarde para tentar novamente
			FalhaTransmissaoException, RespostaInvalidaException, LoteRejeitadoException, NotaNaoAutorizadaException, ErroNaoCatalogadoException, // leia a msg no schema para saber o que fazer
			TimeoutProcessamentoLoteException {
		// Only the first protocol is inspected. The input is expected to hold exactly one note, so
		// extra notes in the lot are ignored here.
		RetConsReciNFeDocument retCons = autorizarLoteNFE(loteUnitarioNFE);
		TProtNFe[] prots = retCons.getRetConsReciNFe().getProtNFeArray();
		TProtNFe.InfProt inf = prots[0].getInfProt();
		Mensagem cStat = MensagemBuilder.mensagem(inf.getCStat(), MODELO_ME.NFE);
		if (!cStat.isAutorizacaoHomologada()) {
			// An uncatalogued error gets its own exception type. Every other non-authorized status
			// becomes NotaNaoAutorizadaException carrying the access key.
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException();
			} else {
				throw new NotaNaoAutorizadaException(cStat, inf.getChNFe());
			}
		}
		return prots[0];
	}

	/**
	 * Realiza a assinatura do lote, alem de preencher o dados do IELote.
	 * Assinada a versao assinada obtida eh salva na propria entidade.
	 *
	 * @param elote Lote de <acronym title="Nota Fiscal Eletrônica">NF-e</acronym>
	 * @param ass   Classe responsável pela assinatura
	 */
	public RetEnviNFeDocument enviarLote(IELote elote, AssinaturaNFE ass)
			throws FalhaComunicacaoException, // aguarde para tentar novamente
			FalhaTransmissaoException, LoteRejeitadoException, SAXException, ErroNaoCatalogadoException, // leia a msg no schema para saber o que fazer
			RespostaInvalidaException // pode-se tentar novamente
	{
		// The lot is signed before sending. The entity is updated only after ncom.enviarLote
		// returns, so a failed send leaves the IELote untouched.
		String strLoteNFEs = assinar(elote.getInfoXmlNFEString(), ass);
		RetEnviNFeDocument retEnvi = ncom.enviarLote(strLoteNFEs);
		elote.setInfoXmlNFEString(strLoteNFEs); // atualiza a versao assinada do nfe
		// A duplicity rejection without infRec is reported as a rejection, as in enviarBuscarLote.
		if (retEnvi.getRetEnviNFe().getInfRec() == null) {
			throw new LoteRejeitadoException(retEnvi.getRetEnviNFe().getXMotivo(), null, MensagemBuilder.mensagem(retEnvi.getRetEnviNFe().getCStat(), MODELO_ME.NFE));
		}
		// The receipt number must be numeric; a non-numeric nRec throws NumberFormatException,
		// after the signed XML has already been stored on the entity.
		elote.setNumrRecibo(Long.parseLong(retEnvi.getRetEnviNFe().getInfRec().getNRec()));
		elote.setStatLote(IELote.STATUS_LOTE.STAT_LOTE_AGUARDANDO_AUTORIZACAO_NFE);
		return retEnvi;
	}

	/**
	 * Verifica a autorizacao e atualiza o IELote e os filhos desta entidade.
	 */
	public RetConsReciNFeDocument verificarAutorizacaoLote(IELote elote)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, // resposta inesperada para sua seguranca
			TimeoutProcessamentoLoteException {
		return this.verificarAutorizacaoLote(elote, false);
	}

	/**
	 * Verifica a autorizacao e atualiza o IELote e os filhos desta entidade.
	 */
	public RetConsReciNFeDocument verificarAutorizacaoLote(IELote elote, boolean umaVez)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, // resposta inesperada para sua seguranca
			TimeoutProcessamentoLoteException {
		// The umaVez flag is not used here. Both overloads do the same receipt query. The receipt
		// number must be set, because getNumrRecibo() is unboxed.
		RetConsReciNFeDocument retCons = this.verificarAutorizacaoLote(elote.getNumrRecibo().longValue());
		aplicarRetornoLote(retCons, elote);
		return retCons;
	}

	/**
	 * Preenche o contexto do lote e das notas com as informacoes dos retornos.
	 */
	public static void aplicarRetornoLote(RetConsReciNFeDocument retCons, IELote elote) {
		// Static, so it can be applied to a response obtained elsewhere. It only accepts a
		// processed-lot status and throws IllegalArgumentException for anything else, before
		// touching the entity.
		TRetConsReciNFe ret = retCons.getRetConsReciNFe();
		Mensagem cStat = MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
		if (!cStat.isLoteProcessado()) {
			throw new IllegalArgumentException(new StringBuilder("A resposta deve ser de lote processado e foi: ").append(cStat.toString()).toString());
		}
		TProtNFe[] prot = ret.getProtNFeArray();
		// The lot's authorization time is taken from the first protocol. An empty protocol array
		// throws here, before the lot status changes.
		elote.setDataHoraAutoriz(prot[0].getInfProt().getDhRecbto().getTime());
		elote.setStatLote(IELote.STATUS_LOTE.STAT_LOTE_PROCESSADO);
		// Protocols are matched to notes by position. The i-th protocol updates the i-th entry of
		// getListaComplNFe, so both must be in the same order. More protocols than notes throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < prot.length; i++) {
			IEComplNFE nfe = elote.getListaComplNFe().get(i);
			TProtNFe.InfProt infProt = prot[i].getInfProt();
			// A rejected note may come without nProt. In that case the existing authorization
			// protocol number is left as is.
			if (infProt.isSetNProt()) {
				nfe.setNumrProtocoloAutoriz(Long.parseLong(infProt.getNProt()));
			}
			nfe.setDataHoraAutoriz(infProt.getDhRecbto().getTime());
			Mensagem cStatInfProt = MensagemBuilder.mensagem(infProt.getCStat(), MODELO_ME.NFE);
			nfe.setRetornoNFE(cStatInfProt);
			if (cStatInfProt.isAutorizacaoHomologada()) {
				nfe.setStatNota(IEComplNFE.STATUS_NOTA.STAT_NOTA_AUTORIZADA);
			} else {
				nfe.setStatNota(IEComplNFE.STATUS_NOTA.STAT_NOTA_REJEITADA_NFE);
			}
		}
	}

	/**
	 * Busca a resposta do processamento para um lote enviado contendo uma unica
	 * nota, valida o resultado, se o resultado nao for autorizacao joga uma excecao.
	 * Se o resultado for uma nota rejeitada desconsidera-se o protocolo de
	 * rejeicao, dataHoraRejeicao e numrRecibo e torne a enviar o mesmo lote
	 *
	 * @throws NotaNaoAutorizadaException caso a nota nao seja autorizada pelo SEFAZ
	 */
	public RetConsReciNFeDocument verificarAutorizacaoLoteUnitario(long protRec)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, // resposta inesperada para sua seguranca
			NotaNaoAutorizadaException, ErroNaoCatalogadoException, // leia a msg no schema para saber o que fazer
			TimeoutProcessamentoLoteException {
		// This is the same check as in autorizarNFEUnica, but it works on an already-issued
		// receipt instead of sending the lot again.
		RetConsReciNFeDocument retCons = ncom.buscarRespostaLote(protRec);
		TProtNFe[] prots = retCons.getRetConsReciNFe().getProtNFeArray();
		TProtNFe.InfProt prot = prots[0].getInfProt();
		Mensagem cStat = MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
		if (!cStat.isAutorizacaoHomologada()) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException();
			} else {
				throw new NotaNaoAutorizadaException(cStat, prot.getChNFe());
			}
		}
		return retCons;
	}

	/**
	 * Consulta a resposta do processamento de um lote de nota na SEFAZ.
	 *
	 * @param protRec numero do recibo do lote enviado com sucesso
	 * @throws LoteRejeitadoException caso o lote seja rejeitado pelo SEFAZ
	 */
	public RetConsReciNFeDocument verificarAutorizacaoLote(long protRec)
			throws LoteRejeitadoException, FalhaComunicacaoException, RespostaInvalidaException, // resposta inesperada para sua seguranca
			TimeoutProcessamentoLoteException {
		return ncom.buscarRespostaLote(protRec);
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw excecaoInesperada(e)"
	 * and the compiler sees the branch end.
	 */
	private static RuntimeException excecaoInesperada(Throwable e) {
		LOG.error(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		return new RuntimeException(new StringBuilder("Erro inesperado:").append(e.getMessage()).toString(), e);
	}

	/**
	 * Efetua o cancelamento da nota seguindo os padroes estabelecidos no nfe.
	 * A nota deve ter sido autorizada para ser cancelada.
	 *
	 * @param eIdentif      Nota a cancelar
	 * @param justificativa Motivo do cancelamento
	 * @param ass           Classe responsável pela assinatura
	 * @return O processamento do cancelamento retornado pelo NFE
	 * @throws FalhaComunicacaoException exception do erro ao consultar a nota
	 * @throws RespostaInvalidaException exception da resposta invalida
	 * @throws NotaNaoCanceladaException caso a nota nao tenha sido cancelada
	 */
	public ProcCancNFeDocument cancelarNFE(IEComplNFE eIdentif, String justificativa, AssinaturaNFE ass) throws FalhaComunicacaoException, // aguarde para tentar novamente
			RespostaInvalidaException, NotaNaoCanceladaException // leia a msg no schema para saber o que fazer
	{
		if (eIdentif == null) {
			throw new IllegalArgumentException("O atributo eComplNFE nao pode ser null");
		}
		// Both the access key and the authorization protocol are required. A note that was never
		// authorized is rejected before any remote call.
		if (StringUtils.isEmpty(eIdentif.getInfoAcessoNFE()) || eIdentif.getNumrProtocoloAutoriz() == null) {
			throw new IllegalArgumentException("Cade a chave de acesso e/ou o numero do protocolo de autorizacao?");
		}
		ProcCancNFeDocument procDoc = ncom.cancelar(eIdentif.getInfoAcessoNFE(), eIdentif.getNumrProtocoloAutoriz().longValue(), justificativa, ass);
		TRetCancNFe.InfCanc ret = procDoc.getProcCancNFe().getRetCancNFe().getInfCanc();
		Mensagem cStat = MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);

		// A "DF-e already cancelled" rejection is accepted as success. Repeating a cancel after a
		// lost response therefore still marks the note cancelled.
		if (!cStat.isCancelamentoHomologado() &&
				// a nota ja pode ter sido cancelada por uma chamada anterior
				!cStat.isRejeicaoDFeCancelada()) {
			throw new NotaNaoCanceladaException(procDoc, cStat, ret.getChNFe());
		}
		String prot = ret.getNProt();
		// In the already-cancelled case the response may carry no nProt or dhRecbto. The stored
		// values are kept instead of being cleared.
		if (ret.isSetNProt()) { // nao substitui o protocolo de cancelamento por um nulo caso ja tenha sido cancelado
			eIdentif.setNumrProtocoloCancel(Long.parseLong(prot));
		}
		eIdentif.setJustificativaCanc(justificativa);
		eIdentif.setRetornoCancelNFE(cStat);
		if (ret.isSetDhRecbto()) {
			eIdentif.setDataHoraCancel(ret.getDhRecbto().getTime());
		}
		eIdentif.setStatNota(IEComplNFE.STATUS_NOTA.STAT_NOTA_CANCELADA);
		// Only the cancNFe part of the processed document is stored on the entity, not the full
		// procCancNFe.
		eIdentif.setInfoXmlCancString(XmlBeanUtil.xmlText(procDoc.getProcCancNFe().getCancNFe()));
		return procDoc;
	}


	/**
	 * Efetua o cancelamento da nota (ME) seguindo os padroes estabelecidos no nfe.
	 * A nota deve ter sido autorizada para ser cancelada.
	 *
	 * @param justificativa Motivo do cancelamento
	 * @throws FalhaComunicacaoException exception do erro ao consultar a nota
	 * @throws RespostaInvalidaException exception da resposta invalida
	 */
	public ProcCancNFeDocument cancelar(ChaveAcesso chME, long nProt, String justificativa, AssinaturaME assinador) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The access key is sent without its mask. Unlike cancelarNFE, the response status is not
		// checked and nothing is updated.
		return ncom.cancelar(chME.getNoMask(), nProt, justificativa, assinador);
	}

	/**
	 * Cancela a nota a partir de um xml de cancelamento ja assinado.
	 * O retorno (ProcCancNFeDocument) nao eh analisado.
	 */
	public ProcCancNFeDocument cancelarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.cancelarXmlPronto(xml);
	}


	public ProcInutNFeDocument inutilizar(Inut einut, AssinaturaME assinador)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.inutilizar(einut, assinador);
	}


	public RetConsStatServDocument consultarStatusUF(UF uf) throws FalhaComunicacaoException {
		return ncom.consultarStatusServico(uf);
	}

	/**
	 * Msma coisa que {@link #inutilizarNFE(IEInutilizacao, AssinaturaNFE)} porem inutiliza uma faixa atraves de um xml montado.
	 *
	 * @param xml XML de inutilizacao montado para o sistema <acronym title="Nota Fiscal Eletrônica">NFE</acronym>.
	 * @return A resposta do sistema NFE para a solicitação de inutilização.
	 */
	public ProcInutNFeDocument inutilizarXmlPronto(String xml)
			throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.inutilizarXmlPronto(xml);
	}

	/**
	 * Inutiliza uma faixa ainda não inutilizada e salva no atributo einut o necessario.
	 *
	 * @throws FaixaNaoInutilizadaException caso a faixa nao tenha sido inutilizada
	 */
	public RetInutNFeDocument inutilizarNFE(IEInutilizacao einut, AssinaturaNFE assinador)
			throws FalhaComunicacaoException, // aguarde para tentar novamente
			RespostaInvalidaException, // leia a msg no schema para saber o que fazer
			FaixaNaoInutilizadaException {
		// The result is rebuilt as a standalone retInutNFe document from the retInutNFe part of
		// the processed response.
		RetInutNFeDocument retInut = RetInutNFeDocument.Factory.newInstance();
		ProcInutNFeDocument procInut = ncom.inutilizar(einut, assinador);
		retInut.setRetInutNFe(procInut.getProcInutNFe().getRetInutNFe());

		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		inutDoc.setInutNFe(procInut.getProcInutNFe().getInutNFe());
		// The request XML is stored on einut before the status check. It is kept even when
		// FaixaNaoInutilizadaException is thrown.
		einut.setXmlInutilizacaoString(XmlBeanUtil.xmlText(inutDoc));

		TRetInutNFe.InfInut inut = retInut.getRetInutNFe().getInfInut();
		Mensagem cStat = MensagemBuilder.mensagem(inut.getCStat(), MODELO_ME.NFE);
		if (!cStat.isInutilizada()) {
			throw new FaixaNaoInutilizadaException(cStat);
		} else {
			einut.setDataRecebimento(inut.getDhRecbto().getTime());
			// Protocol, receipt date and application version are written only when the range was
			// actually voided.
			einut.setNProt(Long.parseLong(inut.getNProt()));
			einut.setVersaoAplicativoSefaz(inut.getVerAplic());
		}
		return retInut;
	}

	/**
	 * Consulta a nota no NFE usando a chave de acesso e atualiza a entidade com a situacao retornada.
	 *
	 * @return a resposta de como foi recebido do NFE
	 * @throws FalhaComunicacaoException    Aguarde e tente novamente
	 * @throws RespostaInvalidaException    Leia a mensagem no schema para saber o que fazer
	 * @throws NotaNaoAutorizadaException   Nota rejeitada pelo sefaz
	 * @throws ErroNaoCatalogadoException   Leia a msg no schema para saber o que fazer
	 */
	public RetConsSitNFeDocument consultarNFE(IEComplNFE eIdentif)
			throws FalhaComunicacaoException, // aguarde para tentar novamente
			RespostaInvalidaException, // leia a msg no schema para saber o que fazer
			NotaNaoAutorizadaException, // rejeicao
			ErroNaoCatalogadoException {
		// A lot still waiting for authorization has to be resolved through its receipt. Querying
		// the note by key is refused with IllegalArgumentException. If getIELote() returns null,
		// this line throws NullPointerException.
		if (eIdentif.getIELote().getStatLote() == IELote.STATUS_LOTE.STAT_LOTE_AGUARDANDO_AUTORIZACAO_NFE) {
			throw new IllegalArgumentException("Para lote com status 'STAT_LOTE_AGUARDANDO_AUTORIZACAO_NFE' deve ser usada a verificacao de lote.");
		}
		RetConsSitNFeDocument retCons = ncom.consultarNotaChaveAcesso(eIdentif.getInfoAcessoNFE());
		TRetConsSitNFe.InfProt prot = retCons.getRetConsSitNFe().getInfProt();
		Mensagem cStat = MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
		// Both authorized and cancelled notes count as success, and each fills its own date and
		// protocol fields. Every other status throws.
		if (cStat.isAutorizacaoHomologada()) {
			eIdentif.setDataHoraAutoriz(prot.getDhRecbto().getTime());
			eIdentif.setNumrProtocoloAutoriz(Long.parseLong(prot.getNProt()));
			eIdentif.setStatNota(IEComplNFE.STATUS_NOTA.STAT_NOTA_AUTORIZADA);
		} else if (cStat.isCancelamentoHomologado()) {
			eIdentif.setDataHoraCancel(prot.getDhRecbto().getTime());
			eIdentif.setNumrProtocoloCancel(Long.parseLong(prot.getNProt()));
			eIdentif.setStatNota(IEComplNFE.STATUS_NOTA.STAT_NOTA_CANCELADA);
		} else if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException();
		} else {
			throw new NotaNaoAutorizadaException(cStat, prot.getChNFe());
		}
		return retCons;
	}

	/**
	 * Consulta uma nota no sistema <acronym title="Nota Fiscal Eletrônica">NFE</acronym> e devolve a resposta da consulta.
	 */
	public RetConsSitNFeDocument consultarNFE(ChaveAcesso chaveAcesso) throws FalhaComunicacaoException, RespostaInvalidaException {
		return ncom.consultarNota(chaveAcesso);
	}

	/**
	 * Msma coisa que {@link #validarAutorizacaoNota(TNFe)}, validando as notas uma a uma.
	 * A expectativa eh que o sistema já tenha recebido todas estas notas sem problemas.
	 */
	public void validarAutorizacaoNotas(TEnviNFe envi)
			throws FalhaComunicacaoException, // retente-mais-tarde
			RespostaInvalidaException // leia a msg no schema para saber o que fazer
			, ErroNaoCatalogadoException {
		// Notes are checked one by one. Rejections and digest mismatches are only logged, so the
		// loop goes on. Communication, invalid-response and uncatalogued errors stop the whole
		// loop.
		TNFe[] nfes = envi.getNFeArray();
		for (int i = 0; i < nfes.length; i++) {
			try {
				validarAutorizacaoNota(nfes[i]);
			} catch (NotaNaoAutorizadaException e) {
				LOG.error(e.getMessage(), e);
			} catch (NotaDivergenteConsultaException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Consulta uma nota ja enviada ao sistema <acronym title="Nota Fiscal Eletrônica">NFE</acronym>
	 * a fim de verificar se ela foi autorizada e se o digest value confere com o da consulta.
	 *
	 * @throws NotaNaoAutorizadaException      nota rejeitada pela SEFAZ
	 * @throws RespostaInvalidaException       caso o xml nao seja valido
	 * @throws NotaDivergenteConsultaException Excecao para quando o digest value eh diferente
	 *                                         do que esta na consulta dela na SEFAZ ou a chave de acesso diverge
	 * @throws ErroNaoCatalogadoException      Leia a msg no schema para saber o que fazer
	 * @throws FalhaComunicacaoException       tente novamente mais tarde
	 */
	public RetConsSitNFeDocument validarAutorizacaoNota(TNFe nfe)
			throws FalhaComunicacaoException, // retente-mais-tarde
			RespostaInvalidaException, // leia a msg no schema para saber o que fazer
			NotaNaoAutorizadaException, ErroNaoCatalogadoException, NotaDivergenteConsultaException {
		// The local digest is computed before the query and compared byte by byte with the digVal
		// returned for the same access key.
		byte[] digestValue = XmlBeanUtil.getDigestValue(nfe);
		String chaveAcesso = XmlBeanUtil.montarChaveAcesso(nfe.getInfNFe());
		RetConsSitNFeDocument retCons = ncom.consultarNotaChaveAcesso(chaveAcesso);
		TRetConsSitNFe.InfProt prot = retCons.getRetConsSitNFe().getInfProt();
		Mensagem cStat = MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
		if (!cStat.isAutorizacaoHomologada()) {
			if (cStat.isRejeicaoErroNaoCatalogado()) {
				throw new ErroNaoCatalogadoException();
			}
			// The service reports that the key differs from the registered one. This is treated as
			// a divergence, not as a simple rejection.
			if (cStat.isRejeicaoChaveAcessoDifereCadastrada()) {
				throw new NotaDivergenteConsultaException("O codigo numerico da chave de acesso da nota consultada diverge daquela enviada ao NFE!");
			}
			throw new NotaNaoAutorizadaException(cStat, chaveAcesso);
		}
		// A note can be authorized and still fail here if the signed content differs from what the
		// service holds.
		if (!equalsByteArray(prot.getDigVal(), digestValue)) {
			throw new NotaDivergenteConsultaException("O digest value da nota consultada nao confere: " + chaveAcesso);
		}
		return retCons;
	}


	/**
	 * Compares contents, not references. Arrays of different length are never equal. Null
	 * arguments throw NullPointerException.
	 */
	private static boolean equalsByteArray(byte[] ba1, byte[] ba2) {
		if (ba1.length == ba2.length) {
			for (int i = 0; i < ba1.length; i++) {
				if (ba1[i] != ba2[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Verifica a assinatura de um XML assinado remotamente e, se valida, a insere
	 * no XML original, devolvendo a versao assinada.
	 */
	public static String verificarAssinaturaRemota(String xmlOriginalSemAssinar, String xmlAssinado) throws SAXException, AssinaturaInvalidaException {
		boolean valida = false;
		String xmlFinal = null;
		String erro = "A assinatura nao bateu";
		try {
			// monta as docs
			Document docOrig = DOMUtil.parse(xmlOriginalSemAssinar);
			Document docAss = DOMUtil.parse(xmlAssinado);

			// localiza a assinatura e a remove para verificar se ela bate
			NodeList sigs = AssinaturaXML.getSignatureList(docAss);
			// Exactly one signature is accepted. Zero or several end in
			// AssinaturaInvalidaException with the count in the message.
			if (sigs.getLength() == 1) {
				Element sigEl = (Element) sigs.item(0);
				// The signature is detached from the signed document and checked in the original.
				sigEl.getParentNode().removeChild(sigEl); // remove
				// insere a assinatura no xml original
				Element nfe = (Element) XPathAPI.selectSingleNode(docOrig, "//*[local-name()='NFe']");
				// importNode is needed because a node from docAss cannot be appended to docOrig
				// directly. The copy is deep, so all signature children come along.
				Node sigCopy = docOrig.importNode(sigEl, true);
				nfe.appendChild(sigCopy);
				// verifica
				valida = AssinaturaXML.verificarElemento((Element) sigCopy);
				// passou na assinatura, ja pode retornar a versao assinada
				if (valida) {
					// The original is serialized only when verification passed. Otherwise xmlFinal
					// stays null and the method throws.
					xmlFinal = DOMUtil.documentToString(docOrig);
				}
			} else {
				erro = new StringBuilder("Esperava-se 1 assinatura e foram encontradas ").append(sigs.getLength()).toString();
			}
		} catch (SAXException e) {
			throw e;
		} catch (TransformerException e) {
			throw new AssinaturaInvalidaException(e);
		} catch (XMLSecurityException e) {
			throw new AssinaturaInvalidaException(e);
		} catch (Exception e) {
			// Any other failure, including XPath errors, becomes unchecked.
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e.getMessage()).toString(), e);
		}
		if (valida) {
			return xmlFinal;
		} else {
			throw new AssinaturaInvalidaException(erro);
		}
	}


	public NComunicacaoNFE1_10 getNcom() {
		return ncom;
	}

	public static void main(String[] args) {
		// Prints whether the lowercased literal matches the pattern. The dot in "n.o" accepts any
		// single character there.
		System.out.println("erro nao catalogado.".toLowerCase().matches(".*erro n.o catalogado.?"));

	}

	public IAmbienteConfig getAmbienteConfig() {
		// Delegates to ncom. It throws NullPointerException for a facade built with a null
		// communication object.
		return ncom.getAmbienteConfig();
	}
}
