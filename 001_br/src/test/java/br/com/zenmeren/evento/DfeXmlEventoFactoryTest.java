/*
 * Each test fills an event entity through evento, which sets the same key, author, date, protocol
 * and justification, and passes it to the factory of one layout version with "2" and null as the
 * other arguments. The result is checked two ways. achatar flattens the DOM into one line that is
 * compared with text built by envelope or written out. That version's XMLBeans classes parse it
 * back, and detalhe validates the detEvento payload against its own schema. assertMdfe bundles
 * these checks for each MDF-e event type.
 */
package br.com.zenmeren.evento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeAlteracaoPagamentoServico;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeInclusaoDfe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.pagto_opr.CompomentePagamentoFrete;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamentoAPrazo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The CT-e 3.00/4.00 and MDF-e 3.00 event builders, unsigned: the XML carries the layout's Id, fields and
 * element order, and it reads back with the same version's XMLBeans classes.
 */
public class DfeXmlEventoFactoryTest {

	/**
	 * The CT-e and MDF-e keys end up in the event Id and in the ch element. CHAVE_NFE is only
	 * carried inside the MDF-e DF-e inclusion detail.
	 */
	private static final String CHAVE_CTE = "35231111222333000181570010000001231876543214";
	private static final String CHAVE_MDFE = "35231111222333000181580010000001231876543214";
	private static final String CHAVE_NFE = "35231111222333000181550010000004561876543210";
	/** 2023-11-14 12:00 UTC, the same day in every time zone of the country. */
	private static final Date DATA = new Date(1699963200000L);
	/**
	 * Shared by both CT-e versions: nProt and xJust come from the protocol and justification that
	 * evento sets on every event.
	 */
	private static final String CANC_CTE = "evCancCTe(descEvento=Cancelamento nProt=135230000000001 xJust=Erro na emissao do documento)";

	@Test
	public void cte300CancelamentoECartaCorrecao() throws Exception {
		// The "2" argument ends up as tpAmb=2 in the envelope, and the 4.00 test reads it back as
		// TAmb.X_2.
		Document canc = DfeXmlEventoFactory.getFactory(VERSAO_ME.CTE_3_00).montarXmlEventoAssinado(
				evento(new EEventoCTe(), TIPO_EVENTO_DFE.CANCELAMENTO, CHAVE_CTE), "2", null);
		// In 3.00 the Id ends with the key plus a two-digit sequence, "01"; the 4.00 test expects
		// three digits, "001". dhEvento is formatted by the same Data utility, so the expectation
		// follows its output.
		assertEquals(envelope("CTe", "3.00", "110111", CHAVE_CTE + "01", Data.formatarDataWithTimezone(DATA), CANC_CTE), achatar(canc));
		// setDocumentType makes XMLBeans read the root as eventoCTe 3.00, so the parse only yields
		// the typed object if the element names match that version's schema.
		br.inf.portalfiscal.cte3_00.TEvento.InfEvento inf = br.inf.portalfiscal.cte3_00.EventoCTeDocument.Factory.parse(canc,
				new XmlOptions().setDocumentType(br.inf.portalfiscal.cte3_00.EventoCTeDocument.type)).getEventoCTe().getInfEvento();
		assertEquals(CHAVE_CTE, inf.getChCTe());
		// The cast holds only because detalhe parsed the detEvento child with this exact type; a
		// different detail type would fail earlier, in validate.
		br.inf.portalfiscal.cte3_00.EvCancCTeDocument evCanc = (br.inf.portalfiscal.cte3_00.EvCancCTeDocument) detalhe(inf.getDetEvento(),
				br.inf.portalfiscal.cte3_00.EvCancCTeDocument.type);
		assertEquals("135230000000001", evCanc.getEvCancCTe().getNProt());

		Document cce = DfeXmlEventoFactory.getFactory(VERSAO_ME.CTE_3_00).montarXmlEventoAssinado(cartaCorrecao(), "2", null);
		inf = br.inf.portalfiscal.cte3_00.EventoCTeDocument.Factory.parse(cce,
				new XmlOptions().setDocumentType(br.inf.portalfiscal.cte3_00.EventoCTeDocument.type)).getEventoCTe().getInfEvento();
		// The correction letter Id uses 110110 where the cancellation used 110111, with the same
		// key and sequence "01".
		assertEquals("ID110110" + CHAVE_CTE + "01", inf.getId());
		br.inf.portalfiscal.cte3_00.EvCCeCTeDocument.EvCCeCTe evCce = ((br.inf.portalfiscal.cte3_00.EvCCeCTeDocument) detalhe(
				inf.getDetEvento(), br.inf.portalfiscal.cte3_00.EvCCeCTeDocument.type)).getEvCCeCTe();
		// The first correction was given item " " and produces no nroItemAlterado element, while
		// the second writes "2". xCondUso is copied from the parsed object because only its
		// opening is checked.
		assertEquals("evCCeCTe(descEvento=Carta de Correcao infCorrecao(grupoAlterado=ide campoAlterado=natOp valorAlterado=Frete)"
				+ " infCorrecao(grupoAlterado=infQ campoAlterado=qCarga valorAlterado=10.0000 nroItemAlterado=2) xCondUso="
				+ evCce.getXCondUso() + ")", achatar(inf.getDetEvento().getDomNode().getFirstChild()));
		// The condition-of-use text is written unaccented, matching getCondicaoDeUsoSemAcentuacao
		// in the enum test.
		assertTrue(evCce.getXCondUso().toString().startsWith("A Carta de Correcao e disciplinada pelo Art. 58-B"));
	}

