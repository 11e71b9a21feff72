/*
 * Part of the stand-in for the fiscal audit providers NTK, TaxVision and Systax (see VaccineStandin): reads an NF-e or
 * a procNFe and audits each item against three public NF-e rules (NCM of 8 digits, CFOP first digit matching the
 * operation's direction and destination, CST for the normal tax regime and CSOSN for the Simples Nacional). The
 * findings it computes are what each provider's stand-in reports in its own format.
 */
package standin.vaccine;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class AuditoriaNFe {

	/** One finding on one item: a critica (the value is wrong) or a sugestao (the value does not fit the emitter). */
	static final class Achado {
		final int nItem;
		final String campo;
		final String informado;
		final String sugerido;
		final boolean critica;
		final String descricao;

		Achado(int nItem, String campo, String informado, String sugerido, boolean critica, String descricao) {
			this.nItem = nItem;
			this.campo = campo;
			this.informado = informado;
			this.sugerido = sugerido;
			this.critica = critica;
			this.descricao = descricao;
		}
	}

	/** The 44 digits of infNFe/@Id, or null when the Id is not a key. */
	final String chave;
	final String nNF;
	/** nProt of the procNFe's protNFe, null for a bare NF-e. */
	final String nProt;
	final List<Element> itens = new ArrayList<>();
	final List<Achado> achados = new ArrayList<>();

	/**
	 * @throws Exception when the text is not XML
	 * @throws IllegalArgumentException when the XML holds no infNFe
	 */
	AuditoriaNFe(InputSource xml) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		Element raiz = fabrica.newDocumentBuilder().parse(xml).getDocumentElement();
		Element infNFe = primeiro(raiz, "infNFe");
		if (infNFe == null) {
			throw new IllegalArgumentException("O documento nao e uma NF-e: " + raiz.getLocalName());
		}
		String id = infNFe.getAttribute("Id").replaceAll("^NFe", "");
		chave = id.matches("\\d{44}") ? id : null;
		nNF = texto(infNFe, "ide", "nNF");
		nProt = texto(raiz, "protNFe", "infProt", "nProt");
		char direcao = esperadoCfop(infNFe);
		boolean simples = "1".equals(texto(infNFe, "emit", "CRT")) || "2".equals(texto(infNFe, "emit", "CRT"));
		NodeList dets = infNFe.getElementsByTagNameNS("*", "det");
		for (int i = 0; i < dets.getLength(); i++) {
			Element det = (Element) dets.item(i);
			itens.add(det);
			int nItem = Integer.parseInt(det.getAttribute("nItem"));
			auditarNcm(nItem, texto(det, "prod", "NCM"));
			auditarCfop(nItem, texto(det, "prod", "CFOP"), direcao);
			auditarCst(nItem, primeiro(det, "ICMS"), simples);
		}
	}

	int getQuantidade(boolean critica) {
		int quantidade = 0;
		for (Achado achado : achados) {
			quantidade += achado.critica == critica ? 1 : 0;
		}
		return quantidade;
	}

	private void auditarNcm(int nItem, String ncm) {
		if (ncm == null || !(ncm.matches("\\d{8}") || ncm.equals("00"))) {
			String digitos = ncm == null ? "" : ncm.replaceAll("\\D", "");
			achados.add(new Achado(nItem, "NCM", ncm, digitos.length() == 8 ? digitos : null, true,
					"O NCM deve ter 8 digitos (00 para itens que nao sao mercadoria)"));
		}
	}

	/**
	 * The CFOP's first digit: 1, 2, 3 for entries and 5, 6, 7 for exits, by destination (internal, interstate,
	 * abroad): idDest, or the emitter's and the recipient's UF when idDest is absent (layouts before 3.10).
	 */
	private static char esperadoCfop(Element infNFe) {
		int base = "0".equals(texto(infNFe, "ide", "tpNF")) ? 1 : 5;
		String idDest = texto(infNFe, "ide", "idDest");
		String ufDest = texto(infNFe, "dest", "enderDest", "UF");
		int destino;
		if (idDest != null) {
			destino = Integer.parseInt(idDest) - 1;
		} else if ("EX".equals(ufDest)) {
			destino = 2;
		} else {
			destino = ufDest == null || ufDest.equals(texto(infNFe, "emit", "enderEmit", "UF")) ? 0 : 1;
		}
		return (char) ('0' + base + destino);
	}

	private void auditarCfop(int nItem, String cfop, char esperado) {
		if (cfop == null || !cfop.matches("\\d{4}")) {
			achados.add(new Achado(nItem, "CFOP", cfop, null, true, "O CFOP deve ter 4 digitos"));
		} else if (cfop.charAt(0) != esperado) {
			achados.add(new Achado(nItem, "CFOP", cfop, esperado + cfop.substring(1), true,
					"O primeiro digito do CFOP nao corresponde ao tipo e ao destino da operacao"));
		}
	}

	private void auditarCst(int nItem, Element icms, boolean simples) {
		Element grupo = icms == null ? null : primeiroFilho(icms);
		if (grupo == null) {
			return;
		}
		boolean csosn = grupo.getLocalName().startsWith("ICMSSN");
		if (simples && !csosn) {
			achados.add(new Achado(nItem, "CST", texto(grupo, "CST"), null, false,
					"Emitente do Simples Nacional informa o CSOSN do ICMS, nao o CST"));
		} else if (!simples && csosn) {
			achados.add(new Achado(nItem, "CST", texto(grupo, "CSOSN"), null, false,
					"Emitente do regime normal informa o CST do ICMS, nao o CSOSN"));
		}
	}

	private static Element primeiro(Element base, String nome) {
		NodeList lista = base.getElementsByTagNameNS("*", nome);
		return lista.getLength() == 0 ? null : (Element) lista.item(0);
	}

	private static Element primeiroFilho(Element base) {
		for (Node filho = base.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho instanceof Element) {
				return (Element) filho;
			}
		}
		return null;
	}

	/** Text of the first element found along the path of local names (each one searched below the previous). */
	static String texto(Element base, String... caminho) {
		Element atual = base;
		for (int i = 0; i < caminho.length && atual != null; i++) {
			atual = primeiro(atual, caminho[i]);
		}
		return atual == null ? null : atual.getTextContent().trim();
	}
}
