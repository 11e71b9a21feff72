/*
 * Builds NF-e voiding (inutilização), cancellation and event requests with NFeXmlFactoryDelegate's
 * static builders and checks each DOM: root namespace, local name and versao, the Id attribute,
 * and the order of the info block's children. Each document is then parsed back with the XmlBeans
 * classes of the matching layout package (nfe, nfe2_00, nfe3_00, nfe3_10, nfe4_00) so that its
 * fields can be read through the typed getters. Signed cases use a key store written to a
 * class-wide temporary folder; unsigned cases pass a null signer.
 */
package oobj.nfe.negocio.envionfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.nfe.negocio.CadastroTeste;
import br.com.zenmeren.nfe.util.AssinaturaNFE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe2_00.eventos.DetEvento;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TTpEvento;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlOptions;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Pedidos de inutiliza&ccedil;&atilde;o, cancelamento e eventos da NF-e: Id, campos e ordem dos leiautes, e o XML
 * lido de volta com as classes da mesma vers&atilde;o.
 */
public class NFeXmlFactoryDelegateTest {

	/**
	 * One temporary folder serves the whole class; assinador() writes its key store there, and
	 * JUnit deletes the folder after the last test.
	 */
	@ClassRule
	public static final TemporaryFolder PASTA = new TemporaryFolder();

	/**
	 * Issuer CNPJ used in every request and in the subject of the signing certificate.
	 */
	private static final String CNPJ = "12345678000195";
	/**
	 * Tail of the voiding Id, traced from the call in inutilizar: model 55, series 001, first
	 * number 000000010 and last number 000000020, nine digits each.
	 */
	private static final String FAIXA = "55001000000010000000020";
	/**
	 * Expected local names, in order, of the infInut children in every layout version checked.
	 */
	private static final List<String> CAMPOS_INUT = Arrays.asList("tpAmb", "xServ", "cUF", "ano", "CNPJ", "mod", "serie", "nNFIni",
			"nNFFin", "xJust");

	@Test
	public void inutilizacaoSemAssinaturaEm1_10e2_00() throws Exception {
		// Layout 1.10 writes versao 1.07 on the root, and its Id has no year: ID, UF 35, the CNPJ,
		// then FAIXA.
		String xml = inutilizar(VERSAO_ME.NFE_1_10, null, "1.07", "ID35" + CNPJ + FAIXA, "infInut");
		br.inf.portalfiscal.nfe.TInutNFe.InfInut inf110 = br.inf.portalfiscal.nfe.InutNFeDocument.Factory
				.parse(xml, tipo(br.inf.portalfiscal.nfe.InutNFeDocument.type)).getInutNFe().getInfInut();
		// The year 2023 is written as its last two digits, the same 23 that follows 35 in the Ids
		// from 2.00 on.
		assertEquals("23", inf110.getAno());
		assertEquals(br.inf.portalfiscal.nfe.TMod.X_55, inf110.getMod());

		xml = inutilizar(VERSAO_ME.NFE_2_00, null, "2.00", "ID3523" + CNPJ + FAIXA, "infInut");
		br.inf.portalfiscal.nfe2_00.TInutNFe.InfInut inf200 = br.inf.portalfiscal.nfe2_00.InutNFeDocument.Factory
				.parse(xml, tipo(br.inf.portalfiscal.nfe2_00.InutNFeDocument.type)).getInutNFe().getInfInut();
		assertEquals(br.inf.portalfiscal.nfe2_00.TAmb.X_2, inf200.getTpAmb());
		assertEquals("20", inf200.getNNFFin());
	}

