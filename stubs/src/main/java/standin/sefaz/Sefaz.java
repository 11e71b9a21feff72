/*
 * Part of the SEFAZ stand-in: the authoriser behind the web services (NF-e/NFC-e 1.10 to 4.00, CT-e 1.04 to 4.00,
 * MDF-e 1.00/3.00, SCE/DPEC). It reads each request's payload and answers it per the public layouts, in the request's
 * namespace and versao, from the request and from what it has kept: documents with their protocols (and the layout
 * version they were authorised in), lots, events, voided number ranges, DPEC registrations and the DF-e distribution
 * list.
 */
package standin.sefaz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Sefaz {

	private static final String VER_APLIC = "STANDIN_1.00";
	private static final String UFS = "RO11AC12AM13RR14PA15AP16TO17MA21PI22CE23RN24PB25PE26AL27SE28BA29MG31ES32RJ33SP35PR41SC42RS43MS50MT51GO52DF53";
	private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
	private static final Pattern RAIZ = Pattern.compile("<(?![?!])(?:[\\w.-]+:)?([\\w.-]+)");
	private static final Pattern NS = Pattern.compile("xmlns(?::[\\w.-]+)?=\"([^\"]*)\"");
	private static final Pattern VERSAO = Pattern.compile("versao=\"([^\"]*)\"");

	private final Map<String, Documento> documentos = new LinkedHashMap<>();
	/** CNPJ/CPF + model + series + number of each authorised document -> its access key. */
	private final Map<String, String> numeros = new HashMap<>();
	private final Map<String, Lote> lotes = new HashMap<>();
	private final Map<String, List<String[]>> eventos = new HashMap<>();
	private final List<Faixa> faixas = new ArrayList<>();
	private final List<Distribuido> distribuidos = new ArrayList<>();
	private final Map<String, String> dpecs = new HashMap<>();
	private final Map<String, String> dpecPorChave = new HashMap<>();
	private long sequencia;
	private long nsu;
	private boolean loteEmProcessamento;
	private int recusasCertificado;
	private String cUFCabecalho;

	synchronized void setLoteEmProcessamento(boolean emProcessamento) {
		this.loteEmProcessamento = emProcessamento;
	}

	synchronized void setRecusasCertificado(int vezes) {
		this.recusasCertificado = vezes;
	}

	/** Answers a payload sent as text; one that cannot be read is refused as a schema failure. */
	synchronized String responder(byte[] xml, String cUF) throws Exception {
		Element p;
		try {
			p = parse(xml).getDocumentElement();
		} catch (Exception e) {
			String texto = new String(xml, StandardCharsets.UTF_8);
			Matcher raiz = RAIZ.matcher(texto), ns = NS.matcher(texto), versao = VERSAO.matcher(texto);
			if (!raiz.find()) {
				throw new IllegalArgumentException("Mensagem ilegivel", e);
			}
			p = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
					.createElementNS(ns.find() ? ns.group(1) : null, raiz.group(1));
			p.setAttribute("versao", versao.find() ? versao.group(1) : "");
			cUFCabecalho = cUF;
			return rejeicao(p, falhaSchema(p));
		}
		return responder(p, cUF);
	}

	/** Answers the payload element: the answer's root element, as text. */
	synchronized String responder(Element p, String cUF) {
		cUFCabecalho = cUF;
		// The transmitter's certificate is never examined in this stub. Refusal 284 comes only
		// from the counter set by setRecusasCertificado, and each call uses up one refusal. The
		// real SEFAZ judges the certificate the client presents on the connection.
		if (recusasCertificado > 0) {
			recusasCertificado--;
			return rejeicao(p, new Rejeicao("284", "Rejeicao: Certificado Transmissor revogado"));
		}
		try {
			// No payload is checked against the XSD in this stub. Only these become 215, or 225
			// for enviNFe: a missing required field, an empty versao, a key that is not 44 digits,
			// or a number that cannot be parsed. The real SEFAZ validates the whole schema before
			// anything else.
			switch (p.getLocalName()) {
			case "consStatServ":
			case "consStatServCte":
			case "consStatServCTe":
			case "consStatServMDFe":
				return status(p);
			case "enviNFe":
			case "enviCTe":
			case "enviMDFe":
				return lote(p);
			case "CTe":
			case "CTeOS":
			case "MDFe":
				return sincrono(p);
			case "consReciNFe":
			case "consReciCTe":
			case "consReciMDFe":
				return recibo(p);
			case "consSitNFe":
			case "consSitCTe":
			case "consSitMDFe":
				return situacao(p);
			case "cancNFe":
			case "cancCTe":
				return cancelamento(p);
			case "inutNFe":
			case "inutCTe":
				return inutilizacao(p);
			case "envEvento":
			case "eventoCTe":
			case "eventoMDFe":
				return evento(p);
			case "consMDFeNaoEnc":
				return naoEncerrados(p);
			case "distDFeInt":
				return distribuicao(p);
			case "ConsCad":
				return cadastro(p);
			case "envDPEC":
				return dpec(p);
			case "consDPEC":
				return consultaDpec(p);
			default:
				throw new UnsupportedOperationException("Mensagem nao atendida: " + p.getLocalName());
			}
		} catch (Rejeicao r) {
			return rejeicao(p, r.cStat == null ? falhaSchema(p) : r);
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			return rejeicao(p, falhaSchema(p));
		}
	}

	private String status(Element p) {
		// The status service here always answers 107 and fixes tMed at one second. The real
		// service reports its measured average time and can answer that it is stopped or
		// paralysed.
		return resposta(p, versao(p)).c("tpAmb", req(p, "tpAmb")).c("verAplic", VER_APLIC).c("cStat", "107").c("xMotivo", "Servico em Operacao")
				.c("cUF", primeiro(txt(p, "cUF"), cUFCabecalho)).c("dhRecbto", agora()).c("tMed", "1").toString();
	}

	/** Lot reception: a protocol per document at once; asynchronous lots get a receipt, synchronous ones the protocol. */
	private String lote(Element p) {
		String m = modelo(p), versao = versao(p);
		req(p, "idLote");
		List<Element> docs = filhos(p, m);
		if (docs.isEmpty()) {
			throw new Rejeicao(null, null);
		}
		for (Element d : docs) {
			chave(d);
		}
		Element ide = busca(docs.get(0), "ide");
		String tpAmb = req(ide, "tpAmb"), cUF = req(ide, "cUF"), dh = agora();
		List<String[]> prots = new ArrayList<>();
		for (Element d : docs) {
			prots.add(autorizar(d, versao, tpAmb, dh));
		}
		boolean nfe = "NFe".equals(m);
		Xml x = resposta(p, versao).c("tpAmb", tpAmb).c("cUF", nfe ? null : cUF).c("verAplic", VER_APLIC);
		if (nfe && "1".equals(txt(p, "indSinc"))) {
			// a duplicate comes on the lot itself, with the key in xMotivo and no protocol
			String[] prot = prots.get(0);
			boolean duplicado = "204".equals(prot[0]) || "539".equals(prot[0]);
			return x.c("cStat", duplicado ? prot[0] : "104").c("xMotivo", duplicado ? prot[1] : "Lote processado").c("cUF", cUF).c("dhRecbto", dh)
					.xml(duplicado ? null : prot[2]).toString();
		}
		String nRec = cUF + String.format("%013d", ++sequencia);
		lotes.put(nRec, new Lote(prots, dh));
		x.c("cStat", "103").c("xMotivo", "Lote recebido com sucesso").c("cUF", nfe ? cUF : null);
		if (nfe && !antes(versao, 2)) {
			return x.c("dhRecbto", dh).abre("infRec").c("nRec", nRec).c("tMed", "1").toString();
		}
		return x.abre("infRec").c("nRec", nRec).c("dhRecbto", dh).c("tMed", "1").toString();
	}

	/** Synchronous reception of one document (CT-e 4.00, MDF-e 3.00): retCTe/retMDFe, processed, with the document's status in the protocol. */
	private String sincrono(Element d) {
		chave(d);
		String versao = primeiro(d).getAttribute("versao");
		Element ide = busca(d, "ide");
		String tpAmb = req(ide, "tpAmb"), cUF = req(ide, "cUF");
		if (versao.isEmpty()) {
			throw new Rejeicao(null, null);
		}
		String[] prot = autorizar(d, versao, tpAmb, agora());
		return resposta(d, versao).c("tpAmb", tpAmb).c("cUF", cUF).c("verAplic", VER_APLIC).c("cStat", "104").c("xMotivo", "Arquivo processado")
				.xml(prot[2]).toString();
	}

	/** The protocol of one document: {cStat, xMotivo, protXxx}; an authorised document is kept. */
	private String[] autorizar(Element d, String versao, String tpAmb, String dh) {
		String m = modelo(d), n = nome(m), chave = chave(d), cStat = "100", nProt = null, xMotivo;
		Documento ja = documentos.get(chave);
		String outra = numeros.get(chave.substring(6, 34));
		if (ja != null) {
			cStat = "204";
			xMotivo = "Rejeicao: Duplicidade de " + n + " [ch" + m + ":" + chave + "][nProt:" + ja.nProt + "]";
		} else if (outra != null) {
			cStat = "539";
			xMotivo = "Rejeicao: Duplicidade de " + n + ", com diferenca na Chave de Acesso [ch" + m + ":" + outra + "][nProt:"
					+ documentos.get(outra).nProt + "]";
		} else if (inutilizado(chave)) {
			cStat = "206";
			xMotivo = "Rejeicao: " + n + " ja esta inutilizad" + artigo(m) + " na Base de dados da SEFAZ";
		} else {
			xMotivo = "Autorizado o uso d" + artigo(m) + " " + n;
			nProt = protocolo(chave.substring(0, 2));
		}
		// The signature is not verified. DigestValue is copied into digVal as given, and the
		// document is authorised with 100 unless it is a duplicate or a voided number. The real
		// SEFAZ checks the XML signature and refuses a document whose signature does not match,
		// and it runs many business rules that are absent here.
		String digVal = texto(busca(d, "DigestValue"));
		String prot = new Xml().abre("prot" + m, "versao", versao).abre("infProt", "Id", nProt == null ? null : "ID" + nProt).c("tpAmb", tpAmb)
				.c("verAplic", VER_APLIC).c("ch" + m, chave).c("dhRecbto", dh).c("nProt", nProt).c("digVal", digVal).c("cStat", cStat)
				.c("xMotivo", xMotivo).toString();
		if (nProt != null) {
			Documento doc = new Documento(d, m, chave, versao, tpAmb, nProt, dh, digVal, prot);
			doc.situacao(cStat, xMotivo);
			documentos.put(chave, doc);
			numeros.put(chave.substring(6, 34), chave);
			String proc = new Xml().abre(m.toLowerCase() + "Proc", "xmlns", d.getNamespaceURI(), "versao", versao).xml(xml(d)).xml(prot).toString();
			distribuir(chave, doc.interessados, "proc" + m + "_v" + versao + ".xsd", proc);
		}
		return new String[] {cStat, xMotivo, prot};
	}

	private String recibo(Element p) {
		String versao = versao(p), tpAmb = req(p, "tpAmb"), nRec = req(p, "nRec");
		Lote lote = lotes.get(nRec);
		// The lot was already fully processed when the receipt was issued. The 105 answer depends
		// only on the flag set by setLoteEmProcessamento, not on any elapsed time. The real
		// asynchronous service answers 105 while it is actually still processing the lot.
		String cStat = lote == null ? "106" : loteEmProcessamento ? "105" : "104";
		String xMotivo = lote == null ? "Lote nao localizado" : loteEmProcessamento ? "Lote em processamento" : "Lote processado";
		Xml x = resposta(p, versao).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("nRec", nRec).c("cStat", cStat).c("xMotivo", xMotivo)
				.c("cUF", nRec.substring(0, 2));
		if ("NFe".equals(modelo(p)) && !antes(versao, 3.1)) {
			x.c("dhRecbto", lote == null ? agora() : lote.dh);
		}
		if ("104".equals(cStat)) {
			for (String[] prot : lote.prots) {
				x.xml(prot[2]);
			}
		}
		return x.toString();
	}

	/**
	 * Query by key: the kept state (100 authorised, 101 cancelled, 132 closed) with protocol and events, or 217. The
	 * service of a later major layout does not hold the documents authorised in an earlier one: it fails (SOAP fault).
	 */
	private String situacao(Element p) {
		String m = modelo(p), versao = versao(p), tpAmb = req(p, "tpAmb"), chave = req(p, "ch" + m), cUF = chave.substring(0, 2);
		Documento d = documentos.get(chave);
		if (d != null && (int) Double.parseDouble(versao) > (int) Double.parseDouble(d.versao)) {
			throw new UnsupportedOperationException(nome(m) + " " + chave + " do leiaute " + d.versao + " nao consta no servico da versao " + versao);
		}
		String cStat = d == null ? "217" : d.cStat;
		String xMotivo = d == null ? "Rejeicao: " + nome(m) + " nao consta na base de dados da SEFAZ" : d.xMotivo;
		boolean nfe = "NFe".equals(m);
		Xml x = resposta(p, versao);
		if (nfe && antes(versao, 2)) {
			return x.abre("infProt").c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", cStat).c("xMotivo", xMotivo).c("cUF", cUF)
					.c("chNFe", chave).c("dhRecbto", d == null ? null : d.dh).c("nProt", d == null ? null : d.nProt)
					.c("digVal", d == null ? null : d.digVal).toString();
		}
		x.c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", cStat).c("xMotivo", xMotivo).c("cUF", cUF);
		if (nfe) {
			x.c("dhRecbto", antes(versao, 3.1) ? null : agora()).c("chNFe", chave);
		}
		if (d != null) {
			x.xml(d.prot).xml(d.retCanc);
		}
		if (!nfe || !antes(versao, 2.01)) {
			for (String[] evento : eventos(chave)) {
				x.xml(evento[1]);
			}
		}
		return x.toString();
	}

	/** Cancellation by the old service (cancNFe up to 2.00, cancCTe up to 1.04). */
	private String cancelamento(Element p) {
		String m = modelo(p), n = nome(m), versao = versao(p);
		Element inf = filho(p, "infCanc");
		String tpAmb = req(inf, "tpAmb"), chave = req(inf, "ch" + m), nProt = req(inf, "nProt"), cStat = "101", prot = null, xMotivo;
		req(inf, "xJust");
		Documento d = documentos.get(chave);
		if (d == null) {
			cStat = "217";
			xMotivo = "Rejeicao: " + n + " nao consta na base de dados da SEFAZ";
		} else if ("101".equals(d.cStat)) {
			cStat = "218";
			xMotivo = "Rejeicao: " + n + " ja esta cancelad" + artigo(m) + " na base de dados da SEFAZ";
		} else if (!nProt.equals(d.nProt)) {
			cStat = "222";
			xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
		} else {
			xMotivo = "Cancelamento de " + n + " homologado";
			prot = protocolo(chave.substring(0, 2));
		}
		String ret = new Xml().abre("infCanc", "Id", prot == null ? null : "ID" + prot).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", cStat)
				.c("xMotivo", xMotivo).c("cUF", chave.substring(0, 2)).c("ch" + m, chave).c("dhRecbto", agora()).c("nProt", prot).toString();
		if (prot != null) {
			d.situacao(cStat, xMotivo);
			d.retCanc = new Xml().abre("retCanc" + m, "versao", versao).xml(ret).toString();
		}
		return resposta(p, versao).xml(ret).toString();
	}

	/** Voiding of a number range: 102, or 563/256 when the range or part of it is already voided, 241 when a number is used. */
	private String inutilizacao(Element p) {
		String m = modelo(p), versao = versao(p), nn = "NFe".equals(m) ? "nNF" : "nCT";
		Element inf = filho(p, "infInut");
		String tpAmb = req(inf, "tpAmb"), cUF = req(inf, "cUF"), ano = req(inf, "ano"), mod = req(inf, "mod"), serie = req(inf, "serie");
		String cnpj = txt(inf, "CNPJ"), cpf = txt(inf, "CPF"), ini = req(inf, nn + "Ini"), fim = req(inf, nn + "Fin");
		Faixa faixa = new Faixa(emitente(req(inf, "CNPJ", "CPF")) + mod + String.format("%03d", Integer.parseInt(serie)),
				Long.parseLong(ini), Long.parseLong(fim));
		String cStat = "102", xMotivo = "Inutilizacao de numero homologado", nProt = null;
		for (Faixa f : faixas) {
			if (f.serie.equals(faixa.serie) && f.ini <= faixa.fim && faixa.ini <= f.fim) {
				boolean mesma = f.ini == faixa.ini && f.fim == faixa.fim && "NFe".equals(m);
				cStat = mesma ? "563" : "256";
				xMotivo = mesma ? "Rejeicao: Ja existe pedido de Inutilizacao com a mesma faixa de inutilizacao"
						: "Rejeicao: Uma parte da faixa de numeracao ja esta inutilizada na Base de dados da SEFAZ";
			}
		}
		for (String chave : documentos.keySet()) {
			if ("102".equals(cStat) && faixa.contem(chave)) {
				cStat = "241";
				xMotivo = "Rejeicao: Um numero da faixa ja foi utilizado";
			}
		}
		if ("102".equals(cStat)) {
			nProt = protocolo(cUF);
			faixas.add(faixa);
		}
		return resposta(p, versao).abre("infInut", "Id", nProt == null ? null : "ID" + nProt).c("tpAmb", tpAmb).c("verAplic", VER_APLIC)
				.c("cStat", cStat).c("xMotivo", xMotivo).c("cUF", cUF).c("ano", ano).c("CNPJ", cnpj).c("CPF", cpf).c("mod", mod).c("serie", serie)
				.c(nn + "Ini", ini).c(nn + "Fin", fim).c("dhRecbto", agora()).c("nProt", nProt).toString();
	}

	/** Events: envEvento (NF-e, a lot of events, 128) or one eventoCTe/eventoMDFe. */
	private String evento(Element p) {
		String m = modelo(p), versao = versao(p);
		if (!"NFe".equals(m)) {
			String[] campos = camposEvento(p, m);
			return resposta(p, versao).xml(registrar(p, m, campos)).toString();
		}
		String idLote = req(p, "idLote");
		List<Element> evs = filhos(p, "evento");
		List<String[]> campos = new ArrayList<>();
		for (Element e : evs) {
			campos.add(camposEvento(e, m));
		}
		if (evs.isEmpty()) {
			throw new Rejeicao(null, null);
		}
		Xml x = resposta(p, versao).c("idLote", idLote).c("tpAmb", campos.get(0)[0]).c("verAplic", VER_APLIC).c("cOrgao", campos.get(0)[1])
				.c("cStat", "128").c("xMotivo", "Lote de evento processado");
		for (int i = 0; i < evs.size(); i++) {
			x.abre("retEvento", "versao", evs.get(i).getAttribute("versao")).xml(registrar(evs.get(i), m, campos.get(i))).fecha();
		}
		return x.toString();
	}

	/** {tpAmb, cOrgao, key, tpEvento, nSeqEvento} of an event. */
	private static String[] camposEvento(Element evento, String m) {
		Element inf = filho(evento, "infEvento");
		versao(evento);
		return new String[] {req(inf, "tpAmb"), req(inf, "cOrgao"), req(inf, "ch" + m), req(inf, "tpEvento"), req(inf, "nSeqEvento")};
	}

	/**
	 * Registers one event (135, or 136 for an EPEC of a document not yet known) and answers its infEvento. A
	 * cancellation cancels the document, the closing (encerramento) of an MDF-e closes it.
	 */
	private String registrar(Element evento, String m, String[] c) {
		String n = nome(m), chave = c[2], tpEvento = c[3], cStat = "135", nProt = null, xMotivo;
		Element det = filho(filho(evento, "infEvento"), "detEvento");
		Documento d = documentos.get(chave);
		List<String[]> registrados = eventos(chave);
		boolean cancela = "110111".equals(tpEvento) || "NFe".equals(m) && "110112".equals(tpEvento);
		boolean duplicado = false;
		for (String[] r : registrados) {
			duplicado |= r[0].equals(tpEvento + "/" + Integer.parseInt(c[4]));
		}
		if (duplicado) {
			cStat = "NFe".equals(m) ? "573" : "631";
			xMotivo = "Rejeicao: Duplicidade de evento";
		} else if (d == null && !"110140".equals(tpEvento) && !"110113".equals(tpEvento)) {
			cStat = "NFe".equals(m) ? "494" : "217";
			xMotivo = "NFe".equals(m) ? "Rejeicao: Chave de Acesso inexistente" : "Rejeicao: " + n + " nao consta na base de dados da SEFAZ";
		} else if (d != null && "101".equals(d.cStat)) {
			cStat = "218";
			xMotivo = "Rejeicao: " + n + " ja esta cancelad" + artigo(m) + " na base de dados da SEFAZ";
		} else if (cancela && !d.nProt.equals(texto(busca(det, "nProt")))) {
			cStat = "222";
			xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
		} else {
			cStat = d == null ? "136" : "135";
			xMotivo = d == null ? "Evento registrado, mas nao vinculado a " + n
					: "Evento registrado e vinculado a" + ("NFe".equals(m) ? "" : "o") + " " + n;
			nProt = protocolo(c[1]);
		}
		String ret = new Xml().abre("infEvento", "Id", nProt == null ? null : "ID" + nProt).c("tpAmb", c[0]).c("verAplic", VER_APLIC).c("cOrgao", c[1])
				.c("cStat", cStat).c("xMotivo", xMotivo).c("ch" + m, chave).c("tpEvento", tpEvento)
				.c("xEvento", primeiro(texto(busca(det, "descEvento")), tpEvento))
				.c("nSeqEvento", c[4]).c("dhRegEvento", agora()).c("nProt", nProt).toString();
		if (nProt != null) {
			if (cancela) {
				d.situacao("101", "Cancelamento de " + n + " homologado");
			} else if ("MDFe".equals(m) && "110112".equals(tpEvento)) {
				d.situacao("132", "Encerramento de MDF-e homologado");
			}
			String versao = evento.getAttribute("versao");
			String proc = new Xml().abre("procEvento" + m, "xmlns", evento.getNamespaceURI(), "versao", versao).xml(xml(evento))
					.abre("NFe".equals(m) ? "retEvento" : "retEvento" + m, "versao", versao).xml(ret).toString();
			registrados.add(new String[] {tpEvento + "/" + Integer.parseInt(c[4]), proc});
			Set<String> interessados = interessados(evento);
			if (d != null) {
				interessados.addAll(d.interessados);
			}
			distribuir(chave, interessados, "procEvento" + m + "_v" + versao + ".xsd", proc);
		}
		return ret;
	}

	/** MDF-e not closed: the authorised, open MDF-e of the CNPJ/CPF. */
	private String naoEncerrados(Element p) {
		String versao = versao(p), tpAmb = req(p, "tpAmb"), emitente = emitente(req(p, "CNPJ", "CPF")), cUF = cUFCabecalho;
		Xml abertos = new Xml();
		for (Documento d : documentos.values()) {
			if ("MDFe".equals(d.modelo) && "100".equals(d.cStat) && tpAmb.equals(d.tpAmb) && d.chave.startsWith(emitente, 6)) {
				abertos.abre("infMDFe").c("chMDFe", d.chave).c("nProt", d.nProt).fecha();
				cUF = primeiro(cUF, d.chave.substring(0, 2));
			}
		}
		return resposta(p, versao).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", abertos.vazio() ? "112" : "111")
				.c("xMotivo", "Consulta de nao encerrados " + (abertos.vazio() ? "nao localizou" : "localizou") + " MDF-e nessa situacao")
				.c("cUF", cUF)
				.xml(abertos.toString()).toString();
	}

	/** DF-e distribution: what was kept for the interested CNPJ/CPF, by last NSU, by NSU or by key. */
	private String distribuicao(Element p) {
		String versao = versao(p), tpAmb = req(p, "tpAmb"), interessado = req(p, "CNPJ", "CPF");
		Element distNSU = filho(p, "distNSU"), consNSU = filho(p, "consNSU"), consCh = null;
		for (Element e = primeiro(p); e != null; e = proximo(e)) {
			consCh = e.getLocalName().startsWith("consCh") ? e : consCh;
		}
		if (distNSU == null && consNSU == null && consCh == null) {
			throw new Rejeicao(null, null);
		}
		long ult = distNSU == null ? 0 : Long.parseLong(req(distNSU, "ultNSU")), um = consNSU == null ? -1 : Long.parseLong(req(consNSU, "NSU"));
		String chave = texto(primeiro(consCh));
		long max = ult, ultimo = ult;
		int quantos = 0;
		Xml lote = new Xml();
		for (Distribuido d : distribuidos) {
			if (d.interessados.contains(interessado)) {
				max = Math.max(max, d.nsu);
				if (distNSU != null ? d.nsu > ult && quantos < 50 : consNSU != null ? d.nsu == um : d.chave.equals(chave)) {
					quantos++;
					ultimo = Math.max(ultimo, d.nsu);
					lote.abre("docZip", "NSU", String.format("%015d", d.nsu), "schema", d.schema).xml(zip(d.xml)).fecha();
				}
			}
		}
		Xml x = resposta(p, versao).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", quantos > 0 ? "138" : "137")
				.c("xMotivo", quantos > 0 ? "Documento localizado" : "Nenhum documento localizado").c("dhResp", agora())
				.c("ultNSU", String.format("%015d", ultimo)).c("maxNSU", String.format("%015d", max));
		return quantos > 0 ? x.abre("loteDistDFeInt").xml(lote.toString()).toString() : x.toString();
	}

	/** Taxpayer registry: infCad of the CNPJ/IE/CPF asked, filled from the parties of the kept documents. */
	private String cadastro(Element p) {
		String versao = versao(p);
		Element inf = filho(p, "infCons");
		String uf = req(inf, "UF"), ie = txt(inf, "IE"), cnpj = txt(inf, "CNPJ"), cpf = txt(inf, "CPF"), pedido = primeiro(ie, primeiro(cnpj, cpf));
		if (pedido == null) {
			throw new Rejeicao(null, null);
		}
		Element parte = null;
		for (Documento d : documentos.values()) {
			NodeList nomes = d.elemento.getElementsByTagNameNS("*", "xNome");
			for (int i = 0; i < nomes.getLength() && parte == null; i++) {
				Element e = (Element) nomes.item(i).getParentNode();
				parte = pedido.equals(txt(e, "IE")) || pedido.equals(txt(e, "CNPJ")) || pedido.equals(txt(e, "CPF")) ? e : null;
			}
		}
		String cnpjCad = parte == null ? cnpj : txt(parte, "CNPJ"), cpfCad = parte == null ? cpf : txt(parte, "CPF");
		Element ender = null;
		for (Element e = primeiro(parte); e != null; e = proximo(e)) {
			ender = e.getLocalName().startsWith("ender") ? e : ender;
		}
		// The registry answer is always 111 with cSit 1, even when no kept document names the
		// party asked, and then it echoes the request's identifiers. The real registry query
		// refuses a CNPJ, IE or CPF it does not hold.
		Xml x = resposta(p, versao).abre("infCons").c("verAplic", VER_APLIC).c("cStat", "111").c("xMotivo", "Consulta cadastro com uma ocorrencia")
				.c("UF", uf).c("IE", ie).c("CNPJ", cnpj).c("CPF", cpf).c("dhCons", agora()).c("cUF", codigoUF(uf)).abre("infCad")
				.c("IE", parte == null ? ie : txt(parte, "IE")).c("CNPJ", cnpjCad).c("CPF", cpfCad).c("UF", uf).c("cSit", "1")
				.c("indCredNFe", emitiu(primeiro(cnpjCad, cpfCad), "NFe")).c("indCredCTe", emitiu(primeiro(cnpjCad, cpfCad), "CTe"))
				.c("xNome", txt(parte, "xNome")).c("xFant", txt(parte, "xFant"));
		if (ender != null) {
			x.abre("ender");
			for (String campo : new String[] {"xLgr", "nro", "xCpl", "xBairro", "cMun", "xMun", "CEP"}) {
				x.c(campo, txt(ender, campo));
			}
		}
		return x.toString();
	}

	/** DPEC (SCE): registers the keys of the declaration, 124. */
	private String dpec(Element p) {
		String versao = versao(p), tpAmb = texto(busca(p, "tpAmb"));
		NodeList chaves = p.getElementsByTagNameNS("*", "chNFe");
		if (filho(p, "infDPEC") == null || tpAmb == null || chaves.getLength() == 0) {
			throw new Rejeicao(null, null);
		}
		String nReg = protocolo(primeiro(texto(busca(p, "cUF")), "91"));
		Xml x = resposta(p, versao).abre("infDPECReg", "Id", "RETDPEC" + nReg).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", "124")
				.c("xMotivo", "DPEC recebido pelo Sistema de Contingencia Eletronica").c("dhRegDPEC", agora()).c("nRegDPEC", nReg);
		for (int i = 0; i < chaves.getLength(); i++) {
			x.c("chNFe", texto((Element) chaves.item(i)));
			dpecPorChave.put(texto((Element) chaves.item(i)), nReg);
		}
		String ret = x.fecha().xml(xml(p)).toString();
		dpecs.put(nReg, ret);
		return ret;
	}

	private String consultaDpec(Element p) {
		String versao = versao(p), tpAmb = req(p, "tpAmb"), chave = txt(p, "chNFe"), nReg = primeiro(txt(p, "nRegDPEC"), dpecPorChave.get(chave));
		if (chave == null && nReg == null) {
			throw new Rejeicao(null, null);
		}
		String ret = dpecs.get(nReg);
		return resposta(p, versao).c("tpAmb", tpAmb).c("verAplic", VER_APLIC).c("cStat", ret != null ? "125" : chave != null ? "127" : "126")
				.c("xMotivo", ret != null ? "DPEC localizado" : "Rejeicao: Inexiste DPEC para "
						+ (chave != null ? "a chave de acesso da NF-e informada" : "o numero de registro de DPEC informado"))
				.xml(ret).toString();
	}

	/** The answer to a refused request: the answer's root element with tpAmb, cStat, xMotivo, cUF (in its group if it has one). */
	private String rejeicao(Element p, Rejeicao r) {
		String raiz = p.getLocalName(), versao = p.getAttribute("versao");
		Xml x = resposta(p, versao);
		String grupo = raiz.startsWith("inut") ? "infInut" : raiz.startsWith("canc") ? "infCanc" : raiz.equals("ConsCad") ? "infCons"
				: raiz.startsWith("evento") ? "infEvento" : raiz.equals("envDPEC") ? "infDPECReg"
				: raiz.equals("consSitNFe") && antes(versao, 2) ? "infProt" : null;
		if (grupo != null) {
			x.abre(grupo);
		}
		return x.c("idLote", raiz.equals("envEvento") ? txt(p, "idLote") : null).c("tpAmb", texto(busca(p, "tpAmb"))).c("verAplic", VER_APLIC)
				.c("cStat", r.cStat).c("xMotivo", r.getMessage())
				.c("cUF", primeiro(texto(busca(p, "cUF")), cUFCabecalho)).c("dhRecbto", agora()).toString();
	}

	private static Rejeicao falhaSchema(Element p) {
		return "enviNFe".equals(p.getLocalName()) ? new Rejeicao("225", "Rejeicao: Falha no Schema XML do lote de NFe")
				: new Rejeicao("215", "Rejeicao: Falha no schema XML");
	}

	/** The answer's root element: ret + the request's root, in the request's namespace and versao. */
	private static Xml resposta(Element p, String versao) {
		String raiz = p.getLocalName();
		String nome = "enviCTe".equals(raiz) ? "retEnviCte" : "envDPEC".equals(raiz) ? "retDPEC"
				: "ret" + Character.toUpperCase(raiz.charAt(0)) + raiz.substring(1);
		return new Xml().abre(nome, "xmlns", p.getNamespaceURI(), "versao", versao);
	}

	private void distribuir(String chave, Set<String> interessados, String schema, String xml) {
		distribuidos.add(new Distribuido(++nsu, chave, interessados, schema, xml));
	}

	private List<String[]> eventos(String chave) {
		return eventos.computeIfAbsent(chave, k -> new ArrayList<>());
	}

	private boolean inutilizado(String chave) {
		for (Faixa f : faixas) {
			if (f.contem(chave)) {
				return true;
			}
		}
		return false;
	}

	/** "1" when the CNPJ/CPF has an authorised document of the model, else "0". */
	private String emitiu(String documento, String m) {
		for (Documento d : documentos.values()) {
			if (documento != null && d.modelo.equals(m) && d.chave.startsWith(emitente(documento), 6)) {
				return "1";
			}
		}
		return "0";
	}

	/** Protocol number: 1 + cUF + year + sequence. */
	private String protocolo(String cUF) {
		return "1" + cUF + String.valueOf(Year.now().getValue()).substring(2) + String.format("%010d", ++sequencia);
	}

	/** The access key in the Id of the document's inf* group, or a schema failure. */
	private static String chave(Element d) {
		Element inf = primeiro(d);
		String chave = inf == null ? "" : inf.getAttribute("Id").replaceFirst("^\\D+", "");
		if (!chave.matches("\\d{44}")) {
			throw new Rejeicao(null, null);
		}
		return chave;
	}

	private static String versao(Element p) {
		String versao = p.getAttribute("versao");
		if (versao.isEmpty()) {
			throw new Rejeicao(null, null);
		}
		return versao;
	}

	private static String modelo(Element p) {
		String ns = String.valueOf(p.getNamespaceURI());
		return ns.endsWith("/cte") ? "CTe" : ns.endsWith("/mdfe") ? "MDFe" : "NFe";
	}

	/** NF-e, CT-e, MDF-e. */
	private static String nome(String m) {
		return m.substring(0, m.length() - 1) + "-e";
	}

	/** Gender ending: a nota (NF-e), o conhecimento (CT-e), o manifesto (MDF-e). */
	private static String artigo(String m) {
		return "NFe".equals(m) ? "a" : "o";
	}

	/** The CNPJ, or the CPF padded as in the access key. */
	private static String emitente(String documento) {
		return String.format("%14s", documento).replace(' ', '0');
	}

	private static String codigoUF(String sigla) {
		int i = UFS.indexOf(sigla);
		return i < 0 || sigla.length() != 2 ? null : UFS.substring(i + 2, i + 4);
	}

	private static boolean antes(String versao, double v) {
		try {
			return Double.parseDouble(versao) < v;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String agora() {
		return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DATA);
	}

	private static String primeiro(String a, String b) {
		return a != null ? a : b;
	}

	private static Set<String> interessados(Element e) {
		Set<String> interessados = new HashSet<>();
		for (String nome : new String[] {"CNPJ", "CPF"}) {
			NodeList l = e.getElementsByTagNameNS("*", nome);
			for (int i = 0; i < l.getLength(); i++) {
				interessados.add(texto((Element) l.item(i)));
			}
		}
		return interessados;
	}

	private static String zip(String xml) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String xml(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static Element primeiro(Node n) {
		Node c = n == null ? null : n.getFirstChild();
		while (c != null && !(c instanceof Element)) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}

	static Element proximo(Element e) {
		Node c = e.getNextSibling();
		while (c != null && !(c instanceof Element)) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}

	/** First child element of that local name, in any namespace. */
	static Element filho(Element e, String nome) {
		for (Element c = primeiro(e); c != null; c = proximo(c)) {
			if (nome.equals(c.getLocalName())) {
				return c;
			}
		}
		return null;
	}

	static List<Element> filhos(Element e, String nome) {
		List<Element> l = new ArrayList<>();
		for (Element c = primeiro(e); c != null; c = proximo(c)) {
			if (nome.equals(c.getLocalName())) {
				l.add(c);
			}
		}
		return l;
	}

	/** First descendant element of that local name, in any namespace. */
	static Element busca(Element e, String nome) {
		NodeList l = e == null ? null : e.getElementsByTagNameNS("*", nome);
		return l == null || l.getLength() == 0 ? null : (Element) l.item(0);
	}

	static String texto(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	static String txt(Element e, String nome) {
		return texto(filho(e, nome));
	}

	/** The text of a child the layout requires; without it the payload fails the schema. */
	private static String req(Element e, String nome) {
		String t = txt(e, nome);
		if (t == null || t.isEmpty()) {
			throw new Rejeicao(null, null);
		}
		return t;
	}

	/** The text of one of two children, one of which the layout requires (a choice such as CNPJ or CPF). */
	private static String req(Element e, String nome, String outro) {
		String t = txt(e, nome);
		return t == null || t.isEmpty() ? req(e, outro) : t;
	}

	/** A refusal; without cStat, a schema failure. */
	private static final class Rejeicao extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final String cStat;

		Rejeicao(String cStat, String xMotivo) {
			super(xMotivo, null, false, false);
			this.cStat = cStat;
		}
	}

	private static final class Documento {
		private final Element elemento;
		private final String modelo, chave, versao, tpAmb, nProt, dh, digVal, prot;
		private final Set<String> interessados;
		private String cStat, xMotivo, retCanc;

		Documento(Element elemento, String modelo, String chave, String versao, String tpAmb, String nProt, String dh, String digVal,
				String prot) {
			this.elemento = elemento;
			this.modelo = modelo;
			this.chave = chave;
			this.versao = versao;
			this.tpAmb = tpAmb;
			this.nProt = nProt;
			this.dh = dh;
			this.digVal = digVal;
			this.prot = prot;
			this.interessados = interessados(elemento);
		}

		void situacao(String cStat, String xMotivo) {
			this.cStat = cStat;
			this.xMotivo = xMotivo;
		}
	}

	private static final class Lote {
		private final List<String[]> prots;
		private final String dh;

		Lote(List<String[]> prots, String dh) {
			this.prots = prots;
			this.dh = dh;
		}
	}

	/** A voided range: CNPJ/CPF + model + series as in the access key, first and last number. */
	private static final class Faixa {
		private final String serie;
		private final long ini, fim;

		Faixa(String serie, long ini, long fim) {
			this.serie = serie;
			this.ini = ini;
			this.fim = fim;
		}

		boolean contem(String chave) {
			long n = Long.parseLong(chave.substring(25, 34));
			return chave.startsWith(serie, 6) && ini <= n && n <= fim;
		}
	}

	private static final class Distribuido {
		private final long nsu;
		private final String chave, schema, xml;
		private final Set<String> interessados;

		Distribuido(long nsu, String chave, Set<String> interessados, String schema, String xml) {
			this.nsu = nsu;
			this.chave = chave;
			this.interessados = interessados;
			this.schema = schema;
			this.xml = xml;
		}
	}
}