	@Test
	public void cte400CancelamentoECartaCorrecao() throws Exception {
		Document canc = DfeXmlEventoFactory.getFactory(VERSAO_ME.CTE_4_00).montarXmlEventoAssinado(
				evento(new EEventoCTe(), TIPO_EVENTO_DFE.CANCELAMENTO, CHAVE_CTE), "2", null);
		assertEquals(envelope("CTe", "4.00", "110111", CHAVE_CTE + "001", Data.formatarDataWithTimezone(DATA), CANC_CTE), achatar(canc));
		br.inf.portalfiscal.cte4_00.TEvento.InfEvento inf = br.inf.portalfiscal.cte4_00.EventoCTeDocument.Factory.parse(canc,
				new XmlOptions().setDocumentType(br.inf.portalfiscal.cte4_00.EventoCTeDocument.type)).getEventoCTe().getInfEvento();
		assertEquals(br.inf.portalfiscal.cte4_00.TAmb.X_2, inf.getTpAmb());
		// Only schema validity of the 4.00 cancellation detail is checked here; the returned
		// object is not used.
		detalhe(inf.getDetEvento(), br.inf.portalfiscal.cte4_00.EvCancCTeDocument.type);

		Document cce = DfeXmlEventoFactory.getFactory(VERSAO_ME.CTE_4_00).montarXmlEventoAssinado(cartaCorrecao(), "2", null);
		inf = br.inf.portalfiscal.cte4_00.EventoCTeDocument.Factory.parse(cce,
				new XmlOptions().setDocumentType(br.inf.portalfiscal.cte4_00.EventoCTeDocument.type)).getEventoCTe().getInfEvento();
		br.inf.portalfiscal.cte4_00.EvCCeCTeDocument.EvCCeCTe evCce = ((br.inf.portalfiscal.cte4_00.EvCCeCTeDocument) detalhe(
				inf.getDetEvento(), br.inf.portalfiscal.cte4_00.EvCCeCTeDocument.type)).getEvCCeCTe();
		// Both corrections survive in 4.00, and only the second carries an item number.
		assertEquals(2, evCce.getInfCorrecaoArray().length);
		assertEquals("2", evCce.getInfCorrecaoArray(1).getNroItemAlterado());
	}