	/** De 3.00 em diante a inutiliza&ccedil;&atilde;o sai sempre assinada, e a assinatura referencia o Id. */
	@Test
	public void inutilizacaoAssinadaEm3_00a4_00() throws Exception {
		// A single signer serves all three versions; creating it writes the key store file.
		AssinaturaME assinador = assinador();
		String id = "ID3523" + CNPJ + FAIXA;
		br.inf.portalfiscal.nfe3_00.TInutNFe i300 = br.inf.portalfiscal.nfe3_00.InutNFeDocument.Factory.parse(
				inutilizar(VERSAO_ME.NFE_3_00, assinador, "3.00", id, "infInut", "Signature"),
				tipo(br.inf.portalfiscal.nfe3_00.InutNFeDocument.type)).getInutNFe();
		// The signature's reference points at the signed element through its Id prefixed with #.
		assertEquals("#" + id, i300.getSignature().getSignedInfo().getReference().getURI());
		br.inf.portalfiscal.nfe3_00.TInutNFe.InfInut nfce = br.inf.portalfiscal.nfe3_00.InutNFeDocument.Factory.parse(
				NFeXmlFactoryDelegate.montarXmlInutilizacao(TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO, 2023, new UCpfCnpj(CNPJ), "65", 1,
						10, 20, "Justificativa de teste", assinador, VERSAO_ME.NFCE_3_00),
				tipo(br.inf.portalfiscal.nfe3_00.InutNFeDocument.type)).getInutNFe().getInfInut();
		// For NFC-e, model 65 takes the place of the first two characters of FAIXA, and the rest
		// of the Id is unchanged.
		assertEquals("ID3523" + CNPJ + "65" + FAIXA.substring(2), nfce.getId());
		assertEquals(br.inf.portalfiscal.nfe3_00.TMod.X_65, nfce.getMod());
		br.inf.portalfiscal.nfe3_10.TInutNFe i310 = br.inf.portalfiscal.nfe3_10.InutNFeDocument.Factory.parse(
				inutilizar(VERSAO_ME.NFE_3_10, assinador, "3.10", id, "infInut", "Signature"),
				tipo(br.inf.portalfiscal.nfe3_10.InutNFeDocument.type)).getInutNFe();
		assertEquals("#" + id, i310.getSignature().getSignedInfo().getReference().getURI());
		br.inf.portalfiscal.nfe4_00.TInutNFe i400 = br.inf.portalfiscal.nfe4_00.InutNFeDocument.Factory.parse(
				inutilizar(VERSAO_ME.NFE_4_00, assinador, "4.00", id, "infInut", "Signature"),
				tipo(br.inf.portalfiscal.nfe4_00.InutNFeDocument.type)).getInutNFe();
		assertEquals("#" + id, i400.getSignature().getSignedInfo().getReference().getURI());
		assertEquals(br.inf.portalfiscal.nfe4_00.TCodUfIBGE.X_35, i400.getInfInut().getCUF());
	}

	/** O cancelamento vai de 1.10 a 3.10 (3.00 e 3.10 no leiaute 2.00); em 4.00 &eacute; por evento. */
	@Test
	public void cancelamentoSemAssinatura() throws Exception {
		String chave = "35230512345678000195550010000000011000000010";
		List<String> campos = Arrays.asList("tpAmb", "xServ", "chNFe", "nProt", "xJust");
		// Cancellation in 1.10 also carries root versao 1.07; raiz returns infCanc, the root's
		// only child.
		Element inf = raiz(NFeXmlFactoryDelegate.montarXmlCancelamento(chave, 135230000000001L, "Justificativa de teste",
				TIPO_AMBIENTE.HOMOLOGACAO, null, VERSAO_ME.NFE_1_10), "cancNFe", "1.07", "infCanc");
		assertEquals(campos, filhos(inf));
		// The cancellation Id is ID followed by the 44-digit access key.
		assertEquals("ID" + chave, inf.getAttribute("Id"));
		br.inf.portalfiscal.nfe.TCancNFe.InfCanc c110 = br.inf.portalfiscal.nfe.CancNFeDocument.Factory
				.parse(inf.getOwnerDocument().getDocumentElement(), tipo(br.inf.portalfiscal.nfe.CancNFeDocument.type)).getCancNFe()
				.getInfCanc();
		assertEquals("135230000000001", c110.getNProt());

		// NFE_3_10 uses the 2.00 cancellation layout, so the root versao is 2.00 and the document
		// is read with the nfe2_00 classes.
		inf = raiz(NFeXmlFactoryDelegate.montarXmlCancelamento(chave, 135230000000001L, "Justificativa de teste",
				TIPO_AMBIENTE.HOMOLOGACAO, null, VERSAO_ME.NFE_3_10), "cancNFe", "2.00", "infCanc");
		assertEquals(campos, filhos(inf));
		br.inf.portalfiscal.nfe2_00.TCancNFe.InfCanc c200 = br.inf.portalfiscal.nfe2_00.CancNFeDocument.Factory
				.parse(inf.getOwnerDocument().getDocumentElement(), tipo(br.inf.portalfiscal.nfe2_00.CancNFeDocument.type))
				.getCancNFe().getInfCanc();
		assertEquals(chave, c200.getChNFe());
		assertEquals(br.inf.portalfiscal.nfe2_00.TCancNFe.InfCanc.XServ.CANCELAR, c200.getXServ());
		try {
			// Version 4.00 must raise IllegalArgumentException; reaching fail means a document was
			// built.
			NFeXmlFactoryDelegate.montarXmlCancelamento(chave, 1L, "Justificativa de teste", TIPO_AMBIENTE.HOMOLOGACAO, null,
					VERSAO_ME.NFE_4_00);
			fail("4.00 cancela por evento");
		} catch (IllegalArgumentException e) {
			// esperado
		}
	}

