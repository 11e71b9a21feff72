package br.com.zenmeren.model.xml.wrapper.dfe;

/**
 * Resposta da recep&ccedil;&atilde;o s&iacute;ncrona de um DF-e (retCTe, retMDFe).
 */
public interface IXmlRetDfe {

	/** cStat da resposta (o do protocolo, quando autorizado; o da rejei&ccedil;&atilde;o, quando n&atilde;o). */
	String getCStat();

	/** XML da resposta, como a SEFAZ o devolveu. */
	String getXml();
}