	@Test
	public void mdfe300CadaTipoDeEvento() throws Exception {
		// The MDF-e events are built from EEventoNFe, with each type's fields set on the same
		// entity.
		EEventoNFe enc = evento(new EEventoNFe(), TIPO_EVENTO_DFE.ENCERRAMENTO, CHAVE_MDFE);
		enc.setDtEncerramento(DATA);
		enc.setCodMunEncerramento(3550308);
		enc.setUfEncerramento(UF.SAO_PAULO);
		Document doc = DfeXmlEventoFactory.getFactory(VERSAO_ME.MDFE_3_00).montarXmlEventoAssinado(enc, "2", null);
		// DATA is 12:00 UTC, and the "-03:00" timezone from evento shifts it to 09:00-03:00. dtEnc
		// keeps only the date, and UF.SAO_PAULO is written as cUF=35.
		assertEquals(envelope("MDFe", "3.00", "110112", CHAVE_MDFE + "01", "2023-11-14T09:00:00-03:00",
				"evEncMDFe(descEvento=Encerramento nProt=135230000000001 dtEnc=2023-11-14 cUF=35 cMun=3550308)"), achatar(doc));

		assertMdfe(evento(new EEventoNFe(), TIPO_EVENTO_DFE.CANCELAMENTO, CHAVE_MDFE), br.inf.portalfiscal.mdfe3_00.EvCancMDFeDocument.type,
				"evCancMDFe(descEvento=Cancelamento nProt=135230000000001 xJust=Erro na emissao do documento)");

		EEventoNFe condutor = evento(new EEventoNFe(), TIPO_EVENTO_DFE.INCLUSAO_CONDUTOR, CHAVE_MDFE);
		condutor.setNomeCondutor("Jose da Silva");
		condutor.setCpfCondutorString("12345678909");
		// The driver inclusion detail carries no nProt, even though evento set one on the entity.
		assertMdfe(condutor, br.inf.portalfiscal.mdfe3_00.EvIncCondutorMDFeDocument.type,
				"evIncCondutorMDFe(descEvento=Inclusao Condutor condutor(xNome=Jose da Silva CPF=12345678909))");

		EEventoNFe inclusao = evento(new EEventoNFe(), TIPO_EVENTO_DFE.INCLUSAO_DE_DFE, CHAVE_MDFE);
		inclusao.setEvInclusaoDfe(new EEventoMdfeInclusaoDfe());
		inclusao.getEvInclusaoDfe().setCodMunCarregamento(3550308);
		inclusao.getEvInclusaoDfe().setNomeMunCarregamento("Sao Paulo");
		EEventoMdfeInclusaoDfe.InfDoc infDoc = new EEventoMdfeInclusaoDfe.InfDoc();
		infDoc.setCodMunDescarregamento(3304557);
		infDoc.setNomeMunDescarregamento("Rio de Janeiro");
		infDoc.setChNfe(new ChaveAcesso(CHAVE_NFE));
		inclusao.getEvInclusaoDfe().getInfDocs().add(infDoc);
		// The NF-e key passed as a ChaveAcesso comes out as its plain 44 digits in chNFe.
		assertMdfe(inclusao, br.inf.portalfiscal.mdfe3_00.EvIncDFeMDFeDocument.type, "evIncDFeMDFe(descEvento=Inclusao DF-e nProt=135230000000001"
				+ " cMunCarrega=3550308 xMunCarrega=Sao Paulo infDoc(cMunDescarga=3304557 xMunDescarga=Rio de Janeiro chNFe=" + CHAVE_NFE + "))");

		EEventoNFe pagto = evento(new EEventoNFe(), TIPO_EVENTO_DFE.PAGAMENTO_OPERACAO_TRANSPORTE, CHAVE_MDFE);
		pagto.setEvPagtoOperacao(new EEventoMdfePagtoOperacao());
		pagto.getEvPagtoOperacao().setQtdViagens("1");
		pagto.getEvPagtoOperacao().setNroViagem("1");
		// With an IPEF CNPJ, infBanc holds only CNPJIPEF; the bank agency "1234" set by pagamento
		// is left out.
		pagto.getEvPagtoOperacao().getInfPagamento().add(pagamento("99887766000155", null));
		// qtdViagens and nroViagem are grouped under infViagens, ahead of infPag.
		assertMdfe(pagto, br.inf.portalfiscal.mdfe3_00.EvPagtoOperMDFeDocument.type, "evPagtoOperMDFe(descEvento=Pagamento Operacao MDF-e"
				+ " nProt=135230000000001 infViagens(qtdViagens=1 nroViagem=1) infPag(xNome=Transportes Ltda CNPJ=11222333000181"
				+ " Comp(tpComp=01 vComp=1500.00) vContrato=1500.00 indPag=1 vAdiant=500.00 infPrazo(nParcela=001 dVenc=2023-12-14"
				+ " vParcela=1000.00) infBanc(CNPJIPEF=99887766000155)))");

		// Confirmation writes only descEvento and nProt; the justification on the entity is
		// ignored.
		assertMdfe(evento(new EEventoNFe(), TIPO_EVENTO_DFE.CONFIRMACAO_SERVICO_TRANSPORTE, CHAVE_MDFE),
				br.inf.portalfiscal.mdfe3_00.EvConfirmaServMDFeDocument.type,
				"evConfirmaServMDFe(descEvento=Confirmacao Servico Transporte nProt=135230000000001)");

		EEventoNFe alteracao = evento(new EEventoNFe(), TIPO_EVENTO_DFE.ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE, CHAVE_MDFE);
		alteracao.setEvMdfeAlteracaoPagamentoServico(new EEventoMdfeAlteracaoPagamentoServico());
		// With no IPEF CNPJ and bank "001", infBanc holds codBanco and codAgencia instead. This
		// detail has no infViagens group.
		alteracao.getEvMdfeAlteracaoPagamentoServico().getInfPagamento().add(pagamento(null, "001"));
		assertMdfe(alteracao, br.inf.portalfiscal.mdfe3_00.EvAlteracaoPagtoServMDFeDocument.type,
				"evAlteracaoPagtoServMDFe(descEvento=Alteracao Pagamento Servico MDFe nProt=135230000000001 infPag(xNome=Transportes Ltda"
				+ " CNPJ=11222333000181 Comp(tpComp=01 vComp=1500.00) vContrato=1500.00 indPag=1 vAdiant=500.00 infPrazo(nParcela=001"
				+ " dVenc=2023-12-14 vParcela=1000.00) infBanc(codBanco=001 codAgencia=1234)))");
	}