	/** Carta de corre&ccedil;&atilde;o para MT (textos sem acentua&ccedil;&atilde;o) e cancelamento para SP. */
	@Test
	public void eventos() throws Exception {
		String chave = "51230512345678000195550010000000011000000010";
		// The access key of an MT issuer starts with 51, and the correction text contains accented
		// letters.
		EEventoNFe cce = evento(TIPO_EVENTO_DFE.CARTA_CORRECAO, chave, UF.MATO_GROSSO, "Correção do endereço");
		DetEvento det = enviar(cce, chave, "110110", Arrays.asList("descEvento", "xCorrecao", "xCondUso")).getDetEvento();
		assertEquals(DetEvento.DescEvento.CARTA_DE_CORRECAO, det.getDescEvento());
		assertEquals(TIPO_EVENTO_DFE.CARTA_CORRECAO.getCondicaoDeUsoSemAcentuacao(), det.getXCondUso().toString());
		// The correction text comes out with its accented letters replaced by plain ones.
		assertEquals("Correcao do endereco", det.getXCorrecao());

		chave = "35230512345678000195550010000000011000000010";
		EEventoNFe canc = evento(TIPO_EVENTO_DFE.CANCELAMENTO, chave, UF.SAO_PAULO, "Justificativa de teste");
		// A cancellation event needs the authorization protocol, which ends up in nProt.
		canc.setNProtStatusDFe(135230000000001L);
		det = enviar(canc, chave, "110111", Arrays.asList("descEvento", "nProt", "xJust")).getDetEvento();
		assertEquals(DetEvento.DescEvento.CANCELAMENTO, det.getDescEvento());
		assertEquals("135230000000001", det.getNProt());
		// Unlike the correction letter, the cancellation carries no xCondUso.
		assertNull(det.getXCondUso());
	}

	/**
	 * Fills an event for the class CNPJ with sequence 1 and lot 7, always on the 1.00 event
	 * layout.
	 */
	private static EEventoNFe evento(TIPO_EVENTO_DFE tipo, String chave, UF orgao, String justificativa) {
		EEventoNFe evento = new EEventoNFe();
		evento.setVersaoEvento(VERSAO_ME.NFE_EVENTO_1_00);
		evento.setTipoEvento(tipo);
		evento.setChaveAcesso(new ChaveAcesso(chave));
		evento.setCodOrgao(orgao);
		evento.setCnpjAutor(new UCpfCnpj(CNPJ));
		evento.setDhEvento(new Date());
		evento.setNumSeqEvento(1);
		evento.setIdLote(7L);
		evento.setJustificativa(justificativa);
		return evento;
	}

