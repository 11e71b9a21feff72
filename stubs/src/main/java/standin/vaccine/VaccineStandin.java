/*
 * Stand-in for the fiscal audit ("vaccine") services of NTK, TaxVision and Systax: one small HTTP server on localhost
 * (the JDK's HTTP server) that audits the NF-e it receives (AuditoriaNFe) and answers in each provider's wire format:
 * - /ntk/nfe, /ntk/proc-nfe: NTK, form POST (usr = authentication XML, nfe or proc = the document), XML answer;
 * - /taxvision/nfe, /taxvision/proc-nfe: TaxVision, the document's XML as the body, JSON answer;
 * - /systax/: Systax, SOAP 1.1 operation validarNFE(xml, operacao, user, senha) returning an XML string.
 * The account that NTK and Systax accept is USUARIO / SENHA. Port: system property vaccine.port (default 18700).
 */
package standin.vaccine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class VaccineStandin {

	public static final String USUARIO = "vaccine";
	public static final String SENHA = "vaccine";

	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	/** NTK's suggestion field for each indicadorOperacao (1 to 6); any other goes to Sug_Outras_1. */
	private static final List<String> SUGESTOES_NTK = Arrays.asList("Sug_Ind", "Sug_Comerc", "Sug_Ativo", "Sug_Cons",
			"Sug_Serv", "Sug_Serv_ISSQN");
	private static final List<String> OPERACOES_SYSTAX = Arrays.asList("outr", "ind", "com", "ativ", "cons", "serv", "iss");

	private static VaccineStandin ativo;

	private final HttpServer servidor;
	private int falhasNtk;

	private VaccineStandin(int porta) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
	}

	/** Starts the stand-in on the port of the system property vaccine.port (default 18700), or returns the one running. */
	public static synchronized VaccineStandin start() throws IOException {
		int porta = Integer.getInteger("vaccine.port", 18700);
		if (ativo == null || ativo.servidor.getAddress().getPort() != porta) {
			ativo = new VaccineStandin(porta);
		}
		return ativo;
	}

	public void stop() {
		servidor.stop(0);
		synchronized (VaccineStandin.class) {
			if (ativo == this) {
				ativo = null;
			}
		}
	}

	/** The next {@code vezes} NTK requests fail with HTTP 500 (a temporary failure of the service). */
	public synchronized void falharNtk(int vezes) {
		falhasNtk = vezes;
	}

	private synchronized boolean falhaNtk() {
		if (falhasNtk == 0) {
			return false;
		}
		falhasNtk--;
		return true;
	}

	private void atender(HttpExchange troca) throws IOException {
		String caminho = troca.getRequestURI().getPath();
		byte[] corpo = ler(troca.getRequestBody());
		String tipo = troca.getRequestHeaders().getFirst("Content-Type");
		int codigo = 200;
		String resposta;
		String tipoResposta = "application/xml; charset=UTF-8";
		if (caminho.startsWith("/ntk/") && falhaNtk()) {
			codigo = 500;
			resposta = "Servico temporariamente indisponivel";
			tipoResposta = "text/plain; charset=UTF-8";
		} else if (caminho.startsWith("/ntk/")) {
			Map<String, String> form = formulario(new String(corpo, StandardCharsets.ISO_8859_1), charset(tipo, StandardCharsets.ISO_8859_1));
			resposta = ntk(form.get("usr"), form.get(caminho.endsWith("proc-nfe") ? "proc" : "nfe"), caminho.endsWith("proc-nfe"));
		} else if (caminho.startsWith("/taxvision/")) {
			resposta = taxVision(corpo, caminho.endsWith("proc-nfe"));
			tipoResposta = "application/json; charset=UTF-8";
		} else if (caminho.startsWith("/systax/")) {
			tipoResposta = "text/xml; charset=UTF-8";
			try {
				Element op = elemento(new InputSource(new ByteArrayInputStream(corpo)), "validarNFE");
				resposta = envelope("<validarNFEResponse xmlns=\"http://tempuri.org/\"><validarNFEResult>"
						+ esc(systax(AuditoriaNFe.texto(op, "xml"), AuditoriaNFe.texto(op, "operacao"),
								AuditoriaNFe.texto(op, "user"), AuditoriaNFe.texto(op, "senha")))
						+ "</validarNFEResult></validarNFEResponse>");
			} catch (Exception e) {
				codigo = 500;
				resposta = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
						+ "</faultstring></s:Fault>");
			}
		} else {
			codigo = 404;
			resposta = "Servico desconhecido: " + caminho;
			tipoResposta = "text/plain; charset=UTF-8";
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", tipoResposta);
		troca.sendResponseHeaders(codigo, bytes.length);
		troca.getResponseBody().write(bytes);
		troca.close();
	}

	/** NTK: status 1 for an unknown account, 4 for a document that is not an NF-e (or a procNFe on proc-nfe). */
	private String ntk(String usr, String documento, boolean proc) {
		String indicador;
		try {
			Element auth = elemento(new InputSource(new StringReader(usr)), "autenticacao");
			if (!USUARIO.equals(AuditoriaNFe.texto(auth, "usuario")) || !SENHA.equals(AuditoriaNFe.texto(auth, "senha"))) {
				return "<retVaccineNFe><status>1</status></retVaccineNFe>";
			}
			indicador = AuditoriaNFe.texto(auth, "indOperacao");
		} catch (Exception e) {
			return "<retVaccineNFe><status>1</status></retVaccineNFe>";
		}
		AuditoriaNFe auditoria;
		try {
			auditoria = new AuditoriaNFe(new InputSource(new StringReader(documento)));
		} catch (Exception e) {
			return "<retVaccineNFe><status>4</status></retVaccineNFe>";
		}
		if (proc && auditoria.nProt == null) {
			return "<retVaccineNFe><status>4</status></retVaccineNFe>";
		}
		int campo = indicador == null || !indicador.matches("[1-6]") ? -1 : Integer.parseInt(indicador) - 1;
		String sugestao = campo < 0 ? "Sug_Outras_1" : SUGESTOES_NTK.get(campo);
		StringBuilder b = new StringBuilder("<retVaccineNFe><status>0</status>");
		b.append(validacao("vaccineNFe", auditoria));
		if (auditoria.nProt != null) {
			b.append("<protocolo>").append(esc(auditoria.nProt)).append("</protocolo>");
		}
		b.append(quantidadesEOcorrencias(auditoria, sugestao)).append("</vaccineNFe></retVaccineNFe>");
		return b.toString();
	}

	/** Systax: status 1 for missing parameters or an unknown account, 2 for what is not an NF-e, 4 with findings. */
	private String systax(String xml, String operacao, String user, String senha) {
		if (xml == null || !OPERACOES_SYSTAX.contains(operacao) || !USUARIO.equals(user) || !SENHA.equals(senha)) {
			return "<retValidNFe><status>1</status></retValidNFe>";
		}
		AuditoriaNFe auditoria;
		try {
			auditoria = new AuditoriaNFe(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return "<retValidNFe><status>2</status></retValidNFe>";
		}
		return "<retValidNFe><status>" + (auditoria.achados.isEmpty() ? 0 : 4) + "</status>" + validacao("validNFe", auditoria)
				+ quantidadesEOcorrencias(auditoria, null) + "</validNFe></retValidNFe>";
	}

	private static String validacao(String elemento, AuditoriaNFe auditoria) {
		return "<" + elemento + (auditoria.chave == null ? "" : " chNFe=\"NFe" + auditoria.chave + "\"")
				+ (auditoria.nNF == null ? "" : " numNFe=\"" + esc(auditoria.nNF) + "\"") + "><mensagem>Auditoria concluida: "
				+ auditoria.getQuantidade(true) + " critica(s) e " + auditoria.getQuantidade(false) + " sugestao(oes)</mensagem>";
	}

	/** The counts and one ocorrencia per finding; NTK also writes the suggestion in the field of the operation. */
	private static String quantidadesEOcorrencias(AuditoriaNFe auditoria, String campoSugestao) {
		StringBuilder b = new StringBuilder();
		b.append("<qtdeCriticas>").append(auditoria.getQuantidade(true)).append("</qtdeCriticas>");
		b.append("<qtdeSugestoes>").append(auditoria.getQuantidade(false)).append("</qtdeSugestoes>");
		int id = 0;
		for (AuditoriaNFe.Achado achado : auditoria.achados) {
			b.append("<ocorrencia id=\"").append(++id).append("\"><nomForm>").append(achado.campo).append("</nomForm><Ocorr_Nome>")
					.append(achado.campo).append(achado.critica ? " invalido" : " divergente").append("</Ocorr_Nome><Ocorr_Descr>")
					.append(esc(achado.descricao)).append("</Ocorr_Descr><XML_nItem>").append(achado.nItem)
					.append("</XML_nItem><XML_Info>").append(achado.campo).append(": ").append(esc(String.valueOf(achado.informado)))
					.append("</XML_Info>");
			if (campoSugestao != null) {
				b.append('<').append(campoSugestao).append('>').append(esc(achado.sugerido == null ? achado.descricao
						: "Informe " + achado.campo + " " + achado.sugerido)).append("</").append(campoSugestao).append('>');
			}
			b.append("</ocorrencia>");
		}
		return b.toString();
	}

	/**
	 * TaxVision: cStat 1 with Status_Doc Consistente or Inconsistente and the items with findings; cStat 2 for what is
	 * not XML, 3 for XML that is not an NF-e (or a procNFe on proc-nfe), 4 for an NF-e without its access key.
	 */
	private String taxVision(byte[] corpo, boolean proc) {
		Map<String, Object> nota = new LinkedHashMap<>();
		List<Object> itens = new ArrayList<>();
		int cStat = 1;
		String descricao = "Documento Validado";
		try {
			AuditoriaNFe auditoria = new AuditoriaNFe(new InputSource(new ByteArrayInputStream(corpo)));
			if (proc && auditoria.nProt == null) {
				throw new IllegalArgumentException("procNFe sem protocolo");
			}
			if (auditoria.chave == null) {
				cStat = 4;
				descricao = "Campos obrigatorios nao foram preenchidos";
			} else {
				nota.put("Status_Doc", auditoria.achados.isEmpty() ? "Consistente" : "Inconsistente");
				nota.put("ChaveNFe", "NFe" + auditoria.chave);
				for (Element det : auditoria.itens) {
					Map<String, Object> item = itemTaxVision(det, auditoria);
					if (item != null) {
						itens.add(item);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			cStat = 3;
			descricao = "Estrutura Invalida do Documento";
		} catch (Exception e) {
			cStat = 2;
			descricao = "Documento Invalido e nao processado";
		}
		Map<String, Object> auditXml = new LinkedHashMap<>();
		auditXml.put("IdentificacaoNota", nota);
		auditXml.put("Itens", itens);
		Map<String, Object> retorno = new LinkedHashMap<>();
		retorno.put("cStat", cStat);
		retorno.put("xDescription", descricao);
		retorno.put("docResult", mapa("AuditXML", auditXml));
		return new Gson().toJson(mapa("retValidation", retorno));
	}

	/** The item with its validation, or null when the item has no finding. */
	private static Map<String, Object> itemTaxVision(Element det, AuditoriaNFe auditoria) {
		int nItem = Integer.parseInt(det.getAttribute("nItem"));
		Map<String, Object> validacao = new LinkedHashMap<>();
		validacao.put("CFOP_Cliente", AuditoriaNFe.texto(det, "prod", "CFOP"));
		boolean achou = false;
		for (AuditoriaNFe.Achado achado : auditoria.achados) {
			if (achado.nItem == nItem) {
				achou = true;
				String chave = achado.campo.equals("CST") ? "CstICMS" : achado.campo;
				validacao.put("Status_" + chave, "Inconsistente");
				validacao.put(chave + "_Cliente", achado.informado);
				validacao.put(chave + "_Tax", achado.sugerido);
			}
		}
		if (!achou) {
			return null;
		}
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("nItem", String.valueOf(nItem));
		item.put("CodigoItem", AuditoriaNFe.texto(det, "prod", "cProd"));
		item.put("DescricaoItem", AuditoriaNFe.texto(det, "prod", "xProd"));
		item.put("EAN", AuditoriaNFe.texto(det, "prod", "cEAN"));
		item.put("Validacao", validacao);
		return item;
	}

	private static Map<String, Object> mapa(String chave, Object valor) {
		Map<String, Object> mapa = new HashMap<>();
		mapa.put(chave, valor);
		return mapa;
	}

	private static Element elemento(InputSource xml, String nome) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		Element raiz = fabrica.newDocumentBuilder().parse(xml).getDocumentElement();
		if (nome.equals(raiz.getLocalName())) {
			return raiz;
		}
		Element achado = (Element) raiz.getElementsByTagNameNS("*", nome).item(0);
		if (achado == null) {
			throw new IllegalArgumentException("Elemento " + nome + " ausente");
		}
		return achado;
	}

	private static String envelope(String corpo) {
		return "<s:Envelope xmlns:s=\"" + SOAP11 + "\"><s:Body>" + corpo + "</s:Body></s:Envelope>";
	}

	private static Map<String, String> formulario(String corpo, Charset charset) throws IOException {
		Map<String, String> campos = new HashMap<>();
		for (String par : corpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), charset.name()),
						URLDecoder.decode(par.substring(igual + 1), charset.name()));
			}
		}
		return campos;
	}

	private static Charset charset(String tipo, Charset padrao) {
		int i = tipo == null ? -1 : tipo.toLowerCase().indexOf("charset=");
		return i < 0 ? padrao : Charset.forName(tipo.substring(i + 8).replace("\"", "").trim());
	}

	private static byte[] ler(InputStream entrada) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = entrada.read(buffer)) > 0;) {
			saida.write(buffer, 0, n);
		}
		return saida.toByteArray();
	}

	private static String esc(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
