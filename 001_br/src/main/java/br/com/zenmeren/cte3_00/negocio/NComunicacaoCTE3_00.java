/*
 * Builds CT-e 3.00 requests, signs some of them, sends them to the tax authority web service
 * through CTE3_00Client, and turns the XML replies into typed documents or domain exceptions. The
 * full operations share one path: an XmlBeans request is built (or parsed from caller XML) and
 * serialised, then re-parsed as a DOM and, for events and number disabling, signed through
 * AssinaturaME. It is then wrapped in an Axis MessageElement with namespace prefixes cleared and
 * sent with a SOAP header from montarCabecalho. Replies are parsed back with XmlBeans, and event
 * and disabling results are merged with the signed request into a proc document. The environment
 * and client are fixed at construction, while the polling configuration in conf can be swapped
 * later.
 */
package br.com.zenmeren.cte3_00.negocio;

import br.com.zenmeren.cte.client.ambiente.CTeAmbienteConfig;
import br.com.zenmeren.cte1_02.negocio.NComunicacaoCTEDefaultConfig;
import br.com.zenmeren.cte3.client.CTE3_00Client;
import br.com.zenmeren.cte3.client.ambiente.CTE3_00AmbienteConfig;
import br.com.zenmeren.dfe.NComunicacaoDFE;
import br.com.zenmeren.dfe.client.IAmbienteConfig;
import br.com.zenmeren.dfe.client.IServicoDFe;
import br.com.zenmeren.dfe.negocio.INComunicacaoMEConfig;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.me.entidade.evento.EEventoCTe3XmlBeansFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte3_00.ConsReciCTeDocument;
import br.inf.portalfiscal.cte3_00.ConsSitCTeDocument;
import br.inf.portalfiscal.cte3_00.ConsStatServCteDocument;
import br.inf.portalfiscal.cte3_00.EnviCTeDocument;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;
import br.inf.portalfiscal.cte3_00.InutCTeDocument;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte3_00.RetEnviCteDocument;
import br.inf.portalfiscal.cte3_00.RetEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.RetInutCTeDocument;
import br.inf.portalfiscal.cte3_00.TAmb;
import br.inf.portalfiscal.cte3_00.TCOrgaoIBGE;
import br.inf.portalfiscal.cte3_00.TCodUfIBGE;
import br.inf.portalfiscal.cte3_00.TConsReciCTe;
import br.inf.portalfiscal.cte3_00.TConsSitCTe;
import br.inf.portalfiscal.cte3_00.TConsStatServ;
import br.inf.portalfiscal.cte3_00.TEvento;
import br.inf.portalfiscal.cte3_00.TInutCTe;
import br.inf.portalfiscal.cte3_00.TModCTCargaOS;
import br.inf.portalfiscal.cte3_00.TProcEvento;
import br.inf.portalfiscal.cte3_00.TProcInutCTe;
import br.inf.portalfiscal.cte3_00.TRetEnviCTe;
import br.inf.portalfiscal.cte3_00.TRetEvento;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

/**
 * Classe {@code NComunicacaoCTE3_00} responsavel pela interface com o webservice
 * serializando os xmls e realizando o parse das respostas
 */
public class NComunicacaoCTE3_00 extends NComunicacaoDFE {
	/**
	 * Receives progress messages from the batch polling loop and the errors from signing and event
	 * parsing.
	 */
	private static final Logger LOGGER = Logger.getLogger( NComunicacaoCTE3_00.class );
	/**
	 * Header template with the ${namespaceURI}, ${cUF} and ${versaoDados} placeholders; it is read
	 * once per class load and shared read-only by all instances.
	 */
	private static final String CABECALHO;

	/**
	 * Supplies the tpAmb value written into every request body this class builds, so one instance
	 * only ever talks to a single environment.
	 */
	final TIPO_AMBIENTE ambiente;
	/**
	 * Performs the actual SOAP calls and supplies the per-service header versions through
	 * getAmbienteConfig().
	 */
	final CTE3_00Client client;

	/**
	 * Holds the polling interval and the maximum processing time used by buscarRespostaLote; it is
	 * never null after construction or after setNComunicacaoCTEConfig.
	 */
	private INComunicacaoMEConfig conf;

