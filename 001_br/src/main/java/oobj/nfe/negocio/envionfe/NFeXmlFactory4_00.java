/*
 * Builds the NFe inutilização request for schema version 4.00 and returns it as a signed W3C DOM
 * Document. It follows the same steps as NFeXmlFactory3_10.montarXmlInutilizacao but uses the 4.00
 * XmlBeans types and an XmlBeanUtil from a different package. The filled bean is serialized,
 * reparsed into a DOM, handed to the signer, and signed in place by assinar.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TInutNFe;
import br.inf.portalfiscal.nfe4_00.TMod;

import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NFeXmlFactory4_00 extends NFeXmlFactory3_10 {
	
	
	/**
	 * This value is written to the root's versao attribute; the private constant is separate from
	 * the parent's constant of the same name.
	 */
	private static final String VERSAO_SCHEMA_INUTILIZACAO = "4.00";
	
	/**
	 * A static method with the same signature in NFeXmlFactory3_10 is hidden, not overridden, so
	 * callers get 4.00 only by naming this class.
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
		// mantém apenas os dois últimos dígitos do ano
		if (ano > 99){
			// For 2024: 2024 / 100 = 20 and 2024 - 2000 = 24, which is later formatted as "24".
			ano -= (ano / 100) * 100;
		}
		String anoFormatado = Numero.formatar(ano, "00");
		inut.setAno(anoFormatado);
		inut.setCNPJ(cnpj.getNoMask());
		inut.setMod(TMod.Enum.forString(modelo));
		inut.setSerie(Integer.toString(serie));
		inut.setNNFIni(Long.toString(nIni));
		inut.setNNFFin(Long.toString(nFim));
		inut.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		inut.setXJust(justificativa);

		StringBuffer sb = new StringBuffer(50);
		sb.append("ID").append(uf.getCodIbge());
		sb.append(anoFormatado);
		sb.append(cnpj.getNoMask());
		sb.append(modelo);
		sb.append(Numero.formatar(serie, "000"));
		sb.append(Numero.formatar(nIni, "000000000"));
		sb.append(Numero.formatar(nFim, "000000000"));

		inut.setId(sb.toString());

		// docGerado can be left uninitialized because the catch always throws, so the compiler
		// treats it as assigned after the try.
		Document docGerado;
		try {
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// Unlike the CTe builder, there is no null check here, so a signer is required.
		assinador.setDocument(docGerado);

		assinar(assinador, docGerado, inutDoc.getInutNFe().getDomNode().getLocalName(), inutDoc.getInutNFe().getInfInut().getDomNode().getLocalName());

		return docGerado;
	}
	
}