	/** The flattened event envelope of the layout, with the Id that ends in the key and sequence. */
	private static String envelope(String m, String versao, String tpEvento, String chaveSeq, String dhEvento, String detalhe) {
		// chaveSeq is the key followed by the sequence, so its first 44 characters give back the
		// bare key for ch<model>. For example, CHAVE_CTE + "001" has 47 characters. tpEvento
		// appears both in the Id and as an element, and versaoEvento repeats the envelope version.
		return "evento" + m + "[versao=" + versao + "](infEvento[Id=ID" + tpEvento + chaveSeq + "](cOrgao=35 tpAmb=2 CNPJ=11222333000181 ch" + m
				+ "=" + chaveSeq.substring(0, 44) + " dhEvento=" + dhEvento + " tpEvento=" + tpEvento + " nSeqEvento=1 detEvento[versaoEvento="
				+ versao + "](" + detalhe + ")))";
	}

	/** The MDF-e event reads back as eventoMDFe 3.00 whose detEvento holds the given detail, valid against its schema. */
	private static void assertMdfe(EEventoNFe evento, SchemaType tipoDetalhe, String esperado) throws Exception {
		Document doc = DfeXmlEventoFactory.getFactory(VERSAO_ME.MDFE_3_00).montarXmlEventoAssinado(evento, "2", null);
		br.inf.portalfiscal.mdfe3_00.TEvento.InfEvento inf = br.inf.portalfiscal.mdfe3_00.EventoMDFeDocument.Factory.parse(doc,
				new XmlOptions().setDocumentType(br.inf.portalfiscal.mdfe3_00.EventoMDFeDocument.type)).getEventoMDFe().getInfEvento();
		// Every MDF-e 3.00 event Id is "ID", then the six-digit type code, then the key, then the
		// two-digit sequence "01".
		assertEquals("ID" + evento.getTipoEvento().getTipoId() + CHAVE_MDFE + "01", inf.getId());
		assertEquals(evento.getTipoEvento().getTipoId().toString(), inf.getTpEvento());
		detalhe(inf.getDetEvento(), tipoDetalhe);
		assertEquals(esperado, achatar(inf.getDetEvento().getDomNode().getFirstChild()));
	}

	/**
	 * Returns the same subtype it receives, so callers can go on to set type-specific fields. The
	 * common fields are set on every event, and the factory decides which ones each detail writes.
	 */
	private static <T extends EEventoDFe> T evento(T evento, TIPO_EVENTO_DFE tipo, String chave) {
		evento.setTipoEvento(tipo);
		evento.setDescricaoEvento(tipo.getDescricao());
		evento.setChaveAcesso(new ChaveAcesso(chave));
		evento.setNumSeqEvento(1);
		evento.setCodOrgao(UF.SAO_PAULO);
		evento.setCnpjAutor(new UCpfCnpj("11222333000181"));
		evento.setDhEvento(DATA);
		evento.setTimezoneDataEvento("-03:00");
		evento.setNProtStatusDFe(135230000000001L);
		evento.setJustificativa("Erro na emissao do documento");
		return evento;
	}