    static {
		// An IOException here is rethrown unchecked, so a missing or unreadable template makes
		// class initialisation fail and no instance can be created.
		try {
			CABECALHO = Arquivo.getConteudos(Arquivo.getInputStreamRelativoClasspath("br/com/zenmeren/cte2/negocio/template/cabecalho.xml"), "UTF-8");
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
	}

    
	/**
	 * Cria o objeto de comunicação com config padrão
	 * @param ambiente
	 * @param client
	 */
	public NComunicacaoCTE3_00( TIPO_AMBIENTE ambiente, CTE3_00Client client ) {
		// Passes null so that the main constructor substitutes the default configuration.
		this( ambiente, client, null );
	}
	/**
	 * Cria o objeto de comunicação
	 * @param ambiente
	 * @param client
	 */
	public NComunicacaoCTE3_00( TIPO_AMBIENTE ambiente, CTE3_00Client client, INComunicacaoMEConfig config) {
		this.ambiente = ambiente;
		this.client = client;
		// A null config falls back to NComunicacaoCTEDefaultConfig, so later reads of conf need no
		// null check.
		this.conf = config == null ? new NComunicacaoCTEDefaultConfig() : config;
	}
	/**
	 * Cria o objeto de comunicação
	 * @param ambiente - tipo de ambiente
	 * @param cteAmbienteConfig - objeto que contém as configurações do ambiente CTe
	 * @param config - objeto que contém configurações para comunicarão com sefaz
	 */
	public NComunicacaoCTE3_00( TIPO_AMBIENTE ambiente, CTE3_00AmbienteConfig cteAmbienteConfig, INComunicacaoMEConfig config) {
		// The client is created with config exactly as given, possibly null, while this instance's
		// conf field still receives the default in the delegated constructor.
		this( ambiente, new CTE3_00Client(cteAmbienteConfig, config), config );
	}


	/**
	 * Cria o objeto de comunicação com config padrão
	 * @param ambiente - tipo de ambiente
	 * @param ambienteConfig - objeto que contém as configurações do ambiente CTe
	 */
	public NComunicacaoCTE3_00( TIPO_AMBIENTE ambiente, CTE3_00AmbienteConfig ambienteConfig ) {
		// Delegates with a null config, so conf ends up with the defaults and the new client
		// receives null.
		this( ambiente, ambienteConfig, null);
	}
	
	
	/**
	 * Builds the SOAP header for one service and state by filling the shared template; callers
	 * wrap any exception it throws in a RuntimeException.
	 */
	private MessageElement montarCabecalho( IServicoDFe servico, UF uf ) throws Exception {
		// The header version comes from the ambient configuration per service, so different
		// services can carry different versaoDados values.
		String versaoDados = client.getAmbienteConfig().getVersaoCabecalho( servico );

		String namespaceURI = servico.getNamespaceURI();
		// A blank namespace means the configuration has no endpoint definition for this service,
		// and the call stops here before any network access.
		if ( StringUtils.isBlank( namespaceURI ) ) {
			throw new NotImplementedException( "ação não implementada pela SEFAZ para o projeto piloto da NF-e: " + servico.getTagName() );
		}

		// Plain textual substitution: the values are inserted as they are, so they must not
		// contain XML-special characters.
		String cabecalho = CABECALHO
					.replace( "${namespaceURI}", namespaceURI )
					.replace( "${cUF}", uf.getCodIbgeString() )
					.replace( "${versaoDados}", versaoDados );

		MessageElement messageElement = new MessageElement( DOMUtil.parse( cabecalho ).getDocumentElement() );
		// The empty prefix makes the header element serialise without a namespace prefix, as the
		// payload elements do.
		messageElement.setPrefix( "" );
		return messageElement;
	}

	/**
	 * Assinar o servico
	 */
	private static void assinar( AssinaturaME ass, Document doc, String tag, String subTag ) {
		// Points the signer at the DOM and signs the subTag element inside tag; any checked or
		// unchecked failure is logged and turned into a RuntimeException, so callers see no
		// checked signing exception.
		try {
			ass.setDocument( doc );
			ass.assinar( tag, subTag );
		} catch ( Exception e ) {
			LOGGER.error( "Erro inesperado: "+e.getMessage(), e );
			throw new RuntimeException( "Erro inesperado:"+e.getMessage(), e );
		}
	}

	private ConsSitCTeDocument montarDadosConsultaCTE( ChaveAcesso chaveAcesso ) {
		// Builds the body for a CT-e status query: environment, unmasked access key, the fixed
		// action CONSULTAR and the version.
		ConsSitCTeDocument consDoc = ConsSitCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsSitCTeDocument.type));

