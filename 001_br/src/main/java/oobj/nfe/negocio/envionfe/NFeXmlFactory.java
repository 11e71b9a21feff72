/*
 * Builds cancellation and number-range voiding request XML as DOM Documents. Each builder fills an
 * XMLBeans document, turns it into text with XmlBeanUtil.xmlText and reparses it with
 * DOMUtil.parse. When an AssinaturaME is given, the builder then signs the result through assinar,
 * using the local names of the root element and of its inner info element. montarXmlCancelamento
 * picks the NF-e or CT-e cancellation builder from the model read out of the access key. Parse and
 * signing failures surface as RuntimeExceptions.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte.CancCTeDocument;
import br.inf.portalfiscal.cte.TCancCTe;
import br.inf.portalfiscal.nfe.CancNFeDocument;
import br.inf.portalfiscal.nfe.InutNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCancNFe;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TInutNFe;
import br.inf.portalfiscal.nfe.TMod;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NFeXmlFactory {
	private static final Logger LOG = Logger.getLogger(NFeXmlFactory.class);
	
	/**
	 * Values written to each root element's versao attribute. The CT-e cancellation uses its own
	 * version, while NF-e cancellation and voiding share "1.07".
	 */
	private static final String VERSAO_SCHEMA_CANCELAMENTO = "1.07";
	private static final String VERSAO_SCHEMA_CANCELAMENTO_CTE = "1.03";
	private static final String VERSAO_SCHEMA_INUTILIZACAO = "1.07";
	
	/**
	 * ChaveAcesso reads the model from the key. Only NFE and CTE are routed; any other model
	 * throws IllegalArgumentException with the key in the message.
	 */
	public static Document montarXmlCancelamento(String chaveAcesso, long nProt, String justificativa, 
			TIPO_AMBIENTE amb, AssinaturaME assinador) {
		MODELO_ME modelo = new ChaveAcesso(chaveAcesso).getModelo();
		switch (modelo) {
		case NFE:
			return _montarXmlCancelamentoNFe(chaveAcesso, nProt, justificativa, amb, assinador);
		case CTE:
			return _montarXmlCancelamentoCte(chaveAcesso, nProt, justificativa, amb, assinador);
		default:
			throw new IllegalArgumentException("Modelo da chave de acesso nao reconhecido: " + chaveAcesso);
		}
	}
	
	public static Document _montarXmlCancelamentoNFe(String chNFe, long nProt, String justificativa, 
			TIPO_AMBIENTE amb, AssinaturaME assinador) {
		
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe cancNFe = cancDoc.addNewCancNFe();
		cancNFe.setVersao(VERSAO_SCHEMA_CANCELAMENTO);
		
		TCancNFe.InfCanc canc = cancNFe.addNewInfCanc();
		// The environment's string value is looked up in the generated TAmb enum, so it has to be
		// one of that enum's values.
		canc.setTpAmb(TAmb.Enum.forString(amb.getValueString()));
		
		// The Id attribute is the literal prefix "ID" followed by the whole access key passed in.
		canc.setId("ID" + chNFe);
		canc.setXServ(TCancNFe.InfCanc.XServ.Enum.forString("CANCELAR"));
		canc.setChNFe(chNFe);
		canc.setNProt(String.valueOf(nProt));
		canc.setXJust(justificativa);
		
		Document docGerado = null;
		// The bean is rendered to text and parsed again, and this DOM Document, not the XMLBeans
		// tree, is what the signer receives and what is returned. A SAXException from that parse
		// is rethrown unchecked with its message.
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(cancDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// Tag names for signing come from the bean's own DOM nodes (the root element and InfCanc),
		// so they follow the schema's element names. When assinador is null, the document is
		// returned unsigned.
		TCancNFe tcanc = cancDoc.getCancNFe();
		if (assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado, tcanc.getDomNode().getLocalName(), tcanc.getInfCanc().getDomNode().getLocalName());
		}
		return docGerado;
	}
	
	/**
	 * Same steps as the NF-e builder, but with the CT-e beans and their own TAmb enum. xServ is
	 * set here as a plain string rather than through an enum lookup.
	 */
	private static Document _montarXmlCancelamentoCte(String chCTe, long nProt, String justificativa,
			TIPO_AMBIENTE amb, AssinaturaME assinador) {
		CancCTeDocument cancDoc = CancCTeDocument.Factory.newInstance();
		TCancCTe cancCte = cancDoc.addNewCancCTe();
		cancCte.setVersao(VERSAO_SCHEMA_CANCELAMENTO_CTE);
		
		TCancCTe.InfCanc inf = cancCte.addNewInfCanc();
		inf.setTpAmb(br.inf.portalfiscal.cte.TAmb.Enum.forString(amb.getValueString()));
		
		inf.setId("ID" + chCTe);
		inf.setXServ("CANCELAR");
		inf.setChCTe(chCTe);
		inf.setNProt(String.valueOf(nProt));
		inf.setXJust(justificativa);
		
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(cancDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		TCancCTe tcanc = cancDoc.getCancCTe();
		if (assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado, tcanc.getDomNode().getLocalName(), 
					tcanc.getInfCanc().getDomNode().getLocalName());
		}
		return docGerado;		
	}
	
	/**
	 * Fills InfInut from the arguments and builds its Id. It then renders, reparses and, when
	 * assinador is given, signs the document in the same way as the cancellation builders.
	 */
	public static Document montarXmlInutilizacao(TIPO_AMBIENTE ambiente, UF uf, int ano, UCpfCnpj cnpj, 
			String modelo, int serie, long nIni, long nFim, String justificativa, AssinaturaME assinador) {
		
		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		TInutNFe inutNFe = inutDoc.addNewInutNFe();
		inutNFe.setVersao(VERSAO_SCHEMA_INUTILIZACAO);
		TInutNFe.InfInut inut = inutNFe.addNewInfInut();
		
		inut.setXServ(TInutNFe.InfInut.XServ.Enum.forString("INUTILIZAR"));
		inut.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		//tem que ser com 2 digitos
		if (ano > 99) {
			ano = ano - ((ano/100) * 100);
		}
		inut.setAno(Numero.formatar(ano,"00"));
		inut.setCNPJ(cnpj.getNoMask());
		// modelo must be a value TMod recognizes. The same string is also copied verbatim into the
		// Id built below.
		inut.setMod(TMod.Enum.forString(modelo));
		inut.setSerie(Integer.toString(serie));
		inut.setNNFIni(Long.toString(nIni));
		inut.setNNFFin(Long.toString(nFim));
		inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(justificativa);
		
		// The Id concatenates, in order: "ID", the state's IBGE code, the unmasked CNPJ, the
		// model, the series formatted with "000", and the first and last numbers each formatted
		// with "000000000". Changing any of these inputs changes the Id.
		StringBuffer sb = new StringBuffer(50);
		sb.append("ID").append(uf.getCodIbge()).append(cnpj.getNoMask()).
			append(modelo).append(Numero.formatar(serie,"000")).
			append(Numero.formatar(nIni, "000000000")).append(Numero.formatar(nFim, "000000000"));
		inut.setId(sb.toString());
		
		Document docGerado = null;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		if (assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado, inutDoc.getInutNFe().getDomNode().getLocalName(), 
					inutDoc.getInutNFe().getInfInut().getDomNode().getLocalName());
		}
		return docGerado;
	}
	
	/**
	 * Shared signing step. It hands the document to the signer and calls assinar with the root and
	 * info element names. Any exception is logged and rethrown as a RuntimeException, so a builder
	 * whose signing fails throws instead of returning a document.
	 */
	private static void assinar(AssinaturaME ass, Document doc, String tag, String subTag) {
		try {
			ass.setDocument(doc);
			ass.assinar(tag, subTag);
		} catch (Exception e) {
			LOG.error("Erro inesperado: " + e.getMessage(), e);
			throw new RuntimeException("Erro inesperado:" + e.getMessage(), e);
		}
	}
}
