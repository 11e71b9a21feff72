/*
 * Builds the NFe inutilização request in schema version 3.10 and returns it as a signed W3C DOM
 * Document. The year is cut to two digits inline. The Id is assembled from the same values written
 * to the infInut element. The bean is then serialized and reparsed, and assinar signs the
 * resulting Document in place.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe3_10.InutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TInutNFe;
import br.inf.portalfiscal.nfe3_10.TMod;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NFeXmlFactory3_10 extends NFeXmlFactory2_00 {

	private static Logger log = Logger.getLogger(NFeXmlFactory3_10.class);
	private static final String VERSAO_SCHEMA_INUTILIZACAO = "3.10";
	
	/**
	 * Because the method is static, the class named at the call site decides which schema version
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
		// mantém apenas os dois últimos dígitos do ano
		if (ano > 99){
			// Subtracting whole hundreds leaves the year modulo 100 for positive values: 2015
			// gives 2015 - 20*100 = 15. Values up to 99 pass through unchanged.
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

		// The Id repeats the element values in a fixed order: two-digit year, unmasked CNPJ,
		// modelo, serie padded to 3 digits, and start and end numbers padded to 9 digits each.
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
			docGerado = DOMUtil.parse(XmlBeanUtil.xmlText(inutDoc));
		} catch (SAXException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// assinador is dereferenced without a null check, so callers must supply a signer.
		assinador.setDocument(docGerado);

		assinar(assinador, docGerado, inutDoc.getInutNFe().getDomNode().getLocalName(), inutDoc.getInutNFe().getInfInut().getDomNode().getLocalName());

		return docGerado;
	}
}