		TConsSitCTe cons = consDoc.addNewConsSitCTe();
		cons.setTpAmb( TAmb.Enum.forString( ambiente.getValueString() ) );
		cons.setChCTe( chaveAcesso.getNoMask() );
		cons.setXServ( "CONSULTAR" );
		cons.setVersao( client.getAmbienteConfig().getVersaoCabecalho( CTeAmbienteConfig.SERVICOS.CONSULTA_CT ) );
		// When the configuration has no header version for CONSULTA_CT, the request falls back to
		// the 3.00 version constant so that the versao attribute is never left empty.
		if (cons.getVersao() == null) {
			cons.setVersao(VERSAO_ME.CTE_3_00.getVersao());
		}
		return consDoc;
	}

	/**
	 * The uf argument is not written into the body; the state only reaches the request through the
	 * header that consultarStatusServico builds separately.
	 */
	private ConsStatServCteDocument montarDadosConsultaStatServ( UF uf ) {

		ConsStatServCteDocument doc = ConsStatServCteDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsStatServCteDocument.type));

		TConsStatServ cons = doc.addNewConsStatServCte();
		cons.setTpAmb( TAmb.Enum.forString( ambiente.getValueString() ) );
		cons.setXServ( "STATUS" );
		// Unlike the situation query, no fallback is applied here, so the version is whatever the
		// configuration returns for STATUS_SERVICO.
		cons.setVersao( client.getAmbienteConfig().getVersaoCabecalho( CTeAmbienteConfig.SERVICOS.STATUS_SERVICO ) );

		return doc;
	}

	/**
	 * Maps an Inut entity onto an inutCTe request whose infInut element is later signed by
	 * inutilizar; the Id is built from the same fields as the body.
	 */
	private InutCTeDocument montarDadosInutilizacao( Inut einut ) {
		InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutCTeDocument.type));
		TInutCTe inutNFe = inutDoc.addNewInutCTe();
		inutNFe.setVersao( client.getAmbienteConfig().getVersaoCabecalho( CTeAmbienteConfig.SERVICOS.INUTILIZACAO ) );

		TInutCTe.InfInut inut = inutNFe.addNewInfInut();
		inut.setXServ( "INUTILIZAR" ); //$NON-NLS-1$
		inut.setCUF(TCodUfIBGE.Enum.forString( einut.getUf().getCodIbgeString() ) );
		inut.setCNPJ( einut.getCnpjEmit().getNoMask() );
		inut.setMod(TModCTCargaOS.Enum.forString(einut.getModelo().getValue()));
		// The series and the initial and final numbers go into the body without zero padding; only
		// the Id below pads them.
		inut.setSerie( Integer.toString( einut.getSerie().intValue() ) );
		inut.setNCTIni( Long.toString( einut.getNIni().intValue() ) );
		inut.setNCTFin( Long.toString( einut.getNFim().intValue() ) );

		inut.setTpAmb(TAmb.Enum.forString( ambiente.getValueString() ) );

		inut.setXJust( einut.getJustificativa() );
		Integer ano = einut.getAno();
		// Years above 99 are cut to their last two digits: an ano of 123 gives 123 - (1 * 100) =
		// 23. A one-digit value such as 7 is formatted as "07" and then parsed back into the Short
		// 7.
		if ( ano.intValue() > 99 ) {
			ano -= ( ( ano / 100 ) * 100 );
		}
		inut.setAno( new Short( Numero.formatar( ano.intValue(), "00") ) );

		// The Id is "ID" + state code + unmasked CNPJ + model + series padded to 3 digits + first
		// and last numbers padded to 9 digits each; with series 1 and numbers 15 to 20 the tail
		// reads 001000000015000000020.
		StringBuffer sb = new StringBuffer( 50 );
		sb.append( "ID" );
		sb.append( einut.getUf().getCodIbge() );
		sb.append( einut.getCnpjEmit().getNoMask() );
		sb.append( einut.getModelo().getValue() );
		sb.append( Numero.formatar( einut.getSerie().intValue(), "000") );
		sb.append( Numero.formatar( einut.getNIni().intValue(), "000000000" ) );
		sb.append( Numero.formatar( einut.getNFim().intValue(), "000000000" ) );
		inut.setId( sb.toString() );

		return inutDoc;
	}

	/**
	 * Builds the receipt query for a batch; nProtReci is the receipt number as a decimal string.
	 */
	private ConsReciCTeDocument montarDadosConsultaLote(String nProtReci, String versao) {
		ConsReciCTeDocument docEnvi = ConsReciCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsReciCTeDocument.type));

		TConsReciCTe cons = docEnvi.addNewConsReciCTe();
		cons.setNRec(nProtReci);
		cons.setVersao( client.getAmbienteConfig().getVersaoCabecalho( CTeAmbienteConfig.SERVICOS.RET_RECEPCAO ) );
		// The caller's versao is used only when the configuration has no RET_RECEPCAO version; if
		// both are null the request carries no version.
		if (cons.getVersao() == null && versao != null) {
			cons.setVersao(versao);
		}
		cons.setTpAmb( TAmb.Enum.forString( ambiente.getValueString() ) );

		return docEnvi;
	}


	/**
	 * Envia o lote ao webservice convertendo corretamente o xml para o WS.
	 * Se o lote foi recebido, apenas retorna a
	 * resposta. Se o lote foi rejeitado, isto é, rejeição de schema, assinatura,
	 * etc, joga uma exceção {@link LoteRejeitadoException}.
	 * Este método NÃO ESPERA o processamento do lote.
	 *
	 * @param lote
	 * @return retorna o {@link RetEnviCteDocument} com o retorno da resposta
	 * @throws FalhaComunicacaoException
	 * @throws FalhaTransmissaoException
	 * @throws LoteRejeitadoException
	 * @throws ErroNaoCatalogadoException
	 * @throws RespostaInvalidaException
	 */
	public RetEnviCteDocument enviarLote( String lote ) throws FalhaComunicacaoException,
			FalhaTransmissaoException, LoteRejeitadoException, ErroNaoCatalogadoException, RespostaInvalidaException {
		// The batch is parsed twice: once with XmlBeans to read the state of the first CT-e, and
		// once as a DOM that is sent unchanged apart from its prefixes.
		EnviCTeDocument doc;
		try {
			doc = EnviCTeDocument.Factory.parse( lote, new XmlOptions().setDocumentType( EnviCTeDocument.type ) );
		} catch ( XmlException e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		Document docGerado;
		MessageElement cabecalho = null;
		try {
			// The header state is taken from cUF of the first CT-e in the batch; an empty batch or
			// a missing ide makes this throw, and the catch below rethrows it as a
			// RuntimeException.
			UF uf = UF.fromCodigo( doc.getEnviCTe().getCTeArray()[0].getInfCte().getIde().getCUF().toString() );
			cabecalho = montarCabecalho( CTeAmbienteConfig.SERVICOS.RECEPCAO, uf );
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		try {
			docGerado = DOMUtil.parse( lote );
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}

		MessageElement dados = new MessageElement( docGerado.getDocumentElement() );
		dados.setPrefix( "" );
		// The batch arrives already signed, so only prefixes are cleared here and no signing takes
		// place.
		setPrefixAssinatura("", dados);

		String respostaEnvio;

		try {
			respostaEnvio = client.sendLote(cabecalho, dados);
		} catch ( Exception e ) {
			// The exception's cause picks the failure type: network failures become
			// FalhaTransmissaoException carrying the cause's message, and every other failure
			// becomes FalhaComunicacaoException.
			if ( isErroRedeSemComunicacao( e.getCause() ) ) {
				throw new FalhaTransmissaoException( e.getCause().getMessage(), e.getCause() );
			} else {
				throw new FalhaComunicacaoException( e.getMessage(), e );
			}
		}

		RetEnviCteDocument retEnvi;
		try {
			retEnvi = RetEnviCteDocument.Factory.parse( respostaEnvio, new XmlOptions().setDocumentType( RetEnviCteDocument.type ) );
		} catch ( XmlException e ) {
			// The raw reply travels with the exception so that the unparsable text can still be
			// inspected.
			throw new RespostaInvalidaException( e, respostaEnvio );
		}

		Mensagem cStat = MensagemBuilder.mensagem( retEnvi.getRetEnviCte().getCStat(), MODELO_ME.CTE );
		// A received batch and a duplicity rejection both count as success and the reply is
		// returned; any other status becomes one of the two exceptions below.
		if ( !cStat.isLoteRecebido() && !cStat.isRejeicaoDuplicidade()) {
			if ( cStat.isRejeicaoErroNaoCatalogado() ) {
				throw new ErroNaoCatalogadoException( "A recepcao de lote retornou erro nao catalogado: "+retEnvi.getRetEnviCte().getXMotivo()  );
			} else {
				TRetEnviCTe retEnviCTe = retEnvi.getRetEnviCte();
				Date dhRecbto = null;
				// The receipt date is optional in a rejection reply; without infRec the exception
				// carries a null date.
				if (retEnviCTe.getInfRec() != null) {
					dhRecbto = Data.asDate(retEnviCTe.getInfRec().getDhRecbto());
				}
				throw new LoteRejeitadoException( retEnviCTe.getXMotivo(), dhRecbto, cStat );
			}
		}

		return retEnvi;
	}

	/**
	 * Remove o prefixo dos nós "Signature", percorrendo recursivamente os
	 * nós filhos.
	 */
	private void setPrefixAssinatura(String prefix, MessageElement dados) {
		// Walks the element tree depth first and clears the prefix of each Signature element it
		// finds; the children of a Signature are not visited, and the prefix argument plays no
		// part, since the empty string is always set.
		Iterator<?> iterator = dados.getChildElements();
		
		while (iterator.hasNext()) {
			Object next = iterator.next();
			if (next instanceof MessageElement) {
				if (((MessageElement) next).getLocalName().equals("Signature")) {
					((MessageElement) next).setPrefix("");
				} else {
					setPrefixAssinatura("", (MessageElement) next);
				}
			}
		}
	}

	public RetConsReciCTeDocument buscarRespostaLote( long nProtRec, String versao ) throws FalhaComunicacaoException, LoteRejeitadoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {
		// The state is taken from the first two digits of the receipt number: a receipt
		// 351000000000123 is queried with UF.fromCodigo("35").
		UF uf = UF.fromCodigo( String.valueOf( nProtRec ).substring( 0, 2 ) );
		return buscarRespostaLote( nProtRec, versao, uf );
	}

	public RetConsReciCTeDocument buscarRespostaLote( long nProtRec, String versao, UF uf ) throws FalhaComunicacaoException, LoteRejeitadoException,
			RespostaInvalidaException, TimeoutProcessamentoLoteException {

		// Both values are in seconds: with an interval of 5 and a timeout of 60, the reply is
		// fetched about every 5 s until 60 s after the start time recorded below.
		int intervalo = conf.getIntervaloConsultasSeg();
		int timeout = conf.getTempoMaximoProcessamentoSeg();

		// The start time is recorded before the request is built, so building the header and the
		// body also counts against the timeout.
		Date dhRecbto = new Date();

		ConsReciCTeDocument doc = montarDadosConsultaLote( String.valueOf( nProtRec ) , versao);

		MessageElement cabecalho;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RET_RECEPCAO, uf);
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		Document docGerado;

		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		MessageElement dados = new MessageElement( docGerado.getDocumentElement() );
		dados.setPrefix( "" );

		Date dataFim = new Date( dhRecbto.getTime() + ( timeout * 1000L ) );
		long intervaloms = intervalo * 1000L;
		String respLote = null;
		try {
			// The deadline is checked before each attempt only: a sleep that runs past it still
			// ends the loop normally, and the method then throws the timeout exception.
			while ( new Date().compareTo( dataFim ) <= 0 ) {
				try {
					respLote = client.sendConsultaLote(cabecalho, dados);
				} catch ( Exception e ) {
					// Any failure of the call itself aborts polling at once instead of retrying on
					// the next interval.
					throw new FalhaComunicacaoException( e.getMessage(), e );
				}
				RetConsReciCTeDocument docResp = RetConsReciCTeDocument.Factory.parse( respLote, new XmlOptions().setDocumentType(RetConsReciCTeDocument.type) );
				Mensagem stat = MensagemBuilder.mensagem( docResp.getRetConsReciCTe().getCStat(), MODELO_ME.CTE );
				// A "received" status here means the batch is still being processed, so the loop
				// waits and asks again.
				if ( stat.isLoteRecebido() ) { // lote em processamento
					LOGGER.info( "Lote ainda nao processado" );
					Thread.sleep( intervaloms );
				} else if ( stat.isLoteProcessado() ) { // lote processado
					LOGGER.debug( "Lote processado" );
					return docResp;
				} else { //  caso contrario,			rejeitado
					LOGGER.warn( "Lote rejeitado no retorno: " + docResp.getRetConsReciCTe().getXMotivo() );
					// Any status other than received or processed ends polling with a rejection
					// that carries no receipt date.
					throw new LoteRejeitadoException( docResp.getRetConsReciCTe().getXMotivo(), null, stat );
				}
			}
		} catch ( InterruptedException e ) {
			// An interrupted sleep is turned into an unchecked exception.
			throw new RuntimeException( "Erro inesperado: "+e );
		} catch ( XmlException e ) {
			throw new RespostaInvalidaException( e, respLote );
		}
		// Reached only when the deadline passed while the batch was still reported as being
		// processed.
		throw new TimeoutProcessamentoLoteException( String.format( "Tempo maximo de %s segundos foi excedido e o lote nao foi processado.", timeout ) );
	}

	/**
	 * Realizar o registro de um envio do evento para a sefaz
	 * 
	 * @param eEvento
	 * @param assinador 
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcEventoCTeDocument registrarEvento(EEventoDFe eEvento, AssinaturaME assinador ) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Builds the event XML and fills in Id, sequence and author data; this also changes fields
		// on eEvento (see montarDadosEventoCTe) before anything is sent.
		EventoCTeDocument envEvento = montarDadosEventoCTe( eEvento );
		MessageElement cabecalho = null;

		try {
			// EPEC events get the header state from the issuer in the access key; all other events
			// use the event's receiving body code.
			if(eEvento.getTipoEvento() == TIPO_EVENTO_DFE.EPEC_CTE) {
				cabecalho = montarCabecalho( CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getChaveAcesso().getUfEmitente());
			} else {
				cabecalho = montarCabecalho( CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, eEvento.getCodOrgao() );
			}
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(envEvento));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		// The signature covers the infEvento element inside the root event element; the tag names
		// are read from the XmlBeans DOM nodes, so they follow the schema-generated names.
		assinador.setDocument( docGerado );
		// infEvento
		assinar(	assinador,
					docGerado,
					envEvento.getEventoCTe().getDomNode().getLocalName(),
					envEvento.getEventoCTe().getInfEvento().getDomNode().getLocalName());
		MessageElement dados = new MessageElement (docGerado.getDocumentElement());
		// The Signature prefixes are cleared before the root prefix; both must be empty before the
		// payload is sent.
		setPrefixAssinatura("", dados);

		dados.setPrefix( "" );
		return parseRetornoEvento( cabecalho, docGerado, dados );
	}

	/**
	 * Realiza o parse e geração do objeto ProcEventoCTeDocument (resultado do envio do evento).
	 * 
	 * @param cabecalho
	 * @param docGerado
	 * @param dados
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	private ProcEventoCTeDocument parseRetornoEvento(	MessageElement cabecalho,
														Document docGerado,
														MessageElement dados) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Sends the payload, then builds procEventoCTe from the signed request and the reply, so
		// the stored event is exactly the signed version that was sent.
		RetEventoCTeDocument retEnvDoc = null;
		TRetEvento retEvento = null;

		// Realizar o parse do retorno e pegando o retEvento
		try {
			// Goes through the public registrarEvento(cabecalho, dados), so communication errors
			// arrive here already as FalhaComunicacaoException.
			retEnvDoc = RetEventoCTeDocument.Factory.parse(registrarEvento(cabecalho, dados), new XmlOptions().setDocumentType(RetEventoCTeDocument.type));
			retEvento = retEnvDoc.getRetEventoCTe();
		} catch (XmlException e) {
			throw new RespostaInvalidaException(e);
		}
        
		// Montar o ProcEvento
		ProcEventoCTeDocument procDoc = ProcEventoCTeDocument.Factory.newInstance( new XmlOptions().setDocumentType( ProcEventoCTeDocument.type ) );
		TProcEvento proc = procDoc.addNewProcEventoCTe();
		try {
			// The signed DOM is serialised and parsed again so that the Signature added by
			// AssinaturaME ends up inside the proc document.
			TEvento tEvento = EventoCTeDocument.Factory.parse( DOMUtil.documentToString( docGerado ), new XmlOptions().setDocumentType( EventoCTeDocument.type ) ).getEventoCTe();
			proc.setEventoCTe( tEvento );
			// The proc version copies the event's versao attribute.
			proc.setVersao( tEvento.getVersao());
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}

		proc.setRetEventoCTe(retEvento);
		return procDoc;
	}

	/**
	 * Método para montar o evento a ser assinado e enviado
	 *
	 * @param evento
	 * @return
	 */
	private EventoCTeDocument montarDadosEventoCTe( EEventoDFe evento) {
		// Builds the EventoCTeDocument for an event. When the event has no XML, the document is
		// created from the entity's fields; when XML is present, that XML is parsed and the CTe
		// identification fields are taken from it. In both cases Id and nSeqEvento come from the
		// entity. On an XmlException it logs and returns null.
		try {
			// Define a versão padrão do evento quando não informada
			if(evento.getVersaoEvento() == null) {
				// The default version is written back to the entity, so the caller sees it after
				// the call.
				evento.setVersaoEvento(VERSAO_ME.CTE_3_00);
			}

			String xmlEvento = evento.getXmlEvento();
			boolean isXmlPreenchido = false;
			EventoCTeDocument evCteDocument;

			if(StringUtils.isBlank(xmlEvento)) {
				LOGGER.warn("O xml de evento do objeto evento esta nulo.");
				evCteDocument = EEventoCTe3XmlBeansFactory.createEvCTeDocumentV200Sefaz(String.valueOf(evento.getTipoEvento().getTipoId()), evento);

				// For a generated event, both the event version and the detEvento version are
				// overwritten with the configured RECEPCAO_EVENTO header version, whatever the
				// factory set.
				String versaoCabecalho = client.getAmbienteConfig().getVersaoCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO);
				evCteDocument.getEventoCTe().getInfEvento().getDetEvento().setVersaoEvento(versaoCabecalho);
				evCteDocument.getEventoCTe().setVersao(versaoCabecalho);
				evento.setXmlEvento(XmlBeanUtil.xmlText(evCteDocument));

			} else {
				isXmlPreenchido = true;
				evCteDocument = EventoCTeDocument.Factory.parse(xmlEvento, new XmlOptions().setDocumentType(EventoCTeDocument.type));
			}

			TEvento enventoCTe = evCteDocument.getEventoCTe();
			TEvento.InfEvento  infEvento = enventoCTe.getInfEvento();

			// The Id is "ID" + event type id + access key + sequence padded to 2 digits; sequence
			// 1 ends in "01".
			StringBuilder idEvento = new StringBuilder();
			idEvento.append("ID");
			idEvento.append(evento.getTipoEvento().getTipoId().toString());
			idEvento.append(evento.getChaveAcessoString());
			idEvento.append(Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
			infEvento.setId(idEvento.toString());

			if(isXmlPreenchido) {
				// With caller XML the body code flows the other way, from the XML into the entity,
				// so the header built afterwards matches the XML.
				evento.setCodOrgaoInteiro(Integer.parseInt(infEvento.getCOrgao().toString()));
			} else {

				UF cOrgao = UF.fromCodigo(evento.getCodOrgao().getCodIbgeString());
				// States that the UF class marks as national-environment states are sent to the
				// national body code 90 instead of their own code.
				if(cOrgao.isAmbienteNacionalNFe()) {
					cOrgao = UF.AMBIENTE_NACIONAL_90;
				}
				infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao.getCodIbgeString()));
				infEvento.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
				infEvento.setCNPJ(evento.getCnpjAutor().getNoMask());
				infEvento.setChCTe(evento.getChaveAcessoString());
				infEvento.setDhEvento(Data.formatarDataWithTimezone(evento.getDhEvento()));
				infEvento.setTpEvento(evento.getTipoEvento().getTipoId().toString());
			}

			infEvento.setNSeqEvento(evento.getNumSeqEvento().toString());

			// The entity's xmlEvento is cleared on success, including the XML stored a few lines
			// above, so every later call starts from the same state.
			evento.setXmlEvento(null);

			return evCteDocument;
		} catch (XmlException e) {
			LOGGER.error("Ocorreu um erro no parse para EventoCTeDocument", e);
		}

		return null;
	}

	/**
	 * Realizar o registro de um envio do evento para a sefaz
	 * 
	 * @param cabecalho 
	 * @param strEven - strEven deve retornar o envio da nota para o registro de eventos.
	 * @return
	 * @throws FalhaComunicacaoException
	 */
	public String registrarEvento(MessageElement cabecalho, MessageElement strEven) throws FalhaComunicacaoException{
		// Raw send of an already built event payload; every exception from the client is wrapped
		// as FalhaComunicacaoException, and the reply is returned as text without checking it.
		try {
			String retorno = client.sendEvento(cabecalho, strEven);
			return retorno;
		} catch ( Exception e ) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Realizar o registro de um evento, partindo de um xml já assinado
	 *
	 * Esse metodo parte do principio que o xml já precisa estar assinado, e encaminha a sefaz.
	 *
	 * Quem for implementar usando esse metodo deve ter o xml já formatado e assinado
	 *
	 * @param xml
	 * @return
	 */
	public ProcEventoCTeDocument registrarEventoXmlPronto(String xml) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Sends caller XML that is already signed, without signing it again; the XmlBeans parse
		// only serves to read the access key for the header.
		EventoCTeDocument envEventoDoc = null;
		try {
			envEventoDoc = EventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EventoCTeDocument.type));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		MessageElement cabecalho;
		Document docGerado;
		try {

			// pega o codUF da chave de acesso
			UF uf = UF.fromCodigo(envEventoDoc.getEventoCTe().getInfEvento().getChCTe().substring(0, 2));
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.RECEPCAO_EVENTO, uf);

			docGerado = null;
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: " + e.getMessage(), e );
		}
		try {
			docGerado = DOMUtil.parse( xml );
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: " + e.getMessage(), e );
		}
		MessageElement dados = new MessageElement( docGerado.getDocumentElement() );
		dados.setPrefix( "" );
		// The event keeps its own prefixes apart from the root and Signature elements, whose
		// prefixes are cleared before sending.
		setPrefixAssinatura("", dados);

		return parseRetornoEvento( cabecalho, docGerado, dados );
	}

	/**
	 * Only the root and its direct children lose their prefix; children that are not elements,
	 * such as the text between them, are skipped.
	 */
	private MessageElement removerPrefixos( MessageElement dados ) {
		dados.setPrefix( "" );
		Iterator<?> iterator = dados.getChildElements();
		while ( iterator.hasNext() ) {
			Object de = iterator.next();
			if ( de instanceof MessageElement ) {
				( (MessageElement) de ).setPrefix( "" );
			}
		}
		return dados;
	}

	/**
	 * Cancelar uma nota emitida
	 * 
	 * @param strCancCte
	 * @return
	 * @throws FalhaComunicacaoException
	 */
	public String cancelar(MessageElement cabecalho, MessageElement strCancCte) throws FalhaComunicacaoException {
		// Raw send of a cancellation payload built and signed elsewhere; the text reply is
		// returned unparsed and failures become FalhaComunicacaoException.
		try {
			String retorno = client.sendCancelamento( cabecalho, strCancCte );
			return retorno;
		} catch ( Exception e ) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Realiza o envio XML para a inutilização de numero de uma nota.
	 *
	 * Esse metodo parte do principio que o xml já precisa estar assinado, e encaminha a sefaz.
	 *
	 * Quem for implementar usando esse metodo deve ter o xml já formatado e assinado
	 *
	 * @param xmlStr
	 * @return
	 * @throws RespostaInvalidaException
	 */
	public ProcInutCTeDocument inutilizarXmlPronto(String xmlStr) throws RespostaInvalidaException, FalhaComunicacaoException {

		// Sends a disabling request that is already signed, taking the header state from cUF
		// inside the XML, and builds the proc document from that XML and the reply.
		InutCTeDocument inutNFeDocument = null;
		Document docGerado;

		// parser em inutNFeDocument
		try {
			inutNFeDocument = InutCTeDocument.Factory.parse(xmlStr, new XmlOptions().setDocumentType(InutCTeDocument.type));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: " + e.getMessage(), e );
		}

		// parser em documento
		MessageElement cabecalho;
		try {
			docGerado = DOMUtil.parse(xmlStr);
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: " + e.getMessage(), e );
		}

		try {
			// obtem o codigo do estado para montar o cabecalho
			TCodUfIBGE.Enum cUF = inutNFeDocument.getInutCTe().getInfInut().getCUF();
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.INUTILIZACAO, UF.fromCodigo(cUF.toString()));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: " + e.getMessage(), e );
		}

		RetInutCTeDocument retInut;
		try {
			MessageElement dados = new MessageElement( docGerado.getDocumentElement() );
			dados = removerPrefixos(dados);
			// FalhaComunicacaoException from inutilizar is not caught here and reaches the caller;
			// only a reply that does not parse becomes RespostaInvalidaException.
			String strRetInutilizacao = inutilizar(cabecalho, dados);
			retInut = RetInutCTeDocument.Factory.parse( strRetInutilizacao, new XmlOptions().setDocumentType( RetInutCTeDocument.type ) );
		} catch ( XmlException e ) {
			throw new RespostaInvalidaException( e );
		}

		ProcInutCTeDocument procInut = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
		TProcInutCTe proc = procInut.addNewProcInutCTe();

		try {
			// The proc document embeds the request as it was sent, re-read from the DOM so that
			// its existing signature is kept.
			TInutCTe tinut = InutCTeDocument.Factory.parse( DOMUtil.documentToString( docGerado ), new XmlOptions().setDocumentType( InutCTeDocument.type ) ).getInutCTe();
			proc.setInutCTe(tinut);
			proc.setVersao( tinut.getVersao());
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		proc.setRetInutCTe( retInut.getRetInutCTe() );

		return procInut;
	}

	/**
	 * Realizar o envio facilitado da inutilizar
	 * 
	 * @param einut
	 * @param assinador
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public ProcInutCTeDocument inutilizar(Inut einut, AssinaturaME assinador ) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Builds the request from the entity, signs infInut, clears prefixes, sends it and merges
		// request and reply into procInutCTe.
		InutCTeDocument doc = montarDadosInutilizacao( einut );
		MessageElement cabecalho = null;

		Document docGerado;
		try {
			// The header state comes from the entity's UF, the same value written as cUF in the
			// body.
			cabecalho = montarCabecalho( CTeAmbienteConfig.SERVICOS.INUTILIZACAO, einut.getUf() );
			docGerado = null;
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		// The signature covers infInut inside the inutCTe root; signing must happen on the DOM
		// before the MessageElement is created, or the sent payload would carry no signature.
		assinador.setDocument( docGerado );
		// infInut
		assinar(	assinador,
					docGerado,
					doc.getInutCTe().getDomNode().getLocalName(),
					doc.getInutCTe().getInfInut().getDomNode().getLocalName());
		
		MessageElement dados = new MessageElement( docGerado.getDocumentElement() );
		dados.setPrefix( "" );
		
		// As in removerPrefixos, only direct children lose their prefix; here each child is cast to
		// MessageElement.
		Iterator<?> iterator = dados.getChildElements();
		while ( iterator.hasNext() ) {
			MessageElement de = (MessageElement) iterator.next();
			de.setPrefix( "" );
		}

		String strRetInutilizacao = null;
		RetInutCTeDocument retInut;
		try {
			// Calls the client directly instead of inutilizar(cabecalho, dados), with the same
			// wrapping of failures.
			strRetInutilizacao = client.sendInutilizacao(cabecalho, dados);
			retInut = null;
		} catch ( Exception e ) {
			throw new FalhaComunicacaoException(e);
		}
		try {
			retInut = RetInutCTeDocument.Factory.parse( strRetInutilizacao, new XmlOptions().setDocumentType( RetInutCTeDocument.type ) );
		} catch ( XmlException e ) {
			throw new RespostaInvalidaException( e );
		}

		ProcInutCTeDocument procDoc = ProcInutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(ProcInutCTeDocument.type));
		TProcInutCTe proc = procDoc.addNewProcInutCTe();
		try {
			// The signed DOM is reparsed so the stored request contains the signature that was
			// sent.
			TInutCTe tinut = InutCTeDocument.Factory.parse( DOMUtil.documentToString( docGerado ), new XmlOptions().setDocumentType( InutCTeDocument.type ) ).getInutCTe();
			proc.setInutCTe(tinut);
			proc.setVersao( tinut.getVersao());
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}

		proc.setRetInutCTe( retInut.getRetInutCTe() );
		return procDoc;
	}

	/**
	 * Inutiliza serviço para determinado CHME
	 * 
	 * @param strInutCte
	 * @return
	 * @throws FalhaComunicacaoException
	 */
	public String inutilizar(MessageElement cabecalho, MessageElement strInutCte) throws FalhaComunicacaoException {

		// Raw send of a disabling payload; the reply is returned as text and every client
		// exception is wrapped as FalhaComunicacaoException.
		try {
			String retInutilizacao = client.sendInutilizacao(cabecalho, strInutCte);
			return retInutilizacao;
		} catch ( Exception e ) {
			throw new FalhaComunicacaoException(e);
		}
	}

	/**
	 * Consultar o status de um servico
	 * 
	 * @param uf 
	 * @return
	 * @throws FalhaComunicacaoException
	 */
	public RetConsStatServCteDocument consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException{
		// The state selects only the header; the body carries environment, action STATUS and the
		// configured version.
		ConsStatServCteDocument doc = montarDadosConsultaStatServ(uf);
		MessageElement cabecalho = null;
		Document docGerado;
		try {
			cabecalho = montarCabecalho( CTeAmbienteConfig.SERVICOS.STATUS_SERVICO, uf );
			docGerado = null;
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch ( Exception e ) {
			throw new RuntimeException( "Erro inesperado: "+e.getMessage(), e );
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix( "" );

		String retConsStat = null;
		try {
			retConsStat = client.sendConsultaStatServ(cabecalho, dados);
		} catch ( Exception e ) {
			throw new FalhaComunicacaoException(e);
		}
		try {
			// Any parse failure of the reply, checked or not, becomes RespostaInvalidaException.
			return RetConsStatServCteDocument.Factory.parse( retConsStat, new XmlOptions().setDocumentType( RetConsStatServCteDocument.type ) );
		} catch ( Exception e ) {
			throw new RespostaInvalidaException(e);
		}
	}


	/**
	 * Consultar a situação de um CTe
	 * 
	 * @param chaveAcessoCTe
	 * @return
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException
	 */
	public RetConsSitCTeDocument consultarCTe(ChaveAcesso chaveAcessoCTe) throws FalhaComunicacaoException, RespostaInvalidaException {

		// The header is built before the body, using the issuer state from the access key, so a
		// blank namespace stops the query before any XML is built.
		MessageElement cabecalho = null;
		Document docGerado = null;
		try {
			cabecalho = montarCabecalho(CTeAmbienteConfig.SERVICOS.CONSULTA_CT, chaveAcessoCTe.getUfEmitente());
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		ConsSitCTeDocument doc = montarDadosConsultaCTE(chaveAcessoCTe);
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(doc));
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		MessageElement dados = new MessageElement(docGerado.getDocumentElement());
		dados.setPrefix("");

		String retConsultaCte = null;
		try {
			// The situation reply is returned parsed but unchecked; interpreting cStat is left to
			// the caller.
			retConsultaCte = client.sendConsultaNota(cabecalho, dados);
		} catch (Exception e) {
			throw new FalhaComunicacaoException(e);
		}

		try {
			return RetConsSitCTeDocument.Factory.parse(retConsultaCte,
					new XmlOptions().setDocumentType(RetConsSitCTeDocument.type));
		} catch (Exception e) {
			throw new RespostaInvalidaException(e);
		}
	}

	/**
	 * Null restores the defaults, and the resulting configuration is also pushed to the client so
	 * that both stay in step; the client check only guards the constructor-less paths where it
	 * could be null.
	 */
	public void setNComunicacaoCTEConfig(INComunicacaoMEConfig conf) {
		this.conf = conf == null ? new NComunicacaoCTEDefaultConfig() : conf;

		if(client != null) {
			client.setCTE3ClientConfig(this.conf);
		}
	}

	/**
	 * Delegates to the client, so the versions and namespaces used in headers and the ones
	 * reported here come from the same object.
	 */
	@Override
	public IAmbienteConfig getAmbienteConfig() {
		return client.getAmbienteConfig();
	}
	/**
	 * Returns the environment fixed at construction, the same one written as tpAmb into every
	 * request body.
	 */
	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

}
