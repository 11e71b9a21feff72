/*
 * Builds the inutilização request XML in schema version 3.00, with one method for NFe and one for
 * CTe. Each method fills an XmlBeans document from its arguments and composes the Id attribute
 * from the same values. It then serializes the bean and reparses it into a W3C DOM Document. The
 * signer receives that Document through setDocument before the inherited assinar is called with
 * the local names of the root and infInut elements, so the Document returned is the one signed in
 * place.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte3_00.InutCTeDocument;
import br.inf.portalfiscal.cte3_00.TInutCTe;
import br.inf.portalfiscal.cte3_00.TModCTCargaOS;
import br.inf.portalfiscal.nfe3_00.InutNFeDocument;
import br.inf.portalfiscal.nfe3_00.TAmb;
import br.inf.portalfiscal.nfe3_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_00.TInutNFe;
import br.inf.portalfiscal.nfe3_00.TMod;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NFeXmlFactory3_00 extends NFeXmlFactory2_00 {

	private static Logger log = Logger.getLogger(NFeXmlFactory3_00.class);
	private static final String VERSAO_SCHEMA_INUTILIZACAO = "3.00";
	private static final String VERSAO_SCHEMA_INUTILIZACAO_CTE = "3.00";
	
	/**
	 * The assinador must not be null here, because it is dereferenced unconditionally once the DOM
	 * is built.
	 */
	public static Document montarXmlInutilizacao(
			TIPO_AMBIENTE ambiente,
			UF uf,
			int ano,
			UCpfCnpj cnpj,
			String modelo,
			int serie,
			long nIni,
			long nFim,
			String justificativa,
			AssinaturaME assinador) {

		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutNFeDocument.type));
		TInutNFe inutNFe = inutDoc.addNewInutNFe();
		inutNFe.setVersao(VERSAO_SCHEMA_INUTILIZACAO);
		TInutNFe.InfInut inut = inutNFe.addNewInfInut();
		inut.setXServ(TInutNFe.InfInut.XServ.INUTILIZAR);
		inut.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));

		// ano is reassigned before formatting, so the two-digit anoFormatado written to the
		// element and appended to the Id come from the same reduced value; the "00" pattern pads a
		// single digit, so 5 becomes "05".
		ano = extrairUltimosDigitosAno(ano);
		
		String anoFormatado = Numero.formatar(ano, "00");
		inut.setAno(anoFormatado);
		inut.setCNPJ(cnpj.getNoMask());
		// The model element and the Id below both take the modelo argument.
		inut.setMod(TMod.Enum.forString(modelo));
		inut.setSerie(Integer.toString(serie));
		inut.setNNFIni(Long.toString(nIni));
		inut.setNNFFin(Long.toString(nFim));
		inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(justificativa);

		// The Id concatenates, in this order, "ID", the IBGE UF code, the two-digit year, the
		// unmasked CNPJ, modelo, serie padded to 3 digits, and the start and end numbers padded to
		// 9 digits each; serie 1, nIni 15 and nFim 20 contribute "001", "000000015" and
		// "000000020".
		StringBuffer sb = new StringBuffer(50);
		sb.append("ID").append(uf.getCodIbge());
		sb.append(anoFormatado);
		sb.append(cnpj.getNoMask());
		sb.append(modelo);
		sb.append(Numero.formatar(serie, "000"));
		sb.append(Numero.formatar(nIni, "000000000"));
		sb.append(Numero.formatar(nFim, "000000000"));

		inut.setId(sb.toString());

		Document docGerado = null;
		try {
			// The XmlBeans document is written to text and parsed again so the signer works on a
			// plain DOM; a SAXException is rethrown unchecked, which keeps checked exceptions out
			// of the method signature.
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		assinador.setDocument(docGerado);

		// The element names passed to assinar are read from the bean's DOM nodes rather than
		// written as literals, so they always match what the schema types produced.
		assinar(assinador, docGerado, inutDoc.getInutNFe().getDomNode().getLocalName(), inutDoc.getInutNFe().getInfInut().getDomNode().getLocalName());

		return docGerado;
	}

	public static Document montarXmlInutilizacaoCTE(
			TIPO_AMBIENTE ambiente,
			UF uf,
			int ano,
			UCpfCnpj cnpj,
			String modelo,
			int serie,
			long nIni,
			long nFim,
			String justificativa,
			AssinaturaME assinador) {

		// Same steps as the NFe method but with CTe 3.00 types; xServ is set here as a plain
		// string rather than an enum constant.
		InutCTeDocument inutDoc = InutCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(InutCTeDocument.type));
		TInutCTe inutCTe = inutDoc.addNewInutCTe();
		inutCTe.setVersao(VERSAO_SCHEMA_INUTILIZACAO_CTE);
		TInutCTe.InfInut inut = inutCTe.addNewInfInut();
		inut.setXServ("INUTILIZAR");
		inut.setCUF(br.inf.portalfiscal.cte3_00.TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		int ultimosDigitosAno = extrairUltimosDigitosAno(ano);
		String anoFormatado = Numero.formatar(ultimosDigitosAno, "00");
		// In this layout the year is numeric, so the padded text is parsed back into a short: "05"
		// becomes 5.
		inut.setAno(Short.parseShort(anoFormatado));
		inut.setCNPJ(cnpj.getNoMask());
		inut.setMod(TModCTCargaOS.Enum.forString(modelo));
		inut.setSerie(Integer.toString(serie));
		inut.setNCTIni(Long.toString(nIni));
		inut.setNCTFin(Long.toString(nFim));
		inut.setTpAmb(br.inf.portalfiscal.cte3_00.TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(justificativa);

		// The CTe Id has no year segment: "ID", UF code, unmasked CNPJ, modelo, 3-digit serie,
		// then the 9-digit start and end numbers.
		StringBuilder sb = new StringBuilder();
		sb.append("ID").append(uf.getCodIbge());
		sb.append(cnpj.getNoMask());
		sb.append(modelo);
		sb.append(Numero.formatar(serie, "000"));
		sb.append(Numero.formatar(nIni, "000000000"));
		sb.append(Numero.formatar(nFim, "000000000"));

		inut.setId(sb.toString());

		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// The signer is optional here; when it is null, the unsigned DOM is returned.
		if(assinador != null) {
			assinador.setDocument(docGerado);
			assinar(assinador, docGerado, inutDoc.getInutCTe().getDomNode().getLocalName(), inutDoc.getInutCTe().getInfInut().getDomNode().getLocalName());
		}
		
		return docGerado;
	}
	
}
