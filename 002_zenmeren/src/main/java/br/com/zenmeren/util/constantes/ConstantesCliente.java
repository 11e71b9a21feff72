/*
 * Static holder of client-side settings: a properties file name, a namespace URI, relative
 * directories for XML, schemas, signing keys and lcr files, and a keystore path and password
 * assigned in the static initializer. Every field is public and non-final, so any code can
 * reassign it.
 */
package br.com.zenmeren.util.constantes;

import java.util.HashMap;

public class ConstantesCliente {

	public static String CONFIG_PROPERTIES = "config.properties";
	public static String NAMESPACE_URI_NFE = "http://www.portalfiscal.inf.br/nfe/wsdl/";
	public static String DIRETORIO_XML_NFE_CLIENTE = "xml/";
	public static String DIRETORIO_XML_NFE_PROTOCOLO_CLIENTE = "xml/respostas/";
	public static String DIRETORIO_XML_NFE_CONSULTA_CLIENTE = "xml/consulta/";
	public static String DIRETORIO_XSD_CLIENTE = "xml/xsd/";
	public static String DIRETORIO_KEY_SIGN = "xml/sign/";
	public static String DIRETORIO_LCR_TEMP = "xml/lcr/temp";
	public static String DIRETORIO_LCR = "xml/lcr/";
	/**
	 * Maps certificate authority display names to short aliases; HashMap lookups need the exact,
	 * case-sensitive name, e.g. "AC CAIXA PF".
	 */
	public static HashMap<String, String> ALIAS_CAS = new HashMap<String, String>();
	public static String CAMINHO_ARQUIVO_KEYSTORE_CAS;
	public static String SENHA_ARQUIVO_KEYSTORE_CAS;

	static {
		ALIAS_CAS.put("AC CAIXA", "accaixa");
		ALIAS_CAS.put("AC CAIXA PF", "accaixapf");
		ALIAS_CAS.put("AC CAIXA PJ", "accaixapj");
		ALIAS_CAS.put("AUTORIDADE CERTIFICADORA RAIZ BRASILEIRA", "acraiz");

		/** Localizacao da KeyStory com as cadeias dos certificados CAs. */
		CAMINHO_ARQUIVO_KEYSTORE_CAS = "ca.ks";
		SENHA_ARQUIVO_KEYSTORE_CAS = "<KEYSTORE_PASSWORD>";
	}

}
