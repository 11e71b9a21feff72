/*
 * Builds the NTK authentication XML. The template is read from the classpath once, when the class
 * is initialized, and each call fills its %1, %2 and %3 placeholders with the user, the password
 * and the operation indicator.
 */
package br.com.zenmeren.dfe.vaccinne.providers.ntk;

import br.com.zenmeren.util.Arquivo;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Utilitário para produzir o XML de autenticação da NTK
 */
public final class NTKVaccineAuthenticationUtil {
	private static final Logger LOG = Logger.getLogger(NTKVaccineAuthenticationUtil.class);
	private static final String PATH_XML_AUTENTICACAO = "ntk/ntk-authentication.xml";
	private static String CONTEUDO_XML_AUTENTICACAO; 
	
	static {
		CONTEUDO_XML_AUTENTICACAO = null;
		// A failed read is only logged, which leaves the template null for every later call.
		try {
			CONTEUDO_XML_AUTENTICACAO = getXmlAutenticacao();
		} catch (IOException e) {
			LOG.error("Problema ao obter o template do XML de autenticacao!", e);
		}
	}
	
	private NTKVaccineAuthenticationUtil() {
	    
    }
	
	private static String getXmlAutenticacao() throws IOException {
		return Arquivo.lerResourceRelativoClasspathString(PATH_XML_AUTENTICACAO);
	}
	
	/**
	 * If the template is null, or user or senha is null, a call in the replace chain throws. The
	 * exception is caught and logged, and the method returns null.
	 */
	public static String montarXmlAutenticacao(String user, String senha, int indicadorOperacao) {
		try {
			return CONTEUDO_XML_AUTENTICACAO
					.replace("%1", user)
					.replace("%2", senha)
					.replace("%3", String.valueOf(indicadorOperacao));
		} catch (Exception e) {
			LOG.error("Nao foi possivel montar o XML de autenticacao: ", e);
		}
		return null;
	}
}