	private static EEventoCTe cartaCorrecao() {
		EEventoCTe cce = evento(new EEventoCTe(), TIPO_EVENTO_DFE.CARTA_CORRECAO, CHAVE_CTE);
		cce.setEvCC(new EEventoCTeCC());
		// A blank item number, as in the first correction, is expected to leave nroItemAlterado
		// out of the XML.
		cce.getEvCC().getInfCorrecaoCCEventos().add(correcao("ide", "natOp", "Frete", " "));
		cce.getEvCC().getInfCorrecaoCCEventos().add(correcao("infQ", "qCarga", "10.0000", "2"));
		return cce;
	}

	private static EEventoDFeInfCorrecao correcao(String grupo, String campo, String valor, String item) {
		EEventoDFeInfCorrecao correcao = new EEventoDFeInfCorrecao();
		correcao.setGrupoAlterado(grupo);
		correcao.setCampoAlterado(campo);
		correcao.setValorAlterado(valor);
		correcao.setNrItemAlterado(item);
		return correcao;
	}

	/** A payment to a CNPJ, paid through the IPEF when one is given, else through the bank. */
	private static InfPagamento pagamento(String cnpjIpef, String banco) {
		InfPagamento pag = new InfPagamento();
		pag.setxNome("Transportes Ltda");
		pag.setCnpj("11222333000181");
		CompomentePagamentoFrete comp = new CompomentePagamentoFrete();
		comp.setTpComp("01");
		comp.setvComp("1500.00");
		pag.getComp().add(comp);
		pag.setvContrato("1500.00");
		pag.setIndPag("1");
		pag.setvAdiant("500.00");
		InfPagamentoAPrazo prazo = new InfPagamentoAPrazo();
		prazo.setnParcela("001");
		prazo.setdVenc("2023-12-14");
		prazo.setvParcela("1000.00");
		pag.getInfPagamentoAPrazo().add(prazo);
		// Both the IPEF CNPJ and the bank are set, one of them possibly null. The expected strings
		// show that a non-null IPEF wins and the bank fields are then dropped.
		pag.setCnpjIPEF(cnpjIpef);
		pag.setCodBanco(banco);
		pag.setCodAgencia("1234");
		return pag;
	}

	/** Parses the detEvento content with the given detail type and checks it against that type's schema. */
	private static XmlObject detalhe(XmlObject detEvento, SchemaType tipo) throws Exception {
		// The first DOM child of detEvento is the detail element. Parsing it as a standalone
		// document of the given type lets validate check it against that type's schema.
		XmlObject detalhe = XmlObject.Factory.parse(detEvento.getDomNode().getFirstChild(), new XmlOptions().setDocumentType(tipo));
		assertTrue(detalhe.validate());
		return detalhe;
	}

	/** Elements in document order: name[attributes](children), or name=text for a leaf. */
	private static String achatar(Node no) {
		// Accepts a Document, using its root, or an Element; any other node type would fail the
		// cast.
		Element elemento = no instanceof Document ? ((Document) no).getDocumentElement() : (Element) no;
		StringBuilder sb = new StringBuilder(elemento.getLocalName());
		NamedNodeMap atributos = elemento.getAttributes();
		String sep = "[";
		for (int i = 0; i < atributos.getLength(); i++) {
			// Namespace declarations are skipped so that the comparison sees only the layout's own
			// attributes.
			if (!atributos.item(i).getNodeName().startsWith("xmlns")) {
				sb.append(sep).append(atributos.item(i).getNodeName()).append('=').append(atributos.item(i).getNodeValue());
				sep = " ";
			}
		}
		// The closing bracket is added only if an attribute was written, which is when sep changed
		// to a space.
		sb.append(sep.equals(" ") ? "]" : "");
		sep = "(";
		// Only element children are flattened; text and whitespace between elements are ignored.
		for (Node filho = elemento.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho instanceof Element) {
				sb.append(sep).append(achatar(filho));
				sep = " ";
			}
		}
		Node texto = elemento.getFirstChild();
		// If no child element was written, the node is a leaf and shows as name=text, taken from
		// its first child, or an empty string for an empty element. For example,
		// <cOrgao>35</cOrgao> gives cOrgao=35. Otherwise the children group is closed with ")".
		return sb.append(sep.equals(" ") ? ")" : "=" + (texto == null ? "" : texto.getNodeValue())).toString();
	}
}