	/**
	 * Builds the unsigned event batch, checks its envelope, Id and element order, and returns the
	 * infEvento read back with the nfe2_00 event classes; detalhe lists the expected detEvento
	 * children.
	 */
	private static TEvento.InfEvento enviar(EEventoNFe evento, String chave, String tpEvento, List<String> detalhe) throws Exception {
		Document doc = NFeXmlFactoryDelegate.montarXmlEvento(evento, TIPO_AMBIENTE.HOMOLOGACAO, null);
		// raiz returns idLote, and its next sibling is the evento element; the cast holds only
		// while no text node sits between the two.
		Element tEvento = (Element) raiz(doc, "envEvento", "1.00", "idLote", "evento").getNextSibling();
		assertEquals("1.00", tEvento.getAttribute("versao"));
		Element inf = (Element) tEvento.getFirstChild();
		// The Id is ID, the six-digit event type, the key, and sequence 1 written as two digits,
		// for example ID110110 + key + 01.
		assertEquals("ID" + tpEvento + chave + "01", inf.getAttribute("Id"));
		assertEquals(Arrays.asList("cOrgao", "tpAmb", "CNPJ", "chNFe", "dhEvento", "tpEvento", "nSeqEvento", "verEvento", "detEvento"),
				filhos(inf));
		assertEquals(detalhe, filhos((Element) inf.getLastChild()));
		TEvento.InfEvento lido = EnvEventoDocument.Factory.parse(doc, tipo(EnvEventoDocument.type)).getEnvEvento().getEventoArray(0)
				.getInfEvento();
		assertEquals(TTpEvento.Enum.forString(tpEvento), lido.getTpEvento());
		// cOrgao must match the first two digits of the key given to evento, 51 for MT and 35 for
		// SP.
		assertEquals(chave.substring(0, 2), lido.getCOrgao().toString());
		return lido;
	}

	/** Monta a inutiliza&ccedil;&atilde;o da faixa 10 a 20, s&eacute;rie 1, de 2023 em SP e confere a raiz e o infInut. */
	private static String inutilizar(VERSAO_ME versao, AssinaturaME assinador, String versaoLeiaute, String id, String... raiz)
			throws Exception {
		// These fixed values produce FAIXA: model 55, series 1, numbers 10 to 20.
		Document doc = NFeXmlFactoryDelegate.montarXmlInutilizacao(TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO, 2023, new UCpfCnpj(CNPJ),
				"55", 1, 10, 20, "Justificativa de teste", assinador, versao);
		// raiz is the expected list of root children: infInut alone when unsigned, infInut then
		// Signature when signed.
		Element inf = raiz(doc, "inutNFe", versaoLeiaute, raiz);
		assertEquals(id, inf.getAttribute("Id"));
		assertEquals(CAMPOS_INUT, filhos(inf));
		// Returns text so that each caller can parse it with the XmlBeans classes of its own
		// version.
		return DOMUtil.documentToString(doc);
	}

	/** Confere a raiz (nome, versao, filhos) e devolve o primeiro filho. */
	private static Element raiz(Document doc, String nome, String versao, String... filhos) {
		// The names are compared as local names, so the namespace is checked separately against
		// the portal fiscal URI.
		Element raiz = doc.getDocumentElement();
		assertEquals("http://www.portalfiscal.inf.br/nfe", raiz.getNamespaceURI());
		assertEquals(nome, raiz.getLocalName());
		assertEquals(versao, raiz.getAttribute("versao"));
		assertEquals(Arrays.asList(filhos), filhos(raiz));
		// getFirstChild can return a text node, so callers casting to Element rely on the builders
		// emitting no whitespace between elements.
		return (Element) raiz.getFirstChild();
	}

	/**
	 * Collects the local names of element children in document order and skips text and other node
	 * types.
	 */
	private static List<String> filhos(Element e) {
		List<String> nomes = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				nomes.add(n.getLocalName());
			}
		}
		return nomes;
	}

	private static XmlOptions tipo(SchemaType tipo) {
		return new XmlOptions().setDocumentType(tipo);
	}

	private static AssinaturaME assinador() throws Exception {
		// Writes a PKCS12 key store named emitente.p12 whose subject carries the class CNPJ, then
		// opens it under the alias emitente with the test password.
		File p12 = CadastroTeste.autoassinado(new File(PASTA.getRoot(), "emitente.p12"), "emitente", "CN=EMPRESA TESTE:" + CNPJ);
		return new AssinaturaNFE(p12.getPath(), "PKCS12", "emitente", CadastroTeste.SENHA);
	}
}
